/*
 * Works on the signed-in user's mailbox ("me"). setCredentials and initialize set signedIn from
 * the stored refresh token, reauthorize stores a new access token, and every request uses a fresh
 * client that reads the stored access token. Reading goes from labels, to thread ids under the
 * label filter, to thread summaries, to a thread's full messages. Bodies and attachment references
 * come from walking each message's MIME part tree. Attachments download into the cache. Network
 * failures surface as GmailException, and 401 responses as GmailAuthException.
 */
package com.torrofen.printhand.gmail;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.torrofen.printhand.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import helpers.GoogleAuthHelper;

/**
 * The Gmail account of the Gmail screens, through the Gmail API client: labels, the newest
 * threads of the chosen labels, the messages of a thread and their attachments. The tokens are
 * kept in the settings; the API's address is a resource (see GoogleAuthHelper.address).
 */
public class Gmail {

    /**
     * Wraps the IOException behind a failed API call or token refresh.
     */
    public static class GmailException extends Exception {
        public GmailException(Throwable cause) {
            super(cause);
        }
    }

    /** The account refused the access token. */
    public static class GmailAuthException extends GmailException {
        public GmailAuthException(Throwable cause) {
            super(cause);
        }
    }

    public interface ProgressListener {
        void onProgress(int percent);
    }

    /** A thread as a list shows it: the first message's subject and sender, the last one's date. */
    public static class ThreadInfo {
        /**
         * threadId and labelIds always hold the request's values, while title and from are null
         * when the first message lacks that header.
         */
        public String threadId;
        public String title;
        public String from;
        public Date date;
        public String[] labelIds;
        public boolean unread;
        public boolean starred;
    }

    public static class Attachment {
        public String name;
        public String mimeType;
        /**
         * Package-private ids set by addAttachments; downloadAttachment and getAttachmentPath need
         * them.
         */
        String messageId;
        String attachmentId;
    }

    public static class Message2 {
        public String id;
        public String from;
        public String[] to;
        public String[] cc;
        public String[] bcc;
        public Date date;
        public String snippet;
        /** HTML. */
        public String body;
        public boolean starred;
        public boolean unread;
        /**
         * Holds Attachment objects, in the order the part tree is walked.
         */
        public List attachments = new ArrayList();
    }

    /**
     * Volatile because it is written by setCredentials and initialize and may be read on other
     * threads.
     */
    public volatile boolean signedIn;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * An empty array means all mail. setLabelFilter stores the caller's array itself, and the
     * whole reference is swapped at once.
     */
    private volatile String[] labelFilter = new String[0];

    public Gmail(Context context) {
        this.context = context.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public boolean isAuthorized() {
        // Only the refresh token counts; a stored access token may have expired.
        return prefs.getString("gmail_refresh_token", null) != null;
    }

    /** Null tokens sign out. */
    public void setCredentials(String refreshToken, String accessToken) {
        // In SharedPreferences, putString with null removes the key. Null refresh token therefore
        // makes isAuthorized false.
        prefs.edit().putString("gmail_refresh_token", refreshToken).putString("gmail_access_token", accessToken).apply();
        signedIn = refreshToken != null;
    }

    public void initialize(Activity activity) {
        // Reads the stored state only; no network call.
        signedIn = isAuthorized();
    }

    /** A new access token for the stored refresh token. */
    public void reauthorize(Activity activity) throws GmailException {
        try {
            // GoogleJsonResponseException is an IOException, so it is caught first. A refused
            // refresh then becomes an auth failure, and network errors become general ones.
            String accessToken = GoogleAuthHelper.refreshAccessToken(context, prefs.getString("gmail_refresh_token", ""));
            prefs.edit().putString("gmail_access_token", accessToken).apply();
        } catch (GoogleJsonResponseException e) {
            throw new GmailAuthException(e);
        } catch (IOException e) {
            throw new GmailException(e);
        }
    }

    public void authenticate(Activity activity) {
        // Failure is only logged; signedIn and the stored tokens stay as they were.
        try {
            reauthorize(activity);
        } catch (GmailException e) {
            app.diagnostics.AppLog.e(e);
        }
    }

    public void setLabelFilter(String[] labelIds) {
        labelFilter = labelIds;
    }

    private com.google.api.services.gmail.Gmail.Users api() {
        // The initializer runs for each request and reads the access token then, so a token stored
        // by reauthorize applies to every later call. The root address comes from the
        // gmail_api_url resource.
        return new com.google.api.services.gmail.Gmail.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                request -> request.getHeaders().setAuthorization("Bearer " + prefs.getString("gmail_access_token", "")))
                .setRootUrl(GoogleAuthHelper.address(context, R.string.gmail_api_url))
                .setApplicationName(context.getPackageName())
                .build()
                .users();
    }

