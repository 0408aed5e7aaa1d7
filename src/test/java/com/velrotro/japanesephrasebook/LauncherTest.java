/*
 * Tests the launcher grid: the cell labels in order, the activity each cell starts, the outside
 * intents for feedback, the store, the shared link and the old tools grid, and that the settings
 * screen has the preference keys listed. Every check reads the intent the click started, and each
 * test starts from a fresh launcher.
 */
package com.velrotro.japanesephrasebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class LauncherTest extends AppTest {

	@Test
	public void showsSectionsThenTools() {
		MainActivity main = launcher();
		// "[Tools]" is listed as a cell of its own, between the study sections and the tool cells.
		assertEquals(Arrays.asList("Basic phrases", "Vocabulary", "Hiragana", "Katakana", "[Tools]",
				"Custom lists", "Search", "News", "Forum", "Developer blog", "Theory", "Exercises", "Settings",
				"Old tools", "Anime vocabulary", "Send us feedback", "Rate the app", "Upgrade to full version"), cells(main));
	}

	@Test
	public void eachCellOpensItsScreen() {
		MainActivity main = launcher();
		Object[][] screens = {
				{"Vocabulary", Section.class}, {"Custom lists", CustomListsActivity.class}, {"Search", SearchActivity.class},
				{"News", NoticiasActivity.class}, {"Forum", Forum2Activity.class}, {"Developer blog", DeveloperActivity.class},
				{"Theory", TheoryActivity.class}, {"Exercises", ExercisesActivity.class}, {"Settings", ConfigActivity.class},
				{"Old tools", OldToolsActivity.class}};
		// Each click is checked against the last started intent, so every cell must start its
		// screen directly.
		for (Object[] screen : screens) {
			clickCell(main, (String) screen[0]);
			assertEquals(((Class<?>) screen[1]).getName(), started(main).getComponent().getClassName());
		}
		clickCell(main, "Vocabulary");
		// The Vocabulary cell also passes its section as the string "5".
		assertEquals("5", started(main).getStringExtra("apartado"));
	}

	@Test
	public void outsideLinksFireTheirIntents() {
		MainActivity main = launcher();
		clickCell(main, "Send us feedback");
		Intent chooser = started(main);
		// Feedback is wrapped in a chooser, and the ACTION_SEND intent travels as its
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		clickCell(main, "Rate the app");
		// Rating and upgrading open store pages, one for each of the two package ids.
		assertEquals("market://details?id=com.velrotro.japanesephrasebook", started(main).getDataString());
		clickCell(main, "Upgrade to full version");
		assertEquals("market://details?id=com.velrotro.japanesephrasebookfull", started(main).getDataString());
		clickCell(main, "Anime vocabulary");
		Intent anime = started(main);
		assertEquals(Intent.ACTION_VIEW, anime.getAction());
		assertEquals(string(R.string.vocabulary_anime_link), anime.getDataString());

		clickCell(main, "Old tools");
		OldToolsActivity tools = next(main, OldToolsActivity.class);
		// performItemClick on position 0 with no view is enough for the old tools grid to start
		// the first link.
		tools.grid.performItemClick(null, 0, 0);
		assertEquals(string(R.string.facebook_link), started(tools).getDataString());
	}

	@Test
	public void settingsHoldTheKeysTheAppReads() {
		MainActivity main = launcher();
		assertTrue(shadowOf(main).clickMenuItem(R.id.config));
		PreferenceActivity config = next(main, ConfigActivity.class);
		for (String key : new String[] {"pref_text", "pref_exercise_options_question", "pref_exercise_angle_sensibility",
				"pref_exercise_distance_sensibility", "pref_exercise_error_sensibility", "pref_username"}) {
			// The key is the assertion message, so a failure names the missing preference.
			assertNotNull(key, config.findPreference(key));
		}
	}
}
