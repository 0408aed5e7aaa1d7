/*
 * Exercises the Old tools grid, the developer blog and the suggestions screens against the server
 * that server() starts before every test. Every test expects More kanji to begin at 3 votes and
 * one comment. PhrasebookServer.failWith(503) makes requests fail until failWith(0), and the tests
 * check that the app keeps the user's input, shows connection_error and succeeds on retry.
 * Suggestion screens are settled after they open and after each action, before their views are
 * read.
 */
package com.velrotro.japanesephrasebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import stubserver.PhrasebookServer;

public class ToolsTest extends AppTest {

	@Before
	public void startServer() throws Exception {
		server();
	}

	private OldToolsActivity tools() {
		MainActivity main = launcher();
		clickCell(main, "Old tools");
		return next(main, OldToolsActivity.class);
	}

	/**
	 * Tool 2 opens the suggestions list, matching index 1 of the screens array checked below.
	 */
	private SuggestionsActivity suggestions() throws Exception {
		OldToolsActivity tools = tools();
		clickTool(tools, 2);
		SuggestionsActivity suggestions = next(tools, SuggestionsActivity.class);
		settle();
		return suggestions;
	}

	/**
	 * Taps a list row and returns the suggestion screen it opened, settled the same way.
	 */
	private SuggestionActivity suggestion(SuggestionsActivity suggestions, int position) throws Exception {
		clickRow(suggestions, position);
		SuggestionActivity suggestion = next(suggestions, SuggestionActivity.class);
		settle();
		return suggestion;
	}

	@Test
	public void oldToolsOpenTheirScreens() {
		OldToolsActivity tools = tools();
		// The grid has six cells, and cell 1 is labelled Other projects.
		assertEquals(6, tools.grid.getAdapter().getCount());
		assertEquals("Other projects", ((TextView) tools.grid.getAdapter().getView(1, null, tools.grid).findViewById(R.id.toptext)).getText().toString());
		Class<?>[] screens = {IdeasActivity.class, SuggestionsActivity.class, AssistantActivity.class, Forum2Activity.class, DeveloperActivity.class};
		// Tools 1 to 5 map in order to the classes in screens; tool 0 is never tapped here.
		for (int i = 0; i < screens.length; i++) {
			clickTool(tools, i + 1);
			assertEquals(screens[i].getName(), started(tools).getComponent().getClassName());
		}
		clickTool(tools, 1);
		IdeasActivity ideas = next(tools, IdeasActivity.class);
		// Ideas' whole content is a single TextView, whose spanned text carries two links.
		assertTrue(shadowOf(ideas).getContentView() instanceof TextView);
		Spanned text = (Spanned) ((TextView) shadowOf(ideas).getContentView()).getText();
		assertTrue(text.toString().contains("Korean phrasebook"));
		assertEquals(2, text.getSpans(0, text.length(), URLSpan.class).length);
	}

