/*
 * Exercises the networked features against PhrasebookServer: the content update at start, the news
 * list and its badge, sign-in, votes, forum topics and comments, and image download. The server is
 * started before each test. After any action that talks to it, settle is called before the stored
 * results are read through Persistent and ConfigData. failWith and stop change how the server
 * answers, to show that stored rows stay and that errors reach the user. signIn drives
 * LoginActivity and checks that its result matches the stored user key.
 */
package com.velrotro.japanesephrasebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.obnolix.learnexperiment.model.ConfigData;
import com.obnolix.learnexperiment.model.Persistent;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.PhrasebookServer;

/**
 * The jobs that talk to the app's server, against the stand-in from stubs/server.
 */
public class OnlineTest extends AppTest {

	@Before
	public void startServer() throws Exception {
		// Each test starts with the server running again, since some tests change its answers or
		// stop it.
		server();
	}

	private void signIn(String email, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
		settle();
		// The login screen closes exactly when a user key was stored. Otherwise it must show the
		// refusal message.
		assertEquals(ConfigData.get("user_key") != null, login.isFinishing());
		if (!login.isFinishing()) {
			assertEquals(string(R.string.login_refused), text(login, R.id.message));
		}
	}

	@Test
	public void contentUpdateLandsAtStartOnce() throws Exception {
		MainActivity main = launcher();
		settle();
		// The update at start records its date and updates theory, term, and phrase-of-the-day
		// rows.
		assertEquals("2026-12-10 09:00:00", Persistent.getValue("fecha", "actualizacion", "1"));
		assertEquals("Word order", Persistent.getValue("titulo_en", "apartado_teoria", "id=6"));
		assertEquals("Also means atmosphere.", Persistent.getValue("nota", "termino", "id=10"));
		assertEquals("kuuki", Persistent.getValue("romaji", "termino", "id=10"));
		assertEquals("1", Persistent.getValue("termino", "frase_del_dia", "id=1"));

		Persistent.execute("update termino set nota='mine' where id=10");
		// With the stored update date unchanged, running the update again leaves the local edit in
		// place.
		main.actualizaContenidos();
		assertEquals("mine", Persistent.getValue("nota", "termino", "id=10"));
		assertEquals("2026-12-10 09:00:00", Persistent.getValue("fecha", "actualizacion", "1"));

		// A stored row without an updated date takes the server's row
		Persistent.execute("update actualizacion set fecha='2026-12-01 00:00:00'");
		Persistent.execute("update termino set updated=null where id=10");
		main.actualizaContenidos();
		assertEquals("Also means atmosphere.", Persistent.getValue("nota", "termino", "id=10"));
	}

	@Test
	public void newsAreFetchedReadAndOpened() throws Exception {
		MainActivity main = launcher();
		// One unread news item is shown as a badge of "1". After the news list is opened, onResume
		// clears it.
		assertEquals("1", badge(main, "News"));
		clickCell(main, "News");
		NoticiasActivity news = next(main, NoticiasActivity.class);
		settle();
		assertEquals(Arrays.asList("Katakana lessons are out", "Welcome to the phrasebook"), texts(news, R.id.title));
		main.onResume();
		assertNull(badge(main, "News"));

		row(news, 0).findViewById(R.id.link_area).performClick();
		assertEquals("http://phrasebook.example/news/katakana", started(news).getDataString());
		// The comments button starts the item screen with the item's id.
		row(news, 1).findViewById(R.id.comentarios).performClick();
		assertEquals(1, started(news).getIntExtra("item", 0));
		Persistent.execute("update enlace set descripcion='Hi' where id=1");
		row(news, 1).findViewById(R.id.comentarios).performClick();
		// With a description set, the same click opens the item screen: an empty first row, then
		// the comment.
		assertEquals(Arrays.asList("", "Thank you, the lessons are great!"), texts(next(news, NoticiaActivity.class), R.id.descripcion));
		row(news, 1).findViewById(R.id.recomendar).performClick();
		// Recommending while signed out goes to the login screen.
		assertEquals(LoginActivity.class.getName(), started(news).getComponent().getClassName());
	}

	@Test
	public void signedInUserVotesAndTakesTheVoteBack() throws Exception {
		launcher();
		signIn("aiko@mail.example", "secret");
		assertEquals("aiko@mail.example", ConfigData.get("user_email"));
		NoticiasActivity news = Robolectric.buildActivity(NoticiasActivity.class).setup().get();
		settle();
		row(news, 0).findViewById(R.id.recomendar).performClick();
		settle();
		// A vote marks the link as voted and raises recommendations to 3. A second click takes it
		// back to 0 and 2.
		assertEquals(Arrays.asList("1", "3"), Arrays.asList(Persistent.getValue("votada", "enlace", "id=3"), Persistent.getValue("recomendaciones", "enlace", "id=3")));
		row(news, 0).findViewById(R.id.recomendar).performClick();
		settle();
		assertEquals(Arrays.asList("0", "2"), Arrays.asList(Persistent.getValue("votada", "enlace", "id=3"), Persistent.getValue("recomendaciones", "enlace", "id=3")));
	}

	@Test
	public void signInIsRefusedWithoutAPassword() throws Exception {
		launcher();
		signIn("aiko@mail.example", "");
		assertNull(ConfigData.get("user_key"));
	}

