/*
 * Tests the learning assistant opened from the launcher's Old tools grid. The tests cover its
 * first-visit greeting and buttons, the lessons list with progress and restart, and learning and
 * reviewing through a ChooseOptions exercise whose result is handed back. Each test seeds
 * palabra_practicada and ConfigData directly, then checks the texts of the speech bubble and the
 * buttons group.
 */
package com.velrotro.japanesephrasebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.obnolix.helpers.Fecha;
import com.obnolix.learnexperiment.model.ConfigData;
import com.obnolix.learnexperiment.model.Persistent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class AssistantTest extends AppTest {

	/**
	 * The assistant is the fourth cell, position 3, of the old tools grid.
	 */
	private AssistantActivity assistant() {
		MainActivity main = launcher();
		clickCell(main, "Old tools");
		OldToolsActivity tools = next(main, OldToolsActivity.class);
		clickTool(tools, 3);
		return next(tools, AssistantActivity.class);
	}

	/** A user who has met the assistant before, with the words' levels and review dates set. */
	private void returning(String palabras, int nivel, int diasRepaso) {
		// Opened here because this runs before assistant() starts any activity that would open the
		// database.
		Persistent.initDatabase(RuntimeEnvironment.getApplication());
		ConfigData.setInt("asistente_presentado", 1);
		// palabras is a where clause; diasRepaso is the day offset given to Fecha.getSqlDatePlus,
		// with -1 and 0 used for words due now and 1 for learnt ones.
		Persistent.execute("update palabra_practicada set nivel=" + nivel + ", fecha_repaso='" + Fecha.getSqlDatePlus(diasRepaso) + "' where " + palabras);
	}

	/**
	 * Runs the options exercise the assistant started to its end, answering wrong once on the
	 * term fallada, and hands its result back.
	 */
	private ChooseOptions play(AssistantActivity assistant, String fallada) throws Exception {
		// The exercise was started for a result, so its request is taken from the shadow and built
		// from that same intent.
		IntentForResult request = shadowOf(assistant).getNextStartedActivityForResult();
		ChooseOptions exercise = Robolectric.buildActivity(ChooseOptions.class, request.intent).setup().get();
		// Sixty rounds bound the loop, so an exercise that never ends fails the assertion below
		// instead of hanging.
		for (int i = 0; i < 60 && !exercise.isFinishing(); i++) {
			// fallada is cleared after one miss, so only the first time that term comes up is
			// answered wrong; the right answer then moves the exercise on.
			if (exercise.questions.get(exercise.current).get("id").equals(fallada)) {
				answerWrong(exercise);
				fallada = null;
			}
			answerRight(exercise);
		}
		assertTrue(exercise.isFinishing());
		// Delivers the exercise's result code and intent to the assistant, as the system would
		// once it finishes.
		shadowOf(assistant).receiveResult(request.intent, shadowOf(exercise).getResultCode(), shadowOf(exercise).getResultIntent());
		return exercise;
	}

	@Test
	public void firstVisitWelcomesAndOffersThreeWays() {
		AssistantActivity assistant = assistant();
		assertTrue(text(assistant, R.id.dialog).startsWith("Welcome!"));
		assertEquals(Arrays.asList("Try an exercise", "Lessons", "Phrasebook"), children(assistant, R.id.buttons));
		clickButton(assistant, R.id.buttons, "Try an exercise");
		Intent exercise = shadowOf(assistant).getNextStartedActivityForResult().intent;
		assertEquals(ChooseOptions.class.getName(), exercise.getComponent().getClassName());
		assertEquals(Arrays.asList(1, 1, "romaji", "ingles"), Arrays.asList(exercise.getIntExtra("leccion", 0),
				exercise.getIntExtra("tipo", 0), exercise.getStringExtra("pregunta"), exercise.getStringExtra("respuesta")));
		assertEquals(Integer.valueOf(1), ConfigData.getInt("asistente_presentado"));

		// A second assistant on the same database sees asistente_presentado set, so it offers
		// Learn in place of the trial exercise.
		AssistantActivity again = Robolectric.buildActivity(AssistantActivity.class).setup().get();
		assertEquals(Arrays.asList("Learn", "Lessons", "Phrasebook"), children(again, R.id.buttons));
		clickButton(again, R.id.buttons, "Phrasebook");
		assertTrue(again.isFinishing());
	}

	@Test
	public void lessonsShowProgressAndRestartALearntOne() {
		AssistantActivity assistant = assistant();
		clickButton(assistant, R.id.buttons, "Lessons");
		ViewGroup bubble = assistant.findViewById(R.id.speechBubble);
		assertEquals(Arrays.asList("Lesson 1: first words", "0 of 12"), children(bubble.getChildAt(0)));
		assertEquals(Arrays.asList("Lesson 2: writing hiragana", "0 of 5"), children(bubble.getChildAt(1)));

		// A lesson with nothing learnt is switched to at once, with no dialog.
		bubble.getChildAt(1).performClick();
		assertEquals(Integer.valueOf(2), ConfigData.getInt("leccion_actual"));

		// With every lesson-1 word at level 1 the lesson counts as learnt, so tapping it asks
		// first; leccion_actual stays 2 until the positive button clears the levels.
		Persistent.execute("update palabra_practicada set nivel=1 where leccion=1");
		bubble.getChildAt(0).performClick();
		assertEquals(Integer.valueOf(2), ConfigData.getInt("leccion_actual"));
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("0", Persistent.getValue("count(*)", "palabra_practicada", "nivel>0"));
		assertEquals(Arrays.asList("Lesson 1: first words", "0 of 12"), children(bubble.getChildAt(0)));
		assertEquals(Integer.valueOf(1), ConfigData.getInt("leccion_actual"));
	}

	@Test
	public void learningTenWordsSetsTheirReviewAndTodaysPace() throws Exception {
		AssistantActivity assistant = assistant();
		clickButton(assistant, R.id.buttons, "Lessons");
		clickButton(assistant, R.id.buttons, "Learn");
		// A new lesson's exercise holds 10 questions out of its 12 words, leaving 2 to learn.
		assertEquals(10, play(assistant, null).questions.size());
		assertEquals("10", Persistent.getValue("count(*)", "palabra_practicada", "leccion=1 and nivel=1 and fecha_repaso='" + Fecha.getSqlDatePlus(1) + "'"));
		// The day's count becomes the pace, which the bubble's forecast uses: 2 words left at 10 a
		// day shows 1 days.
		assertEquals(Integer.valueOf(10), ConfigData.getInt("ritmo_palabras"));
		assertEquals(Arrays.asList("Well done!", "Words learnt today:", "10 words", "You have learnt 10 of the 12 words of the lesson",
				"Lesson 1: first words", "At 10 words a day you will finish in", "1 days"), children(assistant, R.id.speechBubble));
	}

	@Test
	public void learntLessonLeadsToTheNextWhichIsWrittenByHand() {
		returning("leccion=1", 1, 1);
		// Today's fecha_ritmo_palabras makes the stored pace of 4 count as today's; lesson 2's 5
		// words at 4 a day give 2 days.
		ConfigData.set("fecha_ritmo_palabras", Fecha.getSqlDate());
		ConfigData.setInt("ritmo_palabras", 4);
		AssistantActivity assistant = assistant();
		assertEquals(Arrays.asList("Great job!", "Words learnt today:", "4 words", "You have learnt all 12 words of the lesson",
				"Lesson 1: first words", "Go on with the lesson", "Lesson 2: writing hiragana", "At 4 words a day you will finish in", "2 days"),
				children(assistant, R.id.speechBubble));
		clickButton(assistant, R.id.buttons, "Learn");
		Intent write = shadowOf(assistant).getNextStartedActivityForResult().intent;
		assertEquals(Write.class.getName(), write.getComponent().getClassName());
		assertEquals(Arrays.asList(2, 1, "romaji", "hiragana"), Arrays.asList(write.getIntExtra("leccion", 0),
				write.getIntExtra("tipo", 0), write.getStringExtra("pregunta"), write.getStringExtra("respuesta")));
	}

	@Test
	public void allLearntEndsWithTheUpgradePrompt() {
		returning("1", 1, 1);
		AssistantActivity assistant = assistant();
		assertTrue(children(assistant, R.id.speechBubble).contains(string(R.string.assistant_you_have_learned_all_upgrade)));
		assertEquals(Arrays.asList("Phrasebook"), children(assistant, R.id.buttons));
		ViewGroup bubble = assistant.findViewById(R.id.speechBubble);
		// The upgrade prompt is the bubble's last child and is itself clickable.
		bubble.getChildAt(bubble.getChildCount() - 1).performClick();
		assertEquals("market://details?id=com.velrotro.japanesephrasebookfull", started(assistant).getDataString());
	}

	@Test
	public void reviewMovesEachWordsLevelWithinItsBounds() throws Exception {
		// Lesson-1 words at level 3 and due, then word 6 raised to 5 and word 4 lowered to 1, to
		// test both bounds.
		returning("leccion=1", 3, -1);
		Persistent.execute("update palabra_practicada set nivel=5 where palabra=6");
		Persistent.execute("update palabra_practicada set nivel=1 where palabra=4");
		AssistantActivity assistant = assistant();
		assertTrue(children(assistant, R.id.speechBubble).contains("Review 12 words now"));
		clickButton(assistant, R.id.buttons, "Review now");
		// Review exercises use tipo 2 against learning's tipo 1; peek leaves the request for play
		// to take.
		assertEquals(2, shadowOf(assistant).peekNextStartedActivityForResult().intent.getIntExtra("tipo", 0));
		play(assistant, "4");
		// Word 6 stays at 5 after a right answer and word 4 stays at 1 after its wrong one.
		assertEquals("5", Persistent.getValue("nivel", "palabra_practicada", "palabra=6"));
		assertEquals("1", Persistent.getValue("nivel", "palabra_practicada", "palabra=4"));
		// The ten other words rise from 3 to 4 and are next due 90 days ahead.
		assertEquals("10", Persistent.getValue("count(*)", "palabra_practicada", "nivel=4 and fecha_repaso='" + Fecha.getSqlDatePlus(90) + "'"));
		assertEquals(Arrays.asList("Learn", "Lessons", "Phrasebook"), children(assistant, R.id.buttons));
		// Learning afterwards, with nothing due, leads back to this screen, not to the old review
		clickButton(assistant, R.id.buttons, "Learn");
		// The Learn exercise's result is sent straight back without playing it.
		shadowOf(assistant).receiveResult(shadowOf(assistant).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		assertEquals(Arrays.asList("Learn", "Lessons", "Phrasebook"), children(assistant, R.id.buttons));
	}

	@Test
	public void reviewNeedsTenDueWordsAndTakesTwentyAtMost() {
		returning("leccion=1 and orden<10", 1, 0);
		assertEquals(Arrays.asList("Learn", "Lessons", "Phrasebook"), children(assistant(), R.id.buttons));
		// Sixteen more rows due today push the due count past 20, so both the offer and the
		// exercise are capped at 20.
		for (int i = 0; i < 16; i++) {
			Persistent.execute("insert into palabra_practicada(leccion,palabra,orden,nivel,fecha_repaso) values (1,6,20,1,'" + Fecha.getSqlDate() + "')");
		}
		// A new assistant is built because the first one read the counts before these inserts.
		AssistantActivity assistant = Robolectric.buildActivity(AssistantActivity.class).setup().get();
		assertTrue(children(assistant, R.id.speechBubble).contains("Review 20 words now"));
		clickButton(assistant, R.id.buttons, "Review now");
		Intent review = shadowOf(assistant).getNextStartedActivityForResult().intent;
		assertEquals(20, Robolectric.buildActivity(ChooseOptions.class, review).setup().get().questions.size());
	}
}
