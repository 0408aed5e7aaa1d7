/*
 * Base of the app's Robolectric tests, with helpers that start the launcher and find cells and
 * rows by their visible text. Other helpers follow started intents into new activities, answer
 * exercises and draw characters. Robolectric runs posted UI work only when the main looper is
 * idled. So settle and waitFor bring back the work of the app's own threads, by joining those
 * threads or by polling while they drain the looper. Each test clears Persistent's static database
 * before it starts and settles before stopping the server.
 */
package com.velrotro.japanesephrasebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolix.learnexperiment.model.Persistent;
import com.obnolix.view.DrawView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.PhrasebookServer;

/**
 * Starts each test on a fresh copy of the shipped database and drives the app the way a user
 * does: from the launcher, through clicks and the intents they fire.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	// Persistent keeps its database in static fields, which outlive a test's application
	@Before
	public void freshDatabase() throws Exception {
		// Nulling both fields makes the next initDatabase open the database again; the names must
		// match Persistent's private fields or getDeclaredField throws.
		for (String name : new String[] {"db", "dh"}) {
			Field field = Persistent.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** Starts the stand-in for the app's server afresh; it stops when the test ends. */
	protected void server() throws Exception {
		PhrasebookServer.start("stubs/server/data.xml");
	}

	@After
	public void stopServer() throws InterruptedException {
		// Settling first lets background requests finish before the server goes away.
		settle();
		PhrasebookServer.stop();
	}

	/** Waits for the app's own background threads to end, then runs what they handed the UI thread. */
	public void settle() throws InterruptedException {
		// Joins each live thread whose class name starts with the app's package, for up to 10
		// seconds each. Actualiza and the anonymous threads of LoginActivity and NoticiaActivity
		// qualify; executor pool threads do not.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith("com.velrotro")) {
				thread.join(10000);
			}
		}
		// Idling afterwards runs the runOnUiThread and Handler posts those threads left queued.
		idle();
	}

	protected MainActivity launcher() {
		// setup drives the activity through create, start and resume, so its update thread is
		// already running on return.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The launcher cell labelled text. */
	protected View cell(MainActivity main, String text) {
		ListView grid = main.getListView();
		for (int p = 0; p < grid.getAdapter().getCount(); p++) {
			// Each grid row is inflated afresh with a null convertView and holds several cells
			// inside R.id.row; invisible cells are skipped so only shown labels can match.
			ViewGroup row = grid.getAdapter().getView(p, null, grid).findViewById(R.id.row);
			for (int c = 0; c < row.getChildCount(); c++) {
				View cell = row.getChildAt(c);
				if (cell.getVisibility() == View.VISIBLE && text.equals(((TextView) cell.findViewById(R.id.toptext)).getText().toString())) {
					return cell;
				}
			}
		}
		throw new AssertionError("no cell " + text);
	}

	protected void clickCell(MainActivity main, String text) {
		cell(main, text).performClick();
	}

	/** The unread badge on the launcher cell labelled text, or null when it has none. */
	protected String badge(MainActivity main, String text) {
		TextView badge = cell(main, text).findViewById(R.id.novedades);
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
	}

	/** The launcher's cell labels in grid order, section header included. */
	protected List<String> cells(MainActivity main) {
		List<String> labels = new ArrayList<String>();
		ListView grid = main.getListView();
		for (int p = 0; p < grid.getAdapter().getCount(); p++) {
			View row = grid.getAdapter().getView(p, null, grid);
			// A row shows R.id.text only when it opens a section; the header is bracketed to tell
			// it from cell labels, so a header X is listed as [X].
			if (row.findViewById(R.id.text).getVisibility() == View.VISIBLE) {
				labels.add("[" + ((TextView) row.findViewById(R.id.text)).getText() + "]");
			}
			ViewGroup cells = row.findViewById(R.id.row);
			for (int c = 0; c < cells.getChildCount(); c++) {
				if (cells.getChildAt(c).getVisibility() == View.VISIBLE) {
					labels.add(((TextView) cells.getChildAt(c).findViewById(R.id.toptext)).getText().toString());
				}
			}
		}
		return labels;
	}

	/** The intent the activity (or, failing that, the application) started last. */
	protected Intent started(Activity from) {
		// getNextStartedActivity consumes the intent it returns. Starts made from
		// getApplicationContext, as with TermListActivity's practice button, are recorded on the
		// application instead.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertNotNull("nothing was started", intent);
		return intent;
	}

	/** Starts, as the system would, the screen that from asked for. */
	protected <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = started(from);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The class is checked before building, so a wrong screen fails with a clear message.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected View row(ListActivity activity, int position) {
		ListView list = activity.getListView();
		return list.getAdapter().getView(position, null, list);
	}

	protected void clickRow(ListActivity activity, int position) {
		ListView list = activity.getListView();
		list.performItemClick(row(activity, position), position, list.getAdapter().getItemId(position));
	}

	/** The text of each row's TextView id. */
	protected List<String> texts(ListActivity activity, int id) {
		List<String> texts = new ArrayList<String>();
		ListAdapter adapter = activity.getListView().getAdapter();
		for (int p = 0; p < adapter.getCount(); p++) {
			TextView text = row(activity, p).findViewById(id);
			// A row without that view gives null, keeping list positions aligned with adapter
			// positions.
			texts.add(text == null ? null : text.getText().toString());
		}
		return texts;
	}

	protected String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	protected AlertDialog dialog() {
		// Idling first lets a dialog posted to the main looper be shown before the latest one is
		// read.
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the dialog on screen. */
	protected void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the UI thread's messages until condition holds, for work done on other threads. */
	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is checked only after the condition, so a condition already true never
		// fails; the 20 ms sleep lets other threads progress.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Waits until the view shows the character again after a wrong stroke and takes strokes. */
	protected void waitForRedraw(DrawView view) throws Exception {
		Field disabled = DrawView.class.getDeclaredField("disableDrawing");
		disabled.setAccessible(true);
		waitFor("the character shown again", () -> !disabled.getBoolean(view));
	}

	/** Draws each stroke of the character as the caracter table gives it, or back to front. */
	protected void drawCharacter(DrawView view, String character, boolean backwards) {
		// Every stored coordinate is multiplied by the view width over 300: on a 600-pixel view
		// the point 100,50 becomes 200,100.
		float proportion = view.getWidth() / 300f;
		String trazos = new Persistent("caracter").getBy("caracter", character).get(0).get("trazos");
		// trazos splits on ';' into strokes, each stroke on a space into two x,y points, as in
		// "10,20 30,40"; backwards swaps those two ends.
		for (String stroke : trazos.split(";")) {
			String[] ends = stroke.split(" ");
			String[] from = ends[backwards ? 1 : 0].split(","), to = ends[backwards ? 0 : 1].split(",");
			float x1 = Float.parseFloat(from[0]) * proportion, y1 = Float.parseFloat(from[1]) * proportion;
			float x2 = Float.parseFloat(to[0]) * proportion, y2 = Float.parseFloat(to[1]) * proportion;
			long time = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x1, y1, 0));
			// Ten evenly spaced moves trace the stroke: step 5 of 10 from x 0 to x 100 sends x 50.
			for (int step = 1; step <= 10; step++) {
				view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * step / 10, y1 + (y2 - y1) * step / 10, 0));
			}
			view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x2, y2, 0));
		}
	}

	/** Answers the exercise's current question right and waits for its next one, or its end. */
	protected void answerRight(ChooseOptions exercise) throws Exception {
		// The right answer is the current question's value in the exercise's respuesta column.
		String answer = exercise.questions.get(exercise.current).get(exercise.respuesta);
		// Options missing from the layout are skipped, so exercises with fewer than eight choices
		// work too.
		for (int id : new int[] {R.id.option1, R.id.option2, R.id.option3, R.id.option4, R.id.option5, R.id.option6, R.id.option7, R.id.option8}) {
			View option = exercise.findViewById(id);
			if (option != null && answer.equals(((TextView) option).getText().toString())) {
				option.performClick();
				// The next question resets every option to button_base
				waitFor("the next question", () -> exercise.isFinishing() || dialog() != null
						|| shadowOf(option.getBackground()).getCreatedFromResId() == R.drawable.button_base);
				return;
			}
		}
		fail("no option " + answer);
	}

	/** Picks a wrong option of the exercise's current question. */
	protected void answerWrong(ChooseOptions exercise) {
		String answer = exercise.questions.get(exercise.current).get(exercise.respuesta);
		// Only the first two options are tried, and empty ones are skipped; fail is reached when
		// neither is a non-empty wrong answer.
		for (int id : new int[] {R.id.option1, R.id.option2}) {
			TextView option = exercise.findViewById(id);
			if (!answer.equals(option.getText().toString()) && option.getText().length() > 0) {
				option.performClick();
				return;
			}
		}
		fail("no wrong option");
	}

	/** Opens a cell of the old tools grid. */
	protected void clickTool(OldToolsActivity tools, int position) {
		tools.grid.performItemClick(tools.grid.getAdapter().getView(position, null, tools.grid), position, position);
	}

	/** The texts of the TextViews directly inside the group. */
	protected List<String> children(View group) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < ((ViewGroup) group).getChildCount(); i++) {
			if (((ViewGroup) group).getChildAt(i) instanceof TextView) {
				texts.add(((TextView) ((ViewGroup) group).getChildAt(i)).getText().toString());
			}
		}
		return texts;
	}

	protected List<String> children(Activity activity, int id) {
		return children(activity.findViewById(id));
	}

	protected void clickButton(Activity activity, int group, String label) {
		ViewGroup buttons = activity.findViewById(group);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			// Each child is cast to TextView, so the group must hold only text buttons.
			if (label.equals(((TextView) buttons.getChildAt(i)).getText().toString())) {
				buttons.getChildAt(i).performClick();
				return;
			}
		}
		fail("no button " + label);
	}
}
