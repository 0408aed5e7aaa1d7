/*
 * Starts the server and launches the app once, prints each launcher cell's label and draws the
 * launcher's whole window into target/launcher.png. Native graphics mode makes the drawing produce
 * real pixels.
 */
package com.velrotro.japanesephrasebook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: with the stand-in server from stubs/server running, Robolectric, the
 * app's host here, opens the launcher; this prints what it shows and saves a screenshot as
 * target/launcher.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		server();
		MainActivity main = launcher();
		settle();
		for (String cell : cells(main)) {
			System.out.println(cell);
		}
		View screen = main.getWindow().getDecorView();
		// The bitmap takes the decor view's measured size, so the picture covers the whole window.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target folder must already exist, because FileOutputStream creates no folders.
		FileOutputStream out = new FileOutputStream("target/launcher.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/launcher.png");
	}
}
