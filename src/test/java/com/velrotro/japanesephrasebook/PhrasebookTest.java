/*
 * Drives the phrasebook's screens through Robolectric and checks them against the shipped content.
 * A section lists its own terms, then each child section's header followed by that child's terms.
 * A term screen shows its forms, plays its audio and links to its kana and theory, and a term can
 * be saved to lists and written stroke by stroke. Each test reaches its screen in one of two ways:
 * tapping a launcher cell and taking the activity that tap started, or building a TermActivity
 * straight from a "termino" extra. Tests that edit rows through Persistent or build a term screen
 * directly still call launcher() first.
 */
package com.velrotro.japanesephrasebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.obnolix.learnexperiment.model.Persistent;
import com.obnolix.view.DrawView;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class PhrasebookTest extends AppTest {

	/**
	 * Opens the launcher, taps the cell with this label and returns the Section activity that tap
	 * started.
	 */
	private Section section(String name) {
		MainActivity main = launcher();
		clickCell(main, name);
		return next(main, Section.class);
	}

	/**
	 * Builds a term screen directly from its id, passed in the same "termino" extra that the other
	 * screens are checked to send.
	 */
	private TermActivity term(String id) {
		return Robolectric.buildActivity(TermActivity.class, new Intent().putExtra("termino", id)).setup().get();
	}

	@Test
	public void sectionListsOwnTermsThenEachChildWithItsTerms() {
		Section section = section("Vocabulary");
		// The two lists run row by row: a header row has nombre set and ingles null, and a term
		// row the reverse. For example, row 0 is the Vocabulary header, rows 1 and 2 are its own
		// terms big and red, and row 3 heads the child "Places and things".
		assertEquals(Arrays.asList("Vocabulary", null, null, "Places and things", null, null, null, null, null,
				"People and nature", null, null, null, null, null), texts(section, R.id.nombre));
		assertEquals(Arrays.asList(null, "big", "red", null, "house", "pond", "station", "picture", "air",
				null, "face", "voice", "autumn", "carp", "chrysanthemum"), texts(section, R.id.ingles));
		// Row 9 is the "People and nature" header (nombre at index 9, ingles null), so tapping it
		// must start no activity.
		clickRow(section, 9);
		assertNull(shadowOf(section).getNextStartedActivity());
	}

	@Test
	public void japaneseColumnFollowsTheTextSetting() {
		Section words = section("Vocabulary");
		// Row 1 is the term big; with no pref_text written yet, the column shows its romaji.
		assertEquals("ookii", texts(words, R.id.romaji).get(1));
		// The same open Section re-reads pref_text, so each change shows without reopening the
		// screen.
		PreferenceManager.getDefaultSharedPreferences(words).edit().putString("pref_text", "kanji").commit();
		assertEquals("大きい", texts(words, R.id.romaji).get(1));
		PreferenceManager.getDefaultSharedPreferences(words).edit().putString("pref_text", "hiragana").commit();
		assertEquals("おおきい", texts(words, R.id.romaji).get(1));
		// Kana read as their own name: romaji equals the English text, so the kana shows
		PreferenceManager.getDefaultSharedPreferences(words).edit().putString("pref_text", "romaji").commit();
		assertEquals("あ", texts(section("Hiragana"), R.id.romaji).get(1));
	}

	@Test
	public void wordShowsItsFormsAndKana() throws Exception {
		Section section = section("Vocabulary");
		// Row 4 is house, index 4 of the ingles list checked above.
		clickRow(section, 4);
		TermActivity house = next(section, TermActivity.class);
		assertEquals(Arrays.asList("house", "ie", "いえ", "家"), Arrays.asList(text(house, R.id.ingles), text(house, R.id.romaji),
				text(house, R.id.hiragana), text(house, R.id.kanji)));
		assertEquals(View.VISIBLE, house.findViewById(R.id.kanji_block).getVisibility());
		// The rows under the word are its kana, i then e, one row each.
		assertEquals(Arrays.asList("i", "e"), texts(house, R.id.ingles));

		// Every media source reports a 300 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		house.findViewById(R.id.romaji_block).performClick();
		// mediaPlayer is private, so reflection fetches the player the tap used, to check that it
		// reached STARTED.
		Field player = TermActivity.class.getDeclaredField("mediaPlayer");
		player.setAccessible(true);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) player.get(house)).getState());
		// The audio asset for ie must exist and hold data.
		assertTrue(house.getAssets().openFd("files/ie.mp3").getLength() > 0);

		// Row 0 is the kana i, and tapping it opens that kana's own term, id 19.
		clickRow(house, 0);
		assertEquals("19", started(house).getStringExtra("termino"));
	}

	@Test
	public void phraseListsItsWordsAndTheirTheory() {
		Section section = section("Basic phrases");
		clickRow(section, 1);
		TermActivity phrase = next(section, TermActivity.class);
		assertEquals("The house is big", text(phrase, R.id.ingles));
		// Word rows and null-ingles rows are mixed; row 2 is a theory row whose nombre holds the
		// theory title for wa.
		assertEquals(Arrays.asList("house", "topic particle", null, "big", null), texts(phrase, R.id.ingles));
		assertEquals("は (wa) - topic particle", texts(phrase, R.id.nombre).get(2));
		clickRow(phrase, 2);
		Intent theory = started(phrase);
		assertEquals(TheoryActivity.class.getName(), theory.getComponent().getClassName());
		// The theory screen receives its id as the "item" extra, 3 here, not as "termino".
		assertEquals("3", theory.getStringExtra("item"));
	}

	@Test
	public void blocksHideWhenTheyWouldRepeatOrBeEmpty() {
		launcher();
		assertEquals(View.GONE, term("18").findViewById(R.id.kanji_block).getVisibility());
		// Emptying term 9's romaji hides only its romaji block while its kanji block stays
		// visible, so each block is decided on its own.
		Persistent.execute("update termino set romaji='' where id=9");
		TermActivity picture = term("9");
		assertEquals(View.GONE, picture.findViewById(R.id.romaji_block).getVisibility());
		assertEquals(View.VISIBLE, picture.findViewById(R.id.kanji_block).getVisibility());
	}

	@Test
	public void termGoesToANewOrAnExistingList() {
		launcher();
		TermActivity house = term("6");
		house.findViewById(R.id.translation_block).performClick();
		// With no lists yet, item 0 leads to a name prompt; once Home exists, the same item 0 adds
		// the term straight to it.
		shadowOf(dialog()).clickOnItem(0);
		AlertDialog name = dialog();
		((EditText) shadowOf(name).getView()).setText("  ");
		// A name of two spaces is refused with a message. Pressing OK on that message brings the
		// name prompt back, and no lista row is made.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("You should choose a name", shadowOf(dialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("0", Persistent.getValue("count(*)", "lista", "1"));

		name = dialog();
		((EditText) shadowOf(name).getView()).setText("Home");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("\"house\" added to new list \"Home\"", shadowOf(dialog()).getMessage().toString());
		// The new list's id is looked up by its name, and its termino_lista row must hold term 6.
		String lista = Persistent.getValue("id", "lista", "nombre='Home'");
		assertEquals("6", Persistent.getValue("termino", "termino_lista", "lista=" + lista));

		TermActivity pond = term("7");
		pond.findViewById(R.id.translation_block).performClick();
		shadowOf(dialog()).clickOnItem(0);
		// Home now holds two terms, house and pond.
		assertEquals("2", Persistent.getValue("count(*)", "termino_lista", "lista=" + lista));
	}

	@Test
	public void writesTheKanaStrokeByStroke() throws Exception {
		Section section = section("Vocabulary");
		clickRow(section, 4);
		TermActivity house = next(section, TermActivity.class);
		house.findViewById(R.id.kana_block).performClick();
		WriteTermActivity write = next(house, WriteTermActivity.class);
		DrawView draw = write.findViewById(R.id.draw);

		// A drawing passed with true is not taken: after the redraw the answer is still empty. The
		// same character passed with false is appended.
		drawCharacter(draw, "い", true);
		waitForRedraw(draw);
		assertEquals("", text(write, R.id.answer));
		drawCharacter(draw, "い", false);
		assertEquals("い", text(write, R.id.answer));
		drawCharacter(draw, "え", false);
		assertEquals("いえ", text(write, R.id.answer));
		// Finishing the last character of いえ brings up the Well done dialog.
		assertEquals("Well done", shadowOf(dialog()).getTitle().toString());

		// A last character without strokes ends the word
		Persistent.execute("update termino set hiragana='いえ。' where id=6");
		house.findViewById(R.id.kana_block).performClick();
		WriteTermActivity again = next(house, WriteTermActivity.class);
		drawCharacter(again.findViewById(R.id.draw), "い", false);
		drawCharacter(again.findViewById(R.id.draw), "え", false);
		assertEquals("いえ。", text(again, R.id.answer));
	}
}
