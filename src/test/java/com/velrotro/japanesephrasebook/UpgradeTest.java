/*
 * Checks the database upgrade that runs when the app meets an older learnexperiment.sqlite on the
 * device. deviceDatabase copies the shipped asset to the database path, undoes later changes with
 * the given SQL and stamps an old version. Then launcher() or Persistent.initDatabase opens the
 * file. From versions 11 and 12 the upgrade must reach version 13 with the expected rows and
 * tables. A step that fails on a constraint must leave the file at version 11 with none of the
 * upgrade's rows.
 */
package com.velrotro.japanesephrasebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.obnolix.learnexperiment.model.Persistent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UpgradeTest extends AppTest {

	/** Puts on the device the shipped database as an older version of the app left it. */
	private File deviceDatabase(int version, String... changes) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File file = app.getDatabasePath("learnexperiment.sqlite");
		file.getParentFile().mkdirs();
		InputStream in = app.getAssets().open("learnexperiment.sqlite");
		OutputStream out = new FileOutputStream(file);
		byte[] buffer = new byte[8192];
		// Copies 8 KB at a time until read reports no more bytes.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		out.close();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		for (String change : changes) {
			db.execSQL(change);
		}
		// The old version goes into SQLite's user_version, the value read back as 13 after a full
		// upgrade.
		db.setVersion(version);
		db.close();
		return file;
	}

	@Test
	public void version11GetsTheNewExercisesTheoryAndLinks() throws Exception {
		// This makes a version 11 file without exercises from 10000 up or the enlace table, with
		// apartado 11 at order 3. The upgrade must add exercise 10001, move apartado 11 to order
		// 16, give term 325 five componente rows and create enlace empty.
		deviceDatabase(11, "delete from ejercicio where id>=10000", "drop table enlace", "update apartado set orden=3 where id=11");
		launcher();
		assertEquals("Order sentence", Persistent.getValue("trad_en", "ejercicio", "id=10001"));
		assertEquals("16", Persistent.getValue("orden", "apartado", "id=11"));
		assertEquals("5", Persistent.getValue("count(*)", "componente", "termino=325"));
		assertEquals("0", Persistent.getValue("count(*)", "enlace", "1"));
		assertEquals("13", Persistent.getValue("user_version", "pragma_user_version", "1"));
	}

	@Test
	public void version12GetsTheLinksTable() throws Exception {
		// From version 12 only enlace is created; exercise 10000, deleted here, is not added back.
		deviceDatabase(12, "drop table enlace", "delete from ejercicio where id=10000");
		launcher();
		assertEquals("0", Persistent.getValue("count(*)", "enlace", "1"));
		assertNull(Persistent.getValue("id", "ejercicio", "id=10000"));
	}

	@Test
	public void failingStepLeavesTheDatabaseAsItWas() throws Exception {
		File file = deviceDatabase(11, "delete from ejercicio where id>=10000", "drop table enlace",
				"insert into componente(id,termino,orden,componente,teoria) values (2634,1,9,1,0)");
		try {
			Persistent.initDatabase(RuntimeEnvironment.getApplication());
			fail("the upgrade went through");
		} catch (SQLiteConstraintException expected) {
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// The version is still 11, and neither exercise 10000 nor componente 2632 is present, so
		// the steps done before the failure were rolled back.
		assertEquals(11, db.getVersion());
		assertEquals(0, db.rawQuery("select * from ejercicio where id=10000", null).getCount());
		assertEquals(0, db.rawQuery("select * from componente where id=2632", null).getCount());
		db.close();
	}
}
