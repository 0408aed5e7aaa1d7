/*
 * Posts the typed e-mail and password as a form to the login_url resource on a new thread, behind
 * a progress dialog. It then returns to the UI thread to close the dialog and either finish or
 * show the refusal message. Both fields are read on the UI thread before the thread starts. The
 * server's key and the e-mail are saved through ConfigData only when the whole exchange succeeds.
 */
package com.velrotro.japanesephrasebook;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obnolix.learnexperiment.model.ConfigData;
import com.obnolix.learnexperiment.model.Persistent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Signs in with e-mail and password. The key the server gives is stored as user_key, with the
 * e-mail as user_email; votes and new topics send both.
 */
public class LoginActivity extends DefaultActivity {
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		Persistent.initDatabase(this);

		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Not cancelable, so no second request can be sent while one runs; login's
				// UI-thread step dismisses it.
				dialog = ProgressDialog.show(LoginActivity.this, "", getResources().getText(R.string.updating_content), true, false);
				final String email = ((EditText) findViewById(R.id.email)).getText().toString();
				final String password = ((EditText) findViewById(R.id.password)).getText().toString();
				new Thread() {
					public void run() {
						login(email, password);
					}
				}.start();
			}
		});
	}

	/**
	 * Runs off the UI thread. Any answer without a key, or no answer, counts as refused.
	 */
	public void login(String email, String password) {
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(getResources().getString(R.string.login_url));
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("email", email));
		pairs.add(new BasicNameValuePair("password", password));
		boolean aceptado = false;
		try {
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			HttpResponse response = client.execute(post);
			// A missing key makes getString throw and skips both saves, so an error body or a
			// non-JSON answer ends in the refusal message, whatever the HTTP status.
			JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
			ConfigData.set("user_key", json.getString("key"));
			ConfigData.set("user_email", email);
			aceptado = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Copied into a final local because the Runnable below can only capture final variables.
		final boolean logged = aceptado;
		runOnUiThread(new Runnable() {
			public void run() {
				dialog.dismiss();
				if (logged) {
					finish();
				} else {
					((TextView) findViewById(R.id.message)).setText(R.string.login_refused);
				}
			}
		});
	}
}
