/*
 * Shows url images in ImageViews through a three-thread pool and a bitmap cache keyed by url.
 * Bitmaps are handed back to the main thread through a Handler. DisplayImage records each view's
 * latest url first, so the posted callback can skip a view that has since been given another url.
 * A cache hit is shown at once. A miss shows the placeholder, then downloads, caches and posts the
 * bitmap. A failed download is not cached, so the next call for that url tries again.
 */
package com.obnolix.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from the network in ImageViews: the placeholder at once, the downloaded image when
 * it arrives. Downloads run off the UI thread and are kept in memory by url.
 */
public class ImageLoader {
	/**
	 * Synchronized because pool threads write it while the UI thread reads it.
	 */
	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	// The url each view shows last; a recycled row's view drops the image of its former row
	private final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * At most three downloads run at once; further submissions wait in the pool's queue.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler;

	public ImageLoader(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	public void DisplayImage(final String url, final ImageView imageView, int placeholder) {
		views.put(imageView, url);
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(placeholder);
		executor.submit(new Runnable() {
			public void run() {
				final Bitmap downloaded = download(url);
				if (downloaded == null) {
					return;
				}
				cache.put(url, downloaded);
				handler.post(new Runnable() {
					public void run() {
						if (url.equals(views.get(imageView))) {
							imageView.setImageBitmap(downloaded);
						}
					}
				});
			}
		});
	}

	/**
	 * Gives null when the image can't be fetched or decoded.
	 */
	private Bitmap download(String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
