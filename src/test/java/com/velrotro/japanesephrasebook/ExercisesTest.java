/*
 * Robolectric tests that walk the exercise flow from the launcher: the exercise list, an
 * exercise's questions screen, its section menu and term list, the configuration screen, and the
 * practice screen for each kind of exercise. The helpers exercises, questions and learn build on
 * one another, so a test can start from an exercise id and land on the activity it expects to be
 * started. Each test then reads back what the action stored, through Persistent for database rows
 * and ConfigData for settings. Some tests set the activity fields questions, current and next
 * directly and call the scoring methods, to pin the level and selection rules without driving the
 * UI.
 */
package com.velrotro.japanesephrasebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.obnolix.learnexperiment.model.ConfigData;
import com.obnolix.learnexperiment.model.Persistent;
import com.obnolix.view.DrawView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ExercisesTest extends AppTest {

	/**
	 * Opens the launcher and taps the "Exercises" cell, expecting ExercisesActivity to be the
	 * screen started.
	 */
	private ExercisesActivity exercises() {
		MainActivity main = launcher();
		clickCell(main, "Exercises");
		return next(main, ExercisesActivity.class);
	}

	/** The questions screen of an exercise, reached from the exercises list. */
	private ExerciseQuestionsActivity questions(int ejercicio) {
		// The first visit is spent on the welcome text checked in
		// firstVisitWelcomesThenListsTheExercises, so a second, freshly built list activity is
		// used to reach the exercise rows.
		exercises();
		ExercisesActivity list = Robolectric.buildActivity(ExercisesActivity.class).setup().get();
		ViewGroup bubble = list.findViewById(R.id.speechBubble);
		for (int i = 0; i < bubble.getChildCount(); i++) {
			// Rows are matched by the Persistent in their tag, so rows without one, such as the
			// create row, are skipped. The loop does not stop at a match, and if no id equals
			// ejercicio nothing is clicked.
			if (bubble.getChildAt(i).getTag() instanceof Persistent && ((Persistent) bubble.getChildAt(i).getTag()).getInt("id") == ejercicio) {
				bubble.getChildAt(i).performClick();
			}
		}
		return next(list, ExerciseQuestionsActivity.class);
	}

	/** Learn on the exercise's questions: the screen it opens, started. */
	private Activity learn(int ejercicio, Class<? extends Activity> type) {
		ExerciseQuestionsActivity questions = questions(ejercicio);
		// type is the practice screen that this exercise's kind is expected to open, and next
		// checks that class.
		questions.findViewById(R.id.learn).performClick();
		return next(questions, type);
	}

	@Test
	public void firstVisitWelcomesThenListsTheExercises() {
		ExercisesActivity exercises = exercises();
		assertTrue(text(exercises, R.id.dialog).startsWith("Welcome!"));
		exercises = Robolectric.buildActivity(ExercisesActivity.class).setup().get();
		ViewGroup bubble = exercises.findViewById(R.id.speechBubble);
		// Eight rows: the last one creates an exercise, so seven exercises are listed before it.
		assertEquals(8, bubble.getChildCount());
		assertEquals(Arrays.asList("Words: choose the meaning"), children(bubble.getChildAt(0)));
		assertEquals(Arrays.asList("Create new exercise"), children(bubble.getChildAt(7)));
		assertEquals(R.drawable.selected_border, shadowOf(bubble.getChildAt(0).getBackground()).getCreatedFromResId());

		bubble.getChildAt(1).performClick();
		// Clicking a row both starts the next screen with the exercise id and stores that id as
		// ejercicio_actual.
		assertEquals(2, started(exercises).getIntExtra("ejercicio", 0));
		assertEquals(Integer.valueOf(2), ConfigData.getInt("ejercicio_actual"));
		bubble.getChildAt(7).performClick();
		assertEquals(ConfigExerciseActivity.class.getName(), started(exercises).getComponent().getClassName());
	}

	@Test
	public void questionsAreReviewsThenNewOnesThenFreshTermsAndLearnActivatesThem() {
		launcher();
		// Seeds three active question rows for exercise 1, for terms 4, 5 and 6, each with its own
		// fallos and aciertos_seguidos counts. They set which terms come first in the expected
		// list.
		Persistent.execute("insert into pregunta_ejercicio(ejercicio,termino,apartado,activa,fallos,aciertos_seguidos) values (1,4,5,1,1,0), (1,5,5,1,0,0), (1,6,6,1,1,1)");
		ExerciseQuestionsActivity questions = questions(1);
		assertEquals(Arrays.asList("pond", "station", "picture", "air", "face", "voice", "autumn", "red", "big", "house"),
				texts(questions, R.id.ingles));
		questions.findViewById(R.id.learn).performClick();
		// Learn activates every listed question: ten active rows for exercise 1 afterwards, up
		// from the three seeded.
		assertEquals("10", Persistent.getValue("count(*)", "pregunta_ejercicio", "ejercicio=1 and activa=1"));
		ChooseOptions options = next(questions, ChooseOptions.class);
		// house, failed once and since answered right, is asked too
		assertEquals(10, options.questions.size());
		// option4 present and option5 absent means exercise 1 offers exactly four choices.
		assertNotNull(options.findViewById(R.id.option4));
		assertNull(options.findViewById(R.id.option5));
	}

	@Test
	public void eachExerciseKindOpensItsScreen() {
		// The option count follows the exercise: six for exercise 2, eight for exercise 3, and
		// fewer than three for exercise 10000.
		ChooseOptions six = (ChooseOptions) learn(2, ChooseOptions.class);
		assertNotNull(six.findViewById(R.id.option6));
		assertNull(six.findViewById(R.id.option7));
		assertNotNull(learn(3, ChooseOptions.class).findViewById(R.id.option8));
		assertNull(learn(10000, ChooseOptions.class).findViewById(R.id.option3));
		learn(4, WriteResponse.class);
		learn(5, Write.class);
		learn(10001, ExerciseSentenceActivity.class);
	}

	@Test
	public void finishingAnExerciseRecordsEachQuestion() throws Exception {
		ChooseOptions exercise = (ChooseOptions) learn(10000, ChooseOptions.class);
		// Keeps the id of the first question asked, which is then answered wrong once.
		String fallada = exercise.questions.get(exercise.current).get("id");
		answerWrong(exercise);
		// The cap of 20 answers ends the loop if the exercise never finishes, so the assertion
		// below fails instead of the test hanging.
		for (int i = 0; i < 20 && !exercise.isFinishing(); i++) {
			answerRight(exercise);
		}
		assertTrue(exercise.isFinishing());
		// The failed term is stored with one failure and a right-answer streak of 0.
		assertEquals(Arrays.asList("1", "0"), Arrays.asList(Persistent.getValue("fallos", "pregunta_ejercicio", "termino=" + fallada),
				Persistent.getValue("aciertos_seguidos", "pregunta_ejercicio", "termino=" + fallada)));
		// Two other rows count as right at the first try: no failures, a streak of 1 and a review
		// date set.
		assertEquals("2", Persistent.getValue("count(*)", "pregunta_ejercicio", "fallos=0 and aciertos_seguidos=1 and ultimo_repaso is not null"));
	}

	@Test
	public void sectionIconSwitchesTheSectionAndItsChildren() {
		ExerciseQuestionsActivity questions = questions(1);
		questions.findViewById(R.id.choose_questions).performClick();
		ExerciseQuestionsMenuActivity menu = next(questions, ExerciseQuestionsMenuActivity.class);
		assertEquals(Arrays.asList("Vocabulary", "Places and things", "People and nature"), texts(menu, R.id.title));
		assertEquals(Arrays.asList("0/12", "0/5", "0/5"), texts(menu, R.id.questions));
		// Switching on the first section, the parent, activates its 12 questions and fills both
		// child sections too.
		row(menu, 0).findViewById(R.id.activas).performClick();
		assertEquals(Arrays.asList("12/12", "5/5", "5/5"), texts(menu, R.id.questions));
		assertEquals("12", Persistent.getValue("count(*)", "pregunta_ejercicio", "ejercicio=1 and activa=1"));
		row(menu, 1).findViewById(R.id.activas).performClick();
		// Switching off one child leaves the parent's count at 12/12 and the other child
		// untouched.
		assertEquals(Arrays.asList("12/12", "0/5", "5/5"), texts(menu, R.id.questions));

		clickRow(menu, 1);
		ExerciseQuestionsListActivity list = next(menu, ExerciseQuestionsListActivity.class);
		// The null entry is the first row, which has no ingles text. The rows after it are the
		// section's terms.
		assertEquals(Arrays.asList(null, "house", "pond", "station", "picture", "air"), texts(list, R.id.ingles));
		// Each click on the term row toggles activa for term 6, which the section switch above set
		// to 0.
		clickRow(list, 1);
		assertEquals("1", Persistent.getValue("activa", "pregunta_ejercicio", "ejercicio=1 and termino=6"));
		clickRow(list, 1);
		assertEquals("0", Persistent.getValue("activa", "pregunta_ejercicio", "ejercicio=1 and termino=6"));
	}

	@Test
	public void exerciseIsConfiguredOrCreated() {
		ExerciseQuestionsActivity questions = questions(1);
		// The configuration screen is reached through the options menu of the questions screen.
		assertTrue(shadowOf(questions).clickMenuItem(R.id.configure_exercise));
		ConfigExerciseActivity config = next(questions, ConfigExerciseActivity.class);
		assertEquals("Words: choose the meaning", text(config, R.id.title));
		((EditText) config.findViewById(R.id.title)).setText("My words");
		((Spinner) config.findViewById(R.id.num_options)).setSelection(3);
		((EditText) config.findViewById(R.id.questions)).setText("");
		// With an empty question count, saving shows the enter_a_number toast and the screen stays
		// open.
		config.findViewById(R.id.save).performClick();
		assertFalse(config.isFinishing());
		assertEquals(string(R.string.enter_a_number), ShadowToast.getTextOfLatestToast());
		((EditText) config.findViewById(R.id.questions)).setText("10");
		config.findViewById(R.id.save).performClick();
		// Spinner position 3 for the option count is stored as num_opciones 8.
		assertEquals(Arrays.asList("My words", "8"), Arrays.asList(Persistent.getValue("nombre", "ejercicio", "id=1"),
				Persistent.getValue("num_opciones", "ejercicio", "id=1")));

		// Saving exercise 10001 without changes stores respuesta 3.
		ConfigExerciseActivity sentence = Robolectric.buildActivity(ConfigExerciseActivity.class, new Intent().putExtra("ejercicio", 10001)).setup().get();
		// idle lets posted work, such as spinner selection callbacks, run before the test goes on,
		// since later spinners are set only after it.
		idle();
		sentence.findViewById(R.id.save).performClick();
		assertEquals("3", Persistent.getValue("respuesta", "ejercicio", "id=10001"));

		// Exercise id 0 opens the screen for a new exercise, and saving inserts a row.
		ConfigExerciseActivity create = Robolectric.buildActivity(ConfigExerciseActivity.class, new Intent().putExtra("ejercicio", 0)).setup().get();
		idle();
		((EditText) create.findViewById(R.id.title)).setText("Katakana writing");
		((Spinner) create.findViewById(R.id.kind_of_word)).setSelection(2);
		idle();
		((Spinner) create.findViewById(R.id.exercise_type)).setSelection(1);
		((Spinner) create.findViewById(R.id.answer)).setSelection(2);
		idle();
		create.findViewById(R.id.save).performClick();
		// Reads five columns joined by commas: kind_of_word position 2 gives clase_palabra 11,
		// exercise_type 1 gives tipo 1, answer 2 gives respuesta 2, and the question counts the
		// test never sets come out as 10 and 4.
		assertEquals("11,1,2,10,4", Persistent.getValue("clase_palabra||','||tipo||','||respuesta||','||num_preguntas||','||num_nuevas", "ejercicio", "nombre='Katakana writing'"));
	}

	@Test
	public void sentenceIsBuiltFromWordButtons() throws Exception {
		ExerciseSentenceActivity sentence = (ExerciseSentenceActivity) learn(10001, ExerciseSentenceActivity.class);
		String id = sentence.questions.get(sentence.current).get("id");
		// The sentence's words are its kanji split on spaces, and each is expected as one word
		// button.
		String[] words = Persistent.getValue("kanji", "termino", "id=" + id).split(" ");
		idle();
		View check = sentence.findViewById(R.id.corrige_frase);
		// The check button must be laid out and visible after idle, not just present.
		assertTrue(check.isShown() && check.getHeight() > 0);
		tap(sentence, words[2]);
		sentence.findViewById(R.id.corrige_frase).performClick();
		// A wrong sentence is answered with the correct one, followed by a space, and the rejected
		// icon.
		assertEquals(Persistent.getValue("kanji", "termino", "id=" + id) + " ", text(sentence, R.id.respuesta));
		assertEquals(R.drawable.rechazado, shadowOf(((ImageView) sentence.findViewById(R.id.resultado)).getDrawable()).getCreatedFromResId());

		((ViewGroup) sentence.findViewById(R.id.botones_frase)).getChildAt(0).performClick();
		for (String word : words) {
			tap(sentence, word);
		}
		sentence.findViewById(R.id.corrige_frase).performClick();
		assertEquals(R.drawable.aceptado, shadowOf(((ImageView) sentence.findViewById(R.id.resultado)).getDrawable()).getCreatedFromResId());
		// After a right sentence the correction text is empty.
		assertEquals("", text(sentence, R.id.respuesta));
	}

	/**
	 * Taps the first word button whose text equals word, and fails the test with the word named if
	 * there is none.
	 */
	private void tap(ExerciseSentenceActivity sentence, String word) {
		ViewGroup buttons = sentence.findViewById(R.id.botones);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			if (word.equals(((Button) buttons.getChildAt(i)).getText().toString())) {
				buttons.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no word " + word);
	}

	@Test
	public void drawingPassesAlongTheStrokesAndFailsElsewhere() throws Exception {
		Write write = (Write) learn(5, Write.class);
		DrawView draw = write.findViewById(R.id.draw);
		Persistent asked = write.questions.get(write.current);
		// true draws away from the strokes. One such miss counts in fallos_parciales and does not
		// end the question.
		drawCharacter(draw, asked.get("hiragana"), true);
		assertEquals(Integer.valueOf(1), asked.getInt("fallos_parciales"));
		waitForRedraw(draw);
		drawCharacter(draw, asked.get("hiragana"), false);
		// A right drawing after that miss still shows the answer but leaves the level at 0.
		assertEquals(asked.get("hiragana"), text(write, R.id.answer));
		assertEquals(Integer.valueOf(0), asked.getInt("level"));
		// The same question comes back once the answer text clears, and a clean drawing then
		// raises its level to 1.
		waitFor("the question again", () -> text(write, R.id.answer).isEmpty());
		assertEquals(asked, write.questions.get(write.current));
		drawCharacter(draw, asked.get("hiragana"), false);
		assertEquals(Integer.valueOf(1), asked.getInt("level"));
	}

	@Test
	public void answerEndingWithoutStrokesEndsOnItsLastCharacter() throws Exception {
		// The database is opened directly so that the update below can run before any screen is
		// launched.
		Persistent.initDatabase(RuntimeEnvironment.getApplication());
		// Appends a mark that has no strokes to the hiragana of the phrase rows.
		Persistent.execute("update termino set hiragana=hiragana||'。' where frase=3");
		Write write = (Write) learn(5, Write.class);
		String kana = write.questions.get(write.current).get("hiragana");
		// Drawing only the first character is expected to complete the whole answer, so the asked
		// kana must be one character followed by the appended mark.
		drawCharacter(write.findViewById(R.id.draw), kana.substring(0, 1), false);
		assertEquals(kana, text(write, R.id.answer));
	}

	@Test
	public void typedAnswerIgnoresCaseAndPeriods() {
		WriteResponse write = (WriteResponse) learn(4, WriteResponse.class);
		EditText answer = write.findViewById(R.id.answer);
		String romaji = write.questions.get(write.current).get("romaji");
		// Upper case plus a trailing period still counts as right, so no dialog appears.
		answer.setText(romaji.toUpperCase() + ".");
		answer.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertNull(dialog());

		Persistent asked = write.questions.get(write.current);
		answer.setText("xyz");
		answer.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// A wrong typed answer opens a dialog quoting the right romaji and keeps the level at 0.
		assertEquals("The correct answer is \"" + asked.get("romaji") + "\"", shadowOf(dialog()).getMessage().toString());
		assertEquals(Integer.valueOf(0), asked.getInt("level"));

		// equalStrings ignores case and periods, but a different letter still makes the strings
		// unequal.
		assertTrue(write.equalStrings("Mr. Tanaka", "mr tanaka"));
		assertFalse(write.equalStrings("ie", "ia"));
	}

	@Test
	public void rightAndWrongAnswersMoveTheLevel() {
		ChooseOptions exercise = (ChooseOptions) learn(1, ChooseOptions.class);
		// current is pinned to 0 so that acierto and fallo score questions.get(0).
		exercise.current = 0;
		Persistent question = exercise.questions.get(0);
		exercise.acierto();
		// After one right answer: level 3, next 10. After three: level 4, next 20.
		assertEquals(Arrays.asList(3, 10), Arrays.asList(question.getInt("level"), question.getInt("next")));
		exercise.acierto();
		exercise.acierto();
		assertEquals(Arrays.asList(4, 20), Arrays.asList(question.getInt("level"), question.getInt("next")));
		exercise.fallo();
		// A wrong answer resets level and next to 0 and marks the question as failed.
		assertEquals(Arrays.asList(0, 0, 1), Arrays.asList(question.getInt("level"), question.getInt("next"), question.getInt("fallada")));
	}

	@Test
	public void selectQuestionServesTheLowestLevelBeforeTheFirstUnknownOne() {
		ChooseOptions exercise = (ChooseOptions) learn(1, ChooseOptions.class);
		// -1 leaves no forced next question, so selectQuestion chooses from the levels alone.
		exercise.next = -1;
		int[] levels = {2, 2, 1, 0, 1, 2, 2, 2, 2, 2};
		for (int i = 0; i < levels.length; i++) {
			exercise.questions.get(i).setInt("level", levels[i]);
			exercise.questions.get(i).setInt("next", 0);
		}
		// With every next at 0, the single level-0 question, index 2, is served.
		assertEquals(2, exercise.selectQuestion());
		exercise.questions.get(2).setInt("next", 3);
		// Once index 2 has next 3, index 0 is served instead, and it still is after its own level
		// drops to 0.
		assertEquals(0, exercise.selectQuestion());
		exercise.questions.get(0).setInt("level", 0);
		assertEquals(0, exercise.selectQuestion());
		// A non-negative next overrides the levels: 7 is served as given.
		exercise.next = 7;
		assertEquals(7, exercise.selectQuestion());
	}
}
