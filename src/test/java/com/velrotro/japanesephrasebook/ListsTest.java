/*
 * Covers custom lists: selecting terms on a section screen, the add-to-list screen that creates a
 * list and refuses duplicates, a list's term screen with open, remove and practise, and the
 * exercise choices offered for a list. adjectivesList builds a list straight in the database for
 * the later tests, and sorted compares question sets whose order is not fixed. Results are checked
 * through started intents and Persistent rows.
 */
package com.velrotro.japanesephrasebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.obnolix.learnexperiment.model.Persistent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ListsTest extends AppTest {

	/**
	 * The checkbox of a section row, by list position.
	 */
	private CheckBox check(Section section, int position) {
		return row(section, position).findViewById(R.id.selected);
	}

	@Test
	public void selectedTermsGoToANewListOnce() {
		MainActivity main = launcher();
		clickCell(main, "Vocabulary");
		Section section = next(main, Section.class);
		View vocabulary = row(section, 0);
		((CheckBox) vocabulary.findViewById(R.id.selected)).setChecked(true);
		assertTrue(check(section, 1).isChecked() && check(section, 2).isChecked());
		assertFalse(check(section, 4).isChecked());
		// The checked header's row, reused for an unchecked header, keeps that header's terms
		check(section, 4).setChecked(true);
		// Asks the adapter to redraw position 3 with the checked header's row as the reused view,
		// and then checks that row 4 kept its own state.
		section.getListView().getAdapter().getView(3, vocabulary, section.getListView());
		assertTrue(check(section, 4).isChecked());
		section.findViewById(R.id.selectall).performClick();
		assertTrue(check(section, 14).isChecked());
		// Cancel clears every check and removes the add_to_list button.
		section.findViewById(R.id.cancel).performClick();
		assertFalse(check(section, 1).isChecked());
		assertNull(section.findViewById(R.id.add_to_list));

		check(section, 0).setChecked(true);
		section.findViewById(R.id.add_to_list).performClick();
		Intent selected = started(section);
		// Checking the first header alone sends its two terms, 4 and 5, as the terminos extra.
		assertEquals(Arrays.asList(4, 5), selected.getSerializableExtra("terminos"));

		AddToListActivity add = Robolectric.buildActivity(AddToListActivity.class, selected).setup().get();
		// With no lists yet, the only row creates one.
		assertEquals(Arrays.asList("Create new list"), texts(add, R.id.toptext));
		clickRow(add, 0);
		AlertDialog name = dialog();
		((EditText) shadowOf(name).getView()).setText("Adjectives");
		press(AlertDialog.BUTTON_POSITIVE);
		// The new list is then opened, and the intent carries its id.
		press(AlertDialog.BUTTON_NEUTRAL);
		String lista = Persistent.getValue("id", "lista", "nombre='Adjectives'");
		assertEquals(lista, started(add).getStringExtra("lista"));

		AddToListActivity again = Robolectric.buildActivity(AddToListActivity.class, selected).setup().get();
		clickRow(again, 0);
		press(AlertDialog.BUTTON_POSITIVE);
		// Adding the same terms again leaves two rows in the list, so duplicates are not inserted.
		assertEquals("2", Persistent.getValue("count(*)", "termino_lista", "lista=" + lista));
	}

	/**
	 * The launcher runs first so the database exists, and saving the lista row is relied on to set
	 * its id, which the term rows then use.
	 */
	private TermListActivity adjectivesList() {
		MainActivity main = launcher();
		Persistent lista = new Persistent("lista");
		lista.set("nombre", "Adjectives");
		lista.save();
		for (String termino : new String[] {"4", "5"}) {
			Persistent entry = new Persistent("termino_lista");
			entry.set("lista", lista.get("id"));
			entry.set("termino", termino);
			entry.save();
		}
		clickCell(main, "Custom lists");
		CustomListsActivity lists = next(main, CustomListsActivity.class);
		assertEquals(Arrays.asList("Adjectives"), texts(lists, R.id.toptext));
		clickRow(lists, 0);
		return next(lists, TermListActivity.class);
	}

	@Test
	public void customListShowsOpensAndRemovesItsTerms() {
		TermListActivity list = adjectivesList();
		// Terms 4 and 5 are listed as "big" and "red"; the second row opens term "5".
		assertEquals(Arrays.asList("big", "red"), texts(list, R.id.ingles));
		clickRow(list, 1);
		assertEquals("5", started(list).getStringExtra("termino"));

		((CheckBox) row(list, 0).findViewById(R.id.selected)).setChecked(true);
		list.findViewById(R.id.remove).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("red"), texts(list, R.id.ingles));
		// The condition "1" counts every termino_lista row, so only one term is left in any list.
		assertEquals("1", Persistent.getValue("count(*)", "termino_lista", "1"));
	}

	@Test
	public void listIsPractisedUntilTheTryAgainDialog() throws Exception {
		TermListActivity list = adjectivesList();
		list.findViewById(R.id.practice).performClick();
		CreateExerciseActivity create = next(list, CreateExerciseActivity.class);
		create.findViewById(R.id.practice).performClick();
		ChooseOptions exercise = next(create, ChooseOptions.class);
		assertEquals(Arrays.asList("akai", "ookii"), sorted(exercise.questions, "romaji"));
		// Up to ten right answers are given, until the finished-exercise dialog appears.
		for (int i = 0; i < 10 && dialog() == null; i++) {
			answerRight(exercise);
		}
		assertEquals(string(R.string.finished_exercise), shadowOf(dialog()).getTitle().toString());

		((Spinner) create.findViewById(R.id.exercise_type)).setSelection(1);
		((Spinner) create.findViewById(R.id.answer)).setSelection(1);
		create.findViewById(R.id.practice).performClick();
		assertEquals(WriteResponse.class.getName(), started(create).getComponent().getClassName());
		((Spinner) create.findViewById(R.id.answer)).setSelection(2);
		create.findViewById(R.id.practice).performClick();
		Intent write = started(create);
		assertEquals(Write.class.getName(), write.getComponent().getClassName());
		// Write gets the answer column to ask for, here "hiragana".
		assertEquals("hiragana", write.getStringExtra("respuesta"));
	}

	/**
	 * Collects one column from the rows and sorts it, so comparisons do not depend on the order of
	 * the questions.
	 */
	private List<String> sorted(List<Persistent> rows, String column) {
		List<String> values = new ArrayList<String>();
		for (Persistent row : rows) {
			values.add(row.get(column));
		}
		Collections.sort(values);
		return values;
	}
}