	@Test
	public void developerBlogShowsEmoticonsAndLinksThenOpensTheExercises() {
		MainActivity main = launcher();
		clickCell(main, "Developer blog");
		DeveloperActivity blog = next(main, DeveloperActivity.class);
		TextView dialog = blog.findViewById(R.id.dialog);
		Spanned text = (Spanned) dialog.getText();
		// Five emoticons become ImageSpans, and the first link points to the forum address.
		assertEquals(5, text.getSpans(0, text.length(), ImageSpan.class).length);
		assertEquals("http://phrasebook.example/forum", text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
		assertTrue(dialog.getMovementMethod() instanceof LinkMovementMethod);
		// The assistant button starts ExercisesActivity and also finishes the blog; go_phrasebook
		// on a fresh blog finishes it too.
		blog.findViewById(R.id.assistant).performClick();
		assertEquals(ExercisesActivity.class.getName(), started(blog).getComponent().getClassName());
		assertTrue(blog.isFinishing());
		DeveloperActivity again = Robolectric.buildActivity(DeveloperActivity.class).setup().get();
		again.findViewById(R.id.go_phrasebook).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void suggestionShowsItsCommentsAndTakesANewOne() throws Exception {
		SuggestionsActivity suggestions = suggestions();
		assertEquals(Arrays.asList("Dark theme", "More kanji"), texts(suggestions, R.id.title));
		// Row 1 is More kanji, with 3 votes and 1 comment.
		assertEquals("3 votes, 1 comments", texts(suggestions, R.id.activity_info).get(1));
		SuggestionActivity kanji = suggestion(suggestions, 1);
		// Comment rows reuse the title id, and texts() on it returns just the comment, Yes,
		// please!
		assertEquals(Arrays.asList("More kanji", "Aiko", "3 votes"), Arrays.asList(text(kanji, R.id.title), text(kanji, R.id.author), text(kanji, R.id.votes)));
		assertEquals(Arrays.asList("Yes, please!"), texts(kanji, R.id.title));

		EditText comment = kanji.findViewById(R.id.comment);
		comment.setText("Kanji by grade would help");
		// The comment is sent through the keyboard's Done action while the field has focus.
		shadowOf(kanji).setCurrentFocus(comment);
		// While every request gets 503, the comment is not added, the typed text stays for a retry
		// and the connection_error toast shows.
		PhrasebookServer.failWith(503);
		comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
		settle();
		assertEquals(Arrays.asList("Yes, please!"), texts(kanji, R.id.title));
		assertEquals(Arrays.asList("Kanji by grade would help", string(R.string.connection_error)),
				Arrays.asList(comment.getText().toString(), ShadowToast.getTextOfLatestToast()));
		// After failWith(0) the retry appends the comment, and reopening the suggestion shows the
		// server kept it.
		PhrasebookServer.failWith(0);
		comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
		settle();
		assertEquals(Arrays.asList("Yes, please!", "Kanji by grade would help"), texts(kanji, R.id.title));
		assertEquals(Arrays.asList("Yes, please!", "Kanji by grade would help"), texts(suggestion(suggestions, 1), R.id.title));
	}

	@Test
	public void suggestionsWaitForTheServerWhenItFails() throws Exception {
		// Failing from the start leaves the list empty. The suggestion screen built from extras
		// still shows the title passed in them.
		PhrasebookServer.failWith(503);
		SuggestionsActivity suggestions = suggestions();
		assertEquals(0, suggestions.getListView().getCount());
		SuggestionActivity kanji = Robolectric.buildActivity(SuggestionActivity.class, new Intent().putExtra("item", "1")
				.putExtra("title", "More kanji").putExtra("description", "Lessons with the most common kanji.")).setup().get();
		settle();
		assertEquals("More kanji", text(kanji, R.id.title));
		PhrasebookServer.failWith(0);
		EditText comment = kanji.findViewById(R.id.comment);
		comment.setText("Kanji by grade would help");
		shadowOf(kanji).setCurrentFocus(comment);
		// Once the server answers again, a comment can be sent even though the screen's first load
		// failed.
		comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
		settle();
		assertEquals(Arrays.asList("Kanji by grade would help"), texts(kanji, R.id.title));
	}

	@Test
	public void voteCountsOneAndGoesBack() throws Exception {
		SuggestionActivity kanji = suggestion(suggestions(), 1);
		// A second vote takes the first back: 3 becomes 4, then 3 again.
		kanji.findViewById(R.id.vote).performClick();
		settle();
		assertEquals("4 votes", text(kanji, R.id.votes));
		kanji.findViewById(R.id.vote).performClick();
		settle();
		assertEquals("3 votes", text(kanji, R.id.votes));
	}

	@Test
	public void paidVersionVoteCountsTwenty() throws Exception {
		SuggestionsActivity suggestions = suggestions();
		// Setting the gratis meta-data to 0 makes this the paid version, whose vote counts 20. 3
		// becomes 23, and a reopened screen shows the same.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData.putInt("gratis", 0);
		SuggestionActivity kanji = suggestion(suggestions, 1);
		kanji.findViewById(R.id.vote).performClick();
		settle();
		assertEquals("23 votes", text(kanji, R.id.votes));
		assertEquals("23 votes", text(suggestion(suggestions, 1), R.id.votes));
	}

	@Test
	public void newSuggestionHeadsTheList() throws Exception {
		SuggestionsActivity suggestions = suggestions();
		// The add item starts AddSuggestionActivity for a result. The test builds that activity
		// from the same intent and later hands its result back with receiveResult.
		assertTrue(shadowOf(suggestions).clickMenuItem(R.id.action_add_suggestion));
		IntentForResult request = shadowOf(suggestions).getNextStartedActivityForResult();
		AddSuggestionActivity add = Robolectric.buildActivity(AddSuggestionActivity.class, request.intent).setup().get();
		((EditText) add.findViewById(R.id.title)).setText("Romaji quiz");
		((EditText) add.findViewById(R.id.description)).setText("A quiz that asks for romaji.");
		PhrasebookServer.failWith(503);
		add.findViewById(R.id.submit).performClick();
		settle();
		// A refused submit keeps the form open and shows connection_error.
		assertFalse(add.isFinishing());
		assertEquals(string(R.string.connection_error), ShadowToast.getTextOfLatestToast());
		PhrasebookServer.failWith(0);
		add.findViewById(R.id.submit).performClick();
		settle();
		assertTrue(add.isFinishing());
		// The result carries the new suggestion's id, 4.
		assertEquals("4", shadowOf(add).getResultIntent().getStringExtra("id"));
		shadowOf(suggestions).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		// The new suggestion heads the list, both on the screen that received the result and on a
		// freshly loaded list.
		assertEquals(Arrays.asList("Romaji quiz", "Dark theme", "More kanji"), texts(suggestions, R.id.title));
		assertEquals(Arrays.asList("Romaji quiz", "Dark theme", "More kanji"), texts(suggestions(), R.id.title));
	}
}
