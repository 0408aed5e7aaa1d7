/*
 * Shows one enlace row and its comments, first from the database and again after a background
 * thread has fetched them from the getcomentarios_url resource. Each fetched comment is saved as
 * an enlace row pointing at the item. showList rebuilds the adapter from the database each time,
 * so the screen only ever shows stored rows. The item id comes from the item extra, which must be
 * present.
 */
package com.velrotro.japanesephrasebook;

import android.app.ListActivity;
import android.os.Bundle;

import com.obnolix.learnexperiment.model.Persistent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One news item or forum topic ("item", its enlace id) followed by its comments: the enlace rows
 * whose enlace column is the item. A background thread fetches the comments from the server.
 */
public class NoticiaActivity extends ListActivity {
	private int item;
	private NoticiaComentariosListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_noticias);
		item = getIntent().getExtras().getInt("item");

		adapter = new NoticiaComentariosListAdapter(this, R.layout.news_comment_list_item, new ArrayList<Persistent>());
		setListAdapter(adapter);
		showList();

		new Thread() {
			public void run() {
				loadList();
			}
		}.start();
	}

	/**
	 * Stores the comments the server gives for the item. On a network failure or a non-200
	 * status nothing is stored and the stored comments stay on screen.
	 */
	public void loadList() {
		String respuesta = "";
		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(getResources().getString(R.string.getcomentarios_url) + "?enlace=" + item);
		try {
			HttpResponse response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == 200) {
				respuesta = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A JSON error stops the loop where it is, so comments saved before a malformed one stay
		// stored and showList still runs.
		try {
			JSONArray json = new JSONArray(respuesta);
			for (int i = 0; i < json.length(); i++) {
				JSONObject comentario = json.getJSONObject(i);
				// The enlace column set to the item is what showList's getWhere selects; the id is
				// the server's own.
				Persistent noticia = new Persistent("enlace");
				noticia.setInt("id", comentario.getInt("id"));
				noticia.setInt("enlace", item);
				noticia.setInt("recomendaciones", comentario.getInt("recomendaciones"));
				noticia.set("descripcion", comentario.getString("descripcion"));
				// The language comes from the app's string resource, not from the server.
				noticia.set("idioma", getResources().getString(R.string.language));
				noticia.setInt("usuario", comentario.getInt("usuario"));
				noticia.set("imagen_usuario", comentario.getString("imagen_usuario"));
				noticia.set("nombre_usuario", comentario.getString("nombre_usuario"));
				noticia.set("fecha_modificacion", comentario.getString("fecha_modificacion"));
				noticia.set("fecha", comentario.getString("fecha"));
				noticia.save();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after a failure too, redrawing whatever is stored.
		runOnUiThread(new Runnable() {
			public void run() {
				showList();
			}
		});
	}

	public void showList() {
		List<Persistent> nodos = new ArrayList<Persistent>();
		// The item itself is row 0, loaded by id; its comments follow in fecha order.
		nodos.add(new Persistent(this, "enlace", item));
		nodos.addAll(new Persistent("enlace").getWhere("enlace=" + item, "fecha"));
		// Clearing first keeps rows from doubling when loadList calls showList the second time.
		adapter.clear();
		adapter.addAll(nodos);
		adapter.notifyDataSetChanged();
	}
}
