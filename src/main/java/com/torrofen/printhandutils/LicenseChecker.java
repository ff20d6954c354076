/*
 * Posts a form-encoded request with the device's Android id to the licence endpoint and parses the
 * one-line answer into a code and a status. Every kind of failure turns into null, from an
 * unreachable server to a code that is not a number.
 */
package com.torrofen.printhandutils;

import android.content.Context;
import android.provider.Settings;
import android.util.Pair;


import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Asks the licence server (Kernel.licensingServer) about a printing-SDK licence or subscription id for
 * this device. The server answers "code|status"; code 100 is a valid licence. Null when the server
 * gives no answer.
 */
public class LicenseChecker {
    private final Context context;

    public LicenseChecker(Context context) {
        this.context = context;
    }

    public Pair<Integer, String> checkLicense(String id) {
        return ask("license", id);
    }

    public Pair<Integer, String> checkSubscription(String id) {
        return ask("subscription", id);
    }

    private Pair<Integer, String> ask(String kind, String id) {
        try {
            // String.valueOf turns a null id or device id into the text "null" rather than
            // failing.
            String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Both values are URL-encoded, so an & or = inside them cannot split the form.
            byte[] body = ("type=" + kind + "&id=" + URLEncoder.encode(String.valueOf(id), "UTF-8")
                    + "&devId=" + URLEncoder.encode(String.valueOf(device), "UTF-8")).getBytes(StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection) new URL(com.torrofen.printhand.Kernel.licensingServer() + "/license").openConnection();
            // Connecting and reading each get 15 seconds, so a silent server ends in null instead
            // of blocking indefinitely.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Setting doOutput makes HttpURLConnection send the request as a POST.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Any status other than 200 counts as no answer.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            }
            // The answer is split at the first "|" only, so the status may itself contain "|". For
            // example, "100|ok" gives (100, "ok"), and "100" on its own gives (100, "").
            String[] parts = answer.toString("UTF-8").trim().split("\\|", 2);
            return new Pair<Integer, String>(Integer.valueOf(parts[0].trim()), parts.length > 1 ? parts[1] : "");
        } catch (Exception e) {
            return null;
        }
    }
}
