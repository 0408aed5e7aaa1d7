/*
 * Sends a suggestion (title and description) to a web service and hands the server's reply back to
 * the calling screen. Tapping submit shows a blocking progress dialog and starts a worker thread
 * that builds a signed form POST. The reply lands in responseBody. closeDialog then runs on the UI
 * thread and either keeps the form with an error toast or finishes with a result intent. The
 * worker's handler dismisses the dialog after that.
 */
package com.velrotro.japanesephrasebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obnolix.helpers.Fecha;
import com.obnolix.learnexperiment.model.ConfigData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AddSuggestionActivity extends Activity {
    /**
     * Hashed together with the timestamp into md5_key; only the hash, never this value, goes into
     * the request.
     */
    private String secretKey = "SECRET_KEY_PLACEHOLDER";
    /**
     * Written by the worker thread only on an HTTP 200 reply and read by closeDialog on the UI
     * thread. Null means no send has succeeded yet.
     */
    private String responseBody;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_suggestion);

        ((Button)findViewById(R.id.submit)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // The dialog is indeterminate and cannot be cancelled, so it stays up until the
                // worker's handler dismisses it.
                dialog = ProgressDialog.show(AddSuggestionActivity.this, "",
                            getResources().getText(R.string.updating_content), true, false);
                Actualiza actualiza = new Actualiza(AddSuggestionActivity.this);
                actualiza.start();
            }
        });
    }

    public void sendSuggestion() {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://suggestions.example/developer2/phrasebook/app_movil/sugerencias/add/");

        // Obtengo el tipo de usuario (pago o gratuito)
        int gratis = 0;
        try {
            // Reads the integer "gratis" from the application's manifest meta-data. If the package
            // is not found, gratis stays 0, which selects type "2" below.
            gratis = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("gratis");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Obtengo la userKey
        String userKey = ConfigData.getUserKey(this);

        // Tipo de sugerencia
        String type = null;
        if(gratis==1){
            type = "1";
        } else {
            type = "2";
        }

        // Transformamos la fecha a formato md5
        String fkey = Fecha.format("yyyyMMddhhmmss");
        String md5_key = "";
        try {
            // The timestamp is split at index 6 and the two halves are swapped around the key. For
            // a 14-character value aaaaaabbbbbbbb the hashed string is bbbbbbbb + secretKey +
            // aaaaaa. The plain timestamp is also sent, as fkey.
            md5_key = md5(fkey.substring(6)+secretKey+fkey.substring(0, 6));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Titulo y descripcion de la sugerencia
        String title = ((EditText)findViewById(R.id.title)).getText().toString();
        String description = ((EditText)findViewById(R.id.description)).getText().toString();

        // Creamos el $_POST de datos
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("idioma", getResources().getString(R.string.language)));
        nameValuePairs.add(new BasicNameValuePair("md5_key", md5_key));
        nameValuePairs.add(new BasicNameValuePair("fkey", fkey));
        nameValuePairs.add(new BasicNameValuePair("userKey", userKey));
        nameValuePairs.add(new BasicNameValuePair("type", type));
        nameValuePairs.add(new BasicNameValuePair("title", title));
        nameValuePairs.add(new BasicNameValuePair("description", description));

        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            //Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            // Any other status, and every exception below, leave responseBody untouched;
            // closeDialog treats a null value as failure.
            if (response.getStatusLine().getStatusCode() == 200)
                responseBody = EntityUtils.toString(response.getEntity());

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // closeDialog touches views and the activity result, so it is posted to the UI thread.
        // This post is queued before the handler message that Actualiza.run sends afterwards, so
        // it runs first.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeDialog();
            }
        });
    }

    public void closeDialog(){
        // Nothing was saved: the form stays so that it can be sent again
        if (responseBody == null) {
            Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
            return;
        }
        Intent returnIntent = new Intent();
        // The raw reply body becomes the "id" extra. Title and description are read again from the
        // form fields.
        returnIntent.putExtra("id",responseBody);
        returnIntent.putExtra("title",((EditText)findViewById(R.id.title)).getText().toString());
        returnIntent.putExtra("description", ((EditText) findViewById(R.id.description)).getText().toString());
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Returns the MD5 of the input's bytes in the platform default charset as 32 lowercase hex
     * digits, or null for null input.
     */
    public static String md5(String input) throws NoSuchAlgorithmException {
        String md5 = null;

        if(null == input) return null;

        //Create MessageDigest object for MD5
        MessageDigest digest = MessageDigest.getInstance("MD5");

        //Update input string in message digest
        digest.update(input.getBytes());

        //Converts message digest value in base 16 (hex)
        md5 = new BigInteger(1, digest.digest()).toString(16);

        while(md5.length() < 32) md5 = "0"+md5;

        // BigInteger.toString(16) drops leading zeros. A digest whose first byte is 0x0a gives 31
        // digits, so the loop above prepends one "0".
        return md5;
    }

    private class Actualiza extends Thread {

        /**
         * Created while Actualiza is constructed in the click listener on the UI thread, so it is
         * bound to the main looper and can dismiss the dialog.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                dialog.dismiss();
            }
        };
        private AddSuggestionActivity vista;

        public Actualiza(AddSuggestionActivity vista) {
            this.vista = vista;
        }

        @Override
        public void run() {
            // The network call runs on this worker thread; the empty message only signals that it
            // has finished.
            vista.sendSuggestion();
            handler.sendEmptyMessage(0);
        }
    }
}