	@Test
	public void storedRowsStayWhenTheServerFailsOrIsDown() throws Exception {
		launcher();
		// Under server errors, and later with the server stopped, each screen still lists its
		// stored row.
		PhrasebookServer.failWith(500);
		NoticiasActivity news = Robolectric.buildActivity(NoticiasActivity.class).setup().get();
		settle();
		assertEquals(Arrays.asList("Welcome to the phrasebook"), texts(news, R.id.title));
		PhrasebookServer.stop();
		Forum2Activity forum = Robolectric.buildActivity(Forum2Activity.class).setup().get();
		settle();
		assertEquals(Arrays.asList("How do you remember the katakana?"), texts(forum, R.id.descripcion));
	}

	@Test
	public void forumTopicIsCreatedOnceEveryHalfHour() throws Exception {
		MainActivity main = launcher();
		clickCell(main, "Forum");
		Forum2Activity forum = next(main, Forum2Activity.class);
		settle();
		assertEquals(Arrays.asList("Is there a list of the most common kanji?", "How do you remember the katakana?"), texts(forum, R.id.descripcion));
		shadowOf(forum).clickMenuItem(R.id.action_add_suggestion);
		// Adding a topic while signed out goes to the login screen.
		assertEquals(LoginActivity.class.getName(), started(forum).getComponent().getClassName());

		signIn("ken@mail.example", "secret");
		PhrasebookServer.failWith(500);
		shadowOf(forum).clickMenuItem(R.id.action_add_suggestion);
		((EditText) shadowOf(dialog()).getView()).setText("Where do I practise katakana?");
		press(AlertDialog.BUTTON_POSITIVE);
		settle();
		// A failed post shows the connection error toast. After failWith(0) the same post succeeds
		// and the topic is listed first, with its author.
		assertEquals(string(R.string.connection_error), ShadowToast.getTextOfLatestToast());
		PhrasebookServer.failWith(0);
		shadowOf(forum).clickMenuItem(R.id.action_add_suggestion);
		((EditText) shadowOf(dialog()).getView()).setText("Where do I practise katakana?");
		press(AlertDialog.BUTTON_POSITIVE);
		settle();
		assertEquals("Where do I practise katakana?", texts(forum, R.id.descripcion).get(0));
		assertEquals("Ken", texts(forum, R.id.author).get(0));

		shadowOf(forum).clickMenuItem(R.id.action_add_suggestion);
		assertEquals("You can create another topic in 30 minutes", shadowOf(dialog()).getMessage().toString());
		// ultimaNoticia holds the time of the last topic in milliseconds. Ten minutes ago leaves
		// 20 of the 30 minutes, and 31 minutes ago reopens the create dialog.
		ConfigData.set("ultimaNoticia", "" + (new Date().getTime() - 10 * 60000));
		shadowOf(forum).clickMenuItem(R.id.action_add_suggestion);
		assertEquals("You can create another topic in 20 minutes", shadowOf(dialog()).getMessage().toString());
		ConfigData.set("ultimaNoticia", "" + (new Date().getTime() - 31 * 60000));
		shadowOf(forum).clickMenuItem(R.id.action_add_suggestion);
		assertEquals(string(R.string.create_topic), shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void commentsOfAnItemAreFetchedAndVoted() throws Exception {
		launcher();
		signIn("team@mail.example", "secret");
		Forum2Activity forum = Robolectric.buildActivity(Forum2Activity.class).setup().get();
		settle();
		// The second forum row opens its topic. The topic is listed first, followed by its
		// comment.
		row(forum, 1).findViewById(R.id.descripcion).performClick();
		NoticiaActivity topic = next(forum, NoticiaActivity.class);
		settle();
		assertEquals(Arrays.asList("How do you remember the katakana?", "I write each one ten times."), texts(topic, R.id.descripcion));
		assertEquals(Arrays.asList("Aiko", "Ken"), texts(topic, R.id.author));
		row(topic, 1).findViewById(R.id.num_recomendaciones).performClick();
		settle();
		// Voting for the comment row records one recommendation on link 6.
		assertEquals("1", Persistent.getValue("recomendaciones", "enlace", "id=6"));
	}

	@Test
	public void imagesShowThePlaceholderThenTheDownload() throws Exception {
		launcher();
		PhrasebookServer.failWith(503);
		NoticiasActivity news = Robolectric.buildActivity(NoticiasActivity.class).setup().get();
		settle();
		// While the server answers 503, the image keeps the loading placeholder.
		assertEquals(R.drawable.loading_big, shadowOf(newsImage(news).getDrawable()).getCreatedFromResId());
		PhrasebookServer.failWith(0);
		// showList runs again after the server recovers, and the wait ends once a bitmap that is
		// not the placeholder is set.
		news.showList();
		waitFor("the news image", () -> newsImage(news).getDrawable() instanceof BitmapDrawable
				&& shadowOf(newsImage(news).getDrawable()).getCreatedFromResId() != R.drawable.loading_big);
		assertNotNull(((BitmapDrawable) newsImage(news).getDrawable()).getBitmap());
	}

	/**
	 * The image of the first visible row of the news list.
	 */
	private ImageView newsImage(NoticiasActivity news) {
		return news.getListView().getChildAt(0).findViewById(R.id.image);
	}
}
