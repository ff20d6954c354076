package com.evernote.client.android;

import android.app.Activity;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Evernote Android SDK's sign-in screen (see EvernoteSession): a plain sign-in
 * that asks the service's /oauth for a token (oauth_token=..&edam_noteStoreUrl=..), keeps it and
 * finishes with RESULT_OK, or RESULT_CANCELED when the service does not answer.
 */
public class EvernoteOAuthActivity extends Activity {
    public static final String EXTRA_CONSUMER_KEY = "CONSUMER_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String key = getIntent().getStringExtra(EXTRA_CONSUMER_KEY);
        new Thread(() -> {
            int result = RESULT_CANCELED;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(EvernoteSession.serviceAddress(this) + "/oauth").openConnection();
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(("oauth_consumer_key=" + URLEncoder.encode(String.valueOf(key), "UTF-8")).getBytes(StandardCharsets.UTF_8));
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    in.transferTo(body);
                }
                String token = null;
                String noteStoreUrl = null;
                for (String pair : body.toString("UTF-8").split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv[0].equals("oauth_token")) token = java.net.URLDecoder.decode(kv[1], "UTF-8");
                    if (kv[0].equals("edam_noteStoreUrl")) noteStoreUrl = java.net.URLDecoder.decode(kv[1], "UTF-8");
                }
                if (token != null && noteStoreUrl != null) {
                    EvernoteSession.persist(this, token, noteStoreUrl);
                    result = RESULT_OK;
                }
            } catch (Exception e) {
                // no answer: the sign-in is cancelled
            }
            int code = result;
            runOnUiThread(() -> {
                setResult(code);
                finish();
            });
        }).start();
    }
}