    private static GmailException failure(IOException e) {
        // Only HTTP 401 marks an auth failure, which a caller can meet with reauthorize and a
        // retry. Every other status and network error is a plain GmailException.
        if (e instanceof GoogleJsonResponseException && ((GoogleJsonResponseException) e).getStatusCode() == 401) {
            return new GmailAuthException(e);
        }
        return new GmailException(e);
    }

    /** Label id to name. */
    public Map getLabels() throws GmailException {
        // The LinkedHashMap keeps the API's order. An account whose list comes back null yields an
        // empty map.
        Map labels = new LinkedHashMap();
        try {
            List<Label> list = api().labels().list("me").execute().getLabels();
            if (list != null) {
                for (Label label : list) {
                    labels.put(label.getId(), label.getName());
                }
            }
        } catch (IOException e) {
            throw failure(e);
        }
        return labels;
    }

    /** The ids of the newest threads of the label filter (of all mail when it is empty). */
    public String[] listThreadIds(int count) throws GmailException {
        try {
            com.google.api.services.gmail.Gmail.Users.Threads.List request = api().threads().list("me").setMaxResults((long) count);
            if (labelFilter.length > 0) {
                request.setLabelIds(Arrays.asList(labelFilter));
            }
            // No matching threads gives a null list and so an empty array.
            List<com.google.api.services.gmail.model.Thread> threads = request.execute().getThreads();
            List<String> ids = new ArrayList<String>();
            if (threads != null) {
                for (com.google.api.services.gmail.model.Thread thread : threads) {
                    ids.add(thread.getId());
                }
            }
            return ids.toArray(new String[0]);
        } catch (IOException e) {
            throw failure(e);
        }
    }

    public ThreadInfo[] getThreads(String[] threadIds) throws GmailException {
        ThreadInfo[] threads = new ThreadInfo[threadIds.length];
        try {
            for (int i = 0; i < threadIds.length; i++) {
                // One request per thread, in metadata form with only the Subject and From headers,
                // which is far lighter than full messages.
                List<Message> messages = api().threads().get("me", threadIds[i]).setFormat("metadata")
                        .setMetadataHeaders(Arrays.asList("Subject", "From")).execute().getMessages();
                ThreadInfo info = new ThreadInfo();
                info.threadId = threadIds[i];
                Set<String> labelIds = new LinkedHashSet<String>();
                // Labels are the union over all messages, so a thread is unread or starred if any
                // of its messages is. The date is overwritten on each pass: for three messages it
                // ends as the third one's internal date.
                for (Message message : messages) {
                    if (message.getLabelIds() != null) {
                        labelIds.addAll(message.getLabelIds());
                    }
                    info.date = new Date(message.getInternalDate());
                }
                info.title = header(messages.get(0).getPayload(), "Subject");
                info.from = header(messages.get(0).getPayload(), "From");
                info.labelIds = labelIds.toArray(new String[0]);
                info.unread = labelIds.contains("UNREAD");
                info.starred = labelIds.contains("STARRED");
                threads[i] = info;
            }
        } catch (IOException e) {
            throw failure(e);
        }
        return threads;
    }

