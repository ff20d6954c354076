/*
 * Downloads one Evernote note off the UI thread and turns its content into HTML for
 * ActivityEvernoteBrowse. To-do marks become asset images. Each resource is fetched by its body
 * hash and written to the external cache under its hex hash. Its reference in the content is then
 * rewritten to show or link that file. Whatever the outcome, NoteOpenUiUpdater is posted to close
 * the progress entry and report any error stored on the fragment.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.torrofen.printhand.R;
import com.evernote.thrift.transport.TTransportException;
import app.diagnostics.AppLog;
import model.DriveItem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class NoteLoaderThread extends FragmentExplorerEvernote.CancelableThread {

    final FragmentExplorerEvernote fragment;
    final DriveItem item;
    final String requestId;

    NoteLoaderThread(FragmentExplorerEvernote fragment, DriveItem item, final String requestId) {
        fragment.super();
        this.fragment = fragment;
        this.item = item;
        this.requestId = requestId;
    }

    /**
     * Uri.encode leaves apostrophes as they are, so they are escaped here to keep the value from
     * ending the single-quoted location string in onclick. A null value stays null.
     */
    private static String encodeQueryValue(String value) {
        String encoded = Uri.encode(value);
        return encoded == null ? null : encoded.replace("'", "%27");
    }

    @Override
    public void run() {
        try {
            String token = fragment.getClient().getAuthToken();
            com.evernote.edam.notestore.NoteStore.Client noteStore = fragment.getClient().getClientFactory().createNoteStoreClient().getClient();


            com.evernote.edam.type.Note note;
            // Only the note content is requested here. Resource bodies are fetched one at a time
            // below.
            note = noteStore.getNote(token, item.id,
                    true,
                    false,
                    false,
                    false);
            // This path posts its own updater and returns, so the final post below is skipped.
            if (note == null) {
                fragment.hasPendingError = true;

                AppLog.e(new Exception("data == null"));
                fragment.errorResId = R.string.evernote_error;
                fragment.host.runOnUiThread(new NoteOpenUiUpdater(this));
                return;
            }
            File cacheDir = fragment.requireContext().getExternalCacheDir();
            String content = note.getContent()
                    .replaceAll("<en-todo checked=\"true\"></en-todo>", "<img valign=\"middle\" src=\"file:///android_asset/editor_check_on.png\"></img>")
                    .replaceAll("<en-todo></en-todo>", "<img valign=\"middle\" src=\"file:///android_asset/editor_check_off.png\"></img>");

            if (note.isSetResources()) {
                // Renaming en-media tags to img lets the browser render them, while their hash
                // attributes still identify each resource.
                content = content.replaceAll("en-media", "img");
                Iterator<com.evernote.edam.type.Resource> resources = note.getResourcesIterator();
                while (resources.hasNext()) {
                    try {
                        byte[] hash = resources.next().getData().getBodyHash();
                        com.evernote.edam.type.Resource o = noteStore.getResourceByHash(token, item.id, hash,
                                true,
                                false,
                                false);
                        // Builds lowercase hex, padding each byte to two digits. For example,
                        // bytes 0x0A and 0xFF give "0aff". This string is both the cache file name
                        // and the value searched for in the hash attribute.
                        StringBuffer hexHash = new StringBuffer();
                        for (int i = 0; i < hash.length; ++i) {
                            String hex = Integer.toHexString(hash[i] & 0xFF);
                            while (hex.length() < 2) {
                                hex = "0" + hex;
                            }
                            hexHash.append(hex);
                        }
                        byte data[] = o.getData().getBody();
                        File file = new File(cacheDir, hexHash.toString());
                        BufferedOutputStream bos = null;
                        try {
                            FileOutputStream fos = new FileOutputStream(file);
                            bos = new BufferedOutputStream(fos);
                            bos.write(data);
                        } catch (IOException e) {
                            AppLog.e(e);
                        } finally {
                            if (bos != null) {
                                try {
                                    bos.flush();
                                    bos.close();
                                } catch (Exception e) {
                                    AppLog.e(e);
                                }
                            }
                        }
                        Pattern pattern = Pattern.compile("hash=\"" + hexHash + "\"");
                        Matcher m = pattern.matcher(content);
                        if (m.find()) {
                            // A resource without a MIME type is skipped, although its file has
                            // already been written.
                            if (!o.isSetMime()) {
                                continue;
                            }
                            String contentType = o.getMime();
                            // The link carries the cached file path plus the URL-encoded file name
                            // and content type as query parameters.
                            Uri uri = Uri.parse(file.getAbsolutePath() + "?file_name=" + encodeQueryValue(o.getAttributes().getFileName()) + "&content_type=" + encodeQueryValue(contentType));
                            // Images keep their tag but get the cached file as src and an onclick
                            // that opens the link. Other types get an attachment icon followed by
                            // the bold file name.
                            if (contentType.contains("image")) {
                                content = m.replaceAll(Matcher.quoteReplacement("onclick=\"location='" + uri + "'\" src=\"file://" + file.getAbsolutePath() + "\""));
                            } else {
                                int position = m.start();
                                content = m.replaceAll("valign=\"middle\" src=\"file:///android_asset/evernote_attachment.png\"");
                                String link = "<a onclick=\"location='" + uri + "'\">";
                                String fileName = "<b>" + TextUtils.htmlEncode(String.valueOf(o.getAttributes().getFileName())) + "</b>";
                                boolean isInternal = false;
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType(contentType);
                                // The name is wrapped in a link only if this app's own package has
                                // an activity that accepts ACTION_SEND for that type.
                                List<ResolveInfo> list = fragment.host.getPackageManager().queryIntentActivities(intent, PackageManager.GET_META_DATA);
                                for (int i = 0; i < list.size(); i++) {
                                    ResolveInfo info = list.get(i);
                                    if ((info.activityInfo != null) && (info.activityInfo.packageName.startsWith(fragment.host.getPackageName()))) {
                                        isInternal = true;
                                        break;
                                    }
                                }
                                // Moves position to the end of the rewritten tag. If a closing
                                // "</img>" follows, it moves to that closing tag's ">", which is
                                // six characters later, so the name goes after the whole element.
                                position = content.indexOf(">", position);
                                if (content.startsWith("</img>", position + 1)) {
                                    position = position + 6;
                                }
                                StringBuilder builder = new StringBuilder(content);
                                if (isInternal) {
                                    builder.insert(position + 1, link);
                                }
                                // Each insert offset adds the lengths of the pieces already
                                // inserted before it, so the result reads as link, name and then
                                // "</a>".
                                builder.insert(position + 1 + (isInternal ? link.length() : 0), fileName);
                                if (isInternal) {
                                    builder.insert(position + 1 + (isInternal ? link.length() : 0) + fileName.length(), "</a>");
                                }
                                content = builder.toString();
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        // Running out of memory on one resource drops only that resource, and the
                        // loop goes on to the next.
                        AppLog.e(e);
                    }
                }
            }

            Intent i = new Intent();
            i.putExtra("evernote_name", item.name);
            i.putExtra("evernote_content", content);
            i.setClass(fragment.host, ActivityEvernoteBrowse.class);


            fragment.startActivity(i);
        } catch (OutOfMemoryError e) {
            AppLog.e(e);
            fragment.hasPendingError = true;
            fragment.errorResId = R.string.out_of_memory;
        } catch (TTransportException e) {
            AppLog.e(e);
            fragment.hasPendingError = true;
            fragment.errorResId = R.string.network_error;
        } catch (Exception e) {
            AppLog.e(e);
            fragment.hasPendingError = true;
            fragment.errorResId = R.string.evernote_error;
        }
        fragment.host.runOnUiThread(new NoteOpenUiUpdater(this));
    }
}
