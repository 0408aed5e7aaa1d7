/*
 * Builds the launcher grid from the database's apartado rows plus a fixed set of tool cells, and
 * redraws it after a background content update. onCreate opens the database before showGrid
 * queries it, then starts Actualiza. That thread downloads and parses the update and, when this
 * succeeds, runs showGrid again on the UI thread. The adapter is created empty and filled by
 * showGrid through addSeccion and setItems.
 */
package com.velrotro.japanesephrasebook;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.obnolix.learnexperiment.model.Persistent;
import com.obnolix.learnexperiment.parser.ContentParser;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * Launcher: the phrasebook's sections, then the tool cells, in a grid. At start it fetches the
 * server's content update on a background thread.
 */
public class MainActivity extends DefaultList {
	private GridListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Persistent.initDatabase(this);

		adapter = new GridListAdapter(this, getListView(), R.layout.grid_item, new ArrayList<Persistent>());
		showGrid();
		setListAdapter(adapter);

		new Actualiza().start();
	}

	// The news and forum badges change once their screens have been read
	@Override
	public void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
	}

	/**
	 * First section: the children of the root apartado (padre 0) in orden order. Second section:
	 * the tools, each with a string id as titulo and a drawable id as icono.
	 */
	public void showGrid() {
		// The root row is read with padre=0 and ordered by orden; its id then selects the rows of
		// the first section.
		Persistent raiz = Persistent.getRow("apartado", "padre=0", "orden");
		List<Persistent> items = Persistent.getRows("apartado", "padre=" + raiz.get("id"), "orden", null);
		// The count is taken before any tool is appended, so it equals the index where the tool
		// cells begin: with 8 apartado rows, the first tool lands at index 8.
		adapter.addSeccion(items.size(), R.string.tools);

		addTool(items, R.string.custom_lists, R.drawable.lists_icon);
		addTool(items, R.string.search, R.drawable.search_icon);
		addTool(items, R.string.menu_news, R.drawable.news_icon);
		addTool(items, R.string.forum, R.drawable.forum_icon);
		addTool(items, R.string.developer_blog, R.drawable.velrotro_icon);
		addTool(items, R.string.title_activity_theory, R.drawable.theory_icon);
		addTool(items, R.string.learning_assistant2, R.drawable.asistente2_icon);
		addTool(items, R.string.config, R.drawable.config_icon);
		addTool(items, R.string.menu_old_tools, R.drawable.old_tools_icon);
		addTool(items, R.string.vocabulary_anime, R.drawable.anime_icon);
		addTool(items, R.string.send_us_feedback, R.drawable.feedback_icon);
		addTool(items, R.string.rate_app, R.drawable.rate_icon);
		int gratis = 0;
		try {
			// Bundle.getInt gives 0 when the gratis key is absent, so only a manifest value of 1
			// adds the upgrade cell.
			gratis = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("gratis");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (gratis == 1) {
			addTool(items, R.string.upgrade_to_full, R.drawable.full_icon);
		}

		adapter.setItems(items);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Tool cells are unsaved Persistent objects with an empty table name, carrying only the two
	 * resource ids.
	 */
	private void addTool(List<Persistent> items, int titulo, int icono) {
		Persistent tool = new Persistent("");
		tool.setInt("titulo", titulo);
		tool.setInt("icono", icono);
		items.add(tool);
	}

	/**
	 * Sends the date of the last update applied. ContentParser stops the parse with "Database
	 * already updated" when the server has nothing newer; that and a server that can't be reached
	 * leave the data as it is.
	 */
	public void actualizaContenidos() {
		try {
			// The third argument is the where clause, as in the tests' getValue calls; "1" matches
			// every row of actualizacion.
			String fecha = Persistent.getValue("fecha", "actualizacion", "1");
			InputStream in = new URL(getResources().getString(R.string.update_url) + "?fecha=" + URLEncoder.encode(fecha, "UTF-8")).openStream();
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				// Any exception from the parse, ContentParser's stop included, jumps to the catch
				// and skips the showGrid call below.
				factory.newSAXParser().parse(in, new ContentParser());
			} finally {
				in.close();
			}
			// showGrid changes the adapter behind the views, so it is sent to the UI thread
			// instead of running on this one.
			runOnUiThread(new Runnable() {
				public void run() {
					showGrid();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Its class name starts with the app's package, which is how the tests' settle finds this
	 * thread and joins it.
	 */
	private class Actualiza extends Thread {
		@Override
		public void run() {
			actualizaContenidos();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.config) {
			startActivity(new Intent(this, ConfigActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