    public Message2[] getMessages(String threadId) throws GmailException {
        try {
            // The full form returns each message's part tree, with text inline and attachments
            // referenced by id.
            List<Message> messages = api().threads().get("me", threadId).setFormat("full").execute().getMessages();
            Message2[] result = new Message2[messages.size()];
            for (int i = 0; i < result.length; i++) {
                Message message = messages.get(i);
                Message2 m = new Message2();
                MessagePart payload = message.getPayload();
                m.id = message.getId();
                m.from = header(payload, "From");
                // A missing To, Cc or Bcc header gives an empty array, not null.
                m.to = addresses(header(payload, "To"));
                m.cc = addresses(header(payload, "Cc"));
                m.bcc = addresses(header(payload, "Bcc"));
                m.date = new Date(message.getInternalDate());
                m.snippet = message.getSnippet();
                List<String> labelIds = message.getLabelIds() != null ? message.getLabelIds() : new ArrayList<String>();
                m.unread = labelIds.contains("UNREAD");
                m.starred = labelIds.contains("STARRED");
                String html = part(payload, "text/html");
                String text = part(payload, "text/plain");
                // The body is always HTML. Plain text is escaped and its newlines become breaks,
                // so "a<b\nc" turns into "a&lt;b<br>c". With neither part, the body is empty.
                m.body = html != null ? html : text != null ? TextUtils.htmlEncode(text).replace("\n", "<br>") : "";
                // Runs after m.id is set, because every Attachment copies it as its message id.
                addAttachments(m, payload);
                result[i] = m;
            }
            return result;
        } catch (IOException e) {
            throw failure(e);
        }
    }

    /** The whole message as sent (RFC 822). */
    public byte[] getRawMessage(String messageId) throws GmailException {
        try {
            // The raw form returns the whole message base64url-encoded; decodeRaw turns it back
            // into bytes.
            return api().messages().get("me", messageId).setFormat("raw").execute().decodeRaw();
        } catch (IOException e) {
            throw failure(e);
        }
    }

    public void downloadAttachment(Attachment attachment, ProgressListener listener) throws GmailException {
        // Only 0 and 100 are ever reported, and a failure skips the 100.
        listener.onProgress(0);
        try {
            byte[] data = api().messages().attachments().get("me", attachment.messageId, attachment.attachmentId).execute().decodeData();
            File file = new File(getAttachmentPath(attachment));
            // Creates cache/gmail/<messageId>/ when needed. Downloading again overwrites the same
            // file.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
        } catch (IOException e) {
            throw failure(e);
        }
        listener.onProgress(100);
    }

    public String getAttachmentPath(Attachment attachment) {
        // Example: message "m1" with attachment "a/b.pdf" maps to cache/gmail/m1/a_b.pdf. The
        // slash is replaced so the name cannot add a directory.
        return new File(context.getCacheDir(), "gmail/" + attachment.messageId + "/" + attachment.name.replace('/', '_')).getPath();
    }

    private static String header(MessagePart part, String name) {
        if (part != null && part.getHeaders() != null) {
            for (MessagePartHeader header : part.getHeaders()) {
                // Names match ignoring case, and the first match wins.
                if (header.getName().equalsIgnoreCase(name)) {
                    return header.getValue();
                }
            }
        }
        return null;
    }

    /** The addresses of a header, split at the commas outside quotes. */
    private static String[] addresses(String value) {
        if (value == null || value.trim().isEmpty()) {
            return new String[0];
        }
        // A comma splits only when an even number of quotes follows it to the end of the value.
        // For example, "Doe, J" <j@x>, k@y gives two entries.
        String[] list = value.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
        for (int i = 0; i < list.length; i++) {
            list[i] = list[i].trim();
        }
        return list;
    }

    /** The text of the first part of this type that is no attachment. */
    private static String part(MessagePart part, String mimeType) {
        // The search is depth-first from the root, and parts with a file name are skipped as
        // attachments.
        if (mimeType.equals(part.getMimeType()) && TextUtils.isEmpty(part.getFilename()) && part.getBody() != null && part.getBody().getData() != null) {
            return new String(part.getBody().decodeData(), java.nio.charset.StandardCharsets.UTF_8);
        }
        if (part.getParts() != null) {
            for (MessagePart child : part.getParts()) {
                String text = part(child, mimeType);
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    private static void addAttachments(Message2 message, MessagePart part) {
        // Only parts with both a file name and an attachment id are listed. A named part whose
        // data comes inline is not listed, though its children are still searched.
        if (!TextUtils.isEmpty(part.getFilename()) && part.getBody() != null && part.getBody().getAttachmentId() != null) {
            Attachment attachment = new Attachment();
            attachment.name = part.getFilename();
            attachment.mimeType = part.getMimeType();
            attachment.messageId = message.id;
            attachment.attachmentId = part.getBody().getAttachmentId();
            message.attachments.add(attachment);
        }
        if (part.getParts() != null) {
            for (MessagePart child : part.getParts()) {
                addAttachments(message, child);
            }
        }
    }
}
