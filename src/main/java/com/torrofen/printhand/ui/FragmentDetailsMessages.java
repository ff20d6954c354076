/*
 * Lists SMS and MMS conversation threads with resolved recipient names, lets the user mark them,
 * and starts a preview activity with the marked ConversationItem objects. When SMS permission is
 * not to be requested, onActivityCreated replaces this fragment with a policy page. Otherwise it
 * checks READ_SMS and READ_CONTACTS and calls loadConversations, either directly or from the
 * permission callback. loadConversations queries the conversations provider on the calling thread.
 * It turns each thread's recipient_ids into addresses through the static addressCache, then into
 * display names through RecipientFormatter, and installs a new MessagesAdapter. The marked-count
 * label and the mark-all button are refreshed after each item click and after each load.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.ui.widget.ConversationItem;
import com.torrofen.printhand.ui.widget.MessagesAdapter;
import com.torrofen.utils.mms.MmsReader;

import helpers.ContactNameResolver;
import app.diagnostics.AppLog;
import util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class FragmentDetailsMessages extends FragmentDetails {

    /**
     * Static, so entries outlive the fragment and later loads reuse them. It holds two kinds of
     * keys: single ids mapped to an address, and whole space-separated recipient_ids strings
     * mapped to semicolon-joined addresses. The capacity of 20 is only an initial size, not a
     * limit.
     */
    private static final Map<String, String> addressCache = new ConcurrentHashMap<String, String>(20);

    private ListView listView;
    private MessagesAdapter adapter;
    TextView markedText;
    ImageButton markAllButton;
    View emptyView;
    private View rootView;
    /**
     * Created again on every loadConversations call and used by RecipientFormatter for single
     * recipients.
     */
    private ContactNameResolver nameResolver;
    Activity activity;
    Toast toast;

    private View.OnClickListener selectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The adapter is null until a load finds at least one conversation, so the button does
            // nothing before that.
            if (adapter != null) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    listView.setItemChecked(i, true);
                }
                updateMarkedCount();
            }
        }
    };

    private View.OnClickListener deselectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (adapter != null) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    listView.setItemChecked(i, false);
                }
                updateMarkedCount();
            }
        }
    };

    /**
     * Splits recipient_ids on single spaces and turns each id into an address, from addressCache
     * or the provider. Resolved addresses are joined with semicolons.
     */
    private static StringBuilder resolveAddresses(Context context, String addresses, boolean doQuery) {

        StringBuilder name = new StringBuilder();
        boolean first = true;
        String[] split;

        split = addresses.split(" ");

        for (String address : split) {

            String resolved = addressCache.get(address);
            if (resolved == null) {
                // With doQuery false, any uncached id makes the whole result null.
                if (!doQuery) {
                    return null;
                }

                // First tries the per-id URI. A failure is only logged and leaves cursor null,
                // which triggers the fallback below.
                Uri uri = Uri.parse("content://mms-sms/canonical-address/" + address);
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(uri, null, null, null, null);
                } catch (Exception e) {
                    AppLog.error(e);
                }

                boolean oldURI = false;

                if (cursor == null) {
                    // The fallback queries the whole table filtered by _id. Its rows hold the
                    // address in column 1 instead of 0, which oldURI records.
                    uri = Uri.parse("content://mms-sms/canonical-addresses");
                    oldURI = true;
                    try {
                        cursor = context.getContentResolver().query(uri, null, "_id = ?", new String[]{address}, null);
                    } catch (Exception e) {
                        AppLog.error(e);
                        // A failure of the fallback query abandons the whole string, unlike a
                        // failure of the first query.
                        return null;
                    }
                }

                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            resolved = cursor.getString(oldURI ? 1 : 0);
                            addressCache.put(address, resolved);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }

            // Ids without a row are skipped. Example: "3 7" with 3 resolving to +111 and 7 finding
            // no row gives "+111".
            if (resolved != null) {
                if (first) {
                    first = false;
                } else {
                    name.append(";");
                }
                name.append(resolved);
            }
        }

        // Null when no id resolved, so resolveRecipientNames returns "" without caching and a
        // later call can retry.
        return name.length() == 0 ? null : name;
    }

    /**
     * Cached under the whole recipient_ids string. Null input gives "" without caching; empty
     * input gives "" and is cached.
     * When resolution yields null, "" is returned without caching, so a later call can retry.
     */
    private static String resolveRecipientNames(Context context, String addresses, boolean doQuery) {

        if (addresses == null) {
            return "";
        }

        String names = addressCache.get(addresses);
        if (names != null) {
            return names;
        }

        if (TextUtils.isEmpty(addresses)) {
            names = "";
        } else {
            StringBuilder sb = resolveAddresses(context, addresses, doQuery);
            if (sb == null) {
                return "";
            }
            names = sb.toString();
        }
        addressCache.put(addresses, names);

        return names;
    }

    private void updateMarkedCount() {

        // If no load has produced an adapter, the label and button keep whatever they showed
        // before.
        if (markedText != null && adapter != null) {

            SparseBooleanArray b = listView.getCheckedItemPositions();
            int markedCount = 0;
            for (int i = 0; i < b.size(); i++) {
                if (b.valueAt(i)) {
                    markedCount++;
                }
            }

            int messagesCount = listView.getCount();
            markedText.setText(String.format(getResources().getString(R.string.marked__of_), markedCount, messagesCount));

            // Same rule as select-all: all marked switches to deselect. An empty list gives 0 ==
            // 0, so the deselect listener is set, while the not-ok icon is shown.
            markAllButton.setOnClickListener(markedCount == messagesCount ? deselectAllListener : selectAllListener);
            boolean messagesAvailable = messagesCount != 0;
            if (messagesAvailable && markedCount == messagesCount) {
                markAllButton.setImageResource(R.drawable.icon_ok3);
            } else {
                markAllButton.setImageResource(R.drawable.icon_not_ok3);
            }

        }

    }

    private void loadConversations() {

        nameResolver = new ContactNameResolver(activity);

        // The simple=true query parameter is added to the conversations URI. The query runs
        // synchronously on the thread that calls this method.
        Uri.Builder b = Uri.parse("content://mms-sms/conversations").buildUpon();
        b.appendQueryParameter("simple", "true");
        Uri contentUri = b.build();

        Cursor cursor = getActivity().getContentResolver().query(
                contentUri,
                new String[]{
                        "_id",
                        "message_count",
                        "recipient_ids",
                        "date",
                        "read",
                        "snippet",
                        "snippet_cs",
                        "error"
                },
                null,
                null,
                "date DESC");

        // Cursor indexes follow the projection order: 0 _id, 1 message_count, 2 recipient_ids, 3
        // date, 4 read, 5 snippet, 6 snippet_cs, 7 error.
        Vector<ConversationItem> result = new Vector<ConversationItem>();

        // Keyed by the raw recipient_ids string, so threads with identical recipients are
        // formatted only once per load.
        Map<String, String> resolvedLabels = new ConcurrentHashMap<String, String>();
        RecipientFormatter recipientFormatter = new RecipientFormatter(activity);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                ConversationItem conversation = new ConversationItem();
                conversation.threadId = cursor.getLong(0);

                String recipients = cursor.getString(2);
                // A null recipient_ids becomes "", which resolves to "" and is cached as such.
                if (recipients == null) {
                    recipients = "";
                }
                // doQuery is true, so any id missing from the cache is looked up in the provider
                // during the loop.
                String recipientNames = resolveRecipientNames(activity, recipients, true);
                String recipientsFormatted = resolvedLabels.get(recipients);
                if (recipientsFormatted == null) {
                    recipientsFormatted = recipientFormatter.formatRecipients(recipientNames);
                    if (recipientsFormatted == null) {
                        recipientsFormatted = "";
                    }
                    resolvedLabels.put(recipients, recipientsFormatted);
                }
                conversation.recipients = recipientsFormatted;

                // The snippet is passed to MmsReader.encodeString together with its snippet_cs
                // value.
                conversation.snippet = MmsReader.encodeString(cursor.getString(5), cursor.getInt(6));
                conversation.date = cursor.getLong(3);
                conversation.read = cursor.getInt(4) != 0;
                conversation.hasError = cursor.getInt(7) != 0;
                conversation.messageCount = cursor.getInt(1);
                conversation.selected = false;
                conversation.addresses = recipientNames;

                result.add(conversation);
            }

            cursor.close();
        }

        // A new adapter is installed only when at least one thread was read. With no threads, the
        // list is hidden and the empty view shown, and any earlier adapter stays attached.
        if (result.size() > 0) {
            adapter = new MessagesAdapter(activity, result);
            listView.setOnItemClickListener(new MessageItemClickListener());
            listView.setAdapter(adapter);
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        updateMarkedCount();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        rootView = inflater.inflate(R.layout.fragment_details_messages, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        markedText = rootView.findViewById(R.id.text_marked);
        markAllButton = rootView.findViewById(R.id.button_mark_all);

        // Text shown when the messages list is empty.

        emptyView = rootView.findViewById(R.id.text_empty);

        // Displays messages list.

        listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

        // Print button opens a preview of the checked conversations.

        View printButton = rootView.findViewById(R.id.button_print);
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SparseBooleanArray b = listView.getCheckedItemPositions();
                int markedCount = 0;
                for (int i = 0; i < b.size(); i++) {
                    if (b.valueAt(i)) {
                        markedCount++;
                    }
                }
                if (markedCount == 0) {
                    // Kept in a field so the next successful print can cancel a message still
                    // showing.
                    toast = Toast.makeText(activity, R.string.nothing_selected, Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                try {
                    if (toast != null) {
                        toast.cancel();
                    }
                    Intent i = new Intent();
                    i.setClass(getActivity(), ActivityPreviewMessages.class);
                    i.putExtra("type", getType());
                    // markedCount was counted from the same true entries that getCheckedItems
                    // collects.
                    i.putExtra("data", getCheckedItems(b, markedCount));
                    startActivity(i);
                } catch (Exception e) {
                    AppLog.error(e);
                }

            }
        });

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 34556) {
            if (PermissionUtils.isGranted(requireContext(), permissions)) {
                loadConversations();
            } else {
                showPermissionsRequired(permissions, R.string.sms_and_contacts_access_required_to_print_messages);
            }
        }
    }

    /**
     * Maps each checked position to its adapter item. The array is sized by count, which equals
     * the number of true entries, so it is filled exactly. Example: {1:true, 2:false, 4:true} with
     * count 2 returns the items at positions 1 and 4.
     */
    public ConversationItem[] getCheckedItems(SparseBooleanArray b, int count) {
        List<ConversationItem> result = new ArrayList<>();
        for (int i = 0, size = b.size(); i < size; i++) {
            if (b.valueAt(i)) {
                result.add((ConversationItem) adapter.getItem(b.keyAt(i)));
            }
        }
        return result.toArray(new ConversationItem[count]);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Stored for MessagesAdapter, ContactNameResolver, RecipientFormatter and the toast.
        activity = getActivity();

        // When SMS and calls are restricted, this fragment is replaced by
        // the page on the SMS and call log policy (FragmentDetailsGooglePolices) in the container that matches the activity type.
        // The replacement happens only while the fragment is added, and no permission is requested either way.
        if (((App) requireActivity().getApplication()).getAppSettings().isSmsPermissionNotRequested()) {
            if (isAdded()) {
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                // ActivityDetails and ActivityPrinterDetails host details in details_content. Any
                // other activity uses details.
                int detailsViewId = (activity instanceof ActivityDetails)
                        || (activity instanceof ActivityPrinterDetails) ? R.id.details_content : R.id.details;
                ft.replace(detailsViewId, new FragmentDetailsGooglePolices());
                ft.commitAllowingStateLoss();
            }
            return;
        }

        // Makes a request to the user for permission to read SMS.

        String[] permissions = new String[] {"android.permission.READ_SMS", "android.permission.READ_CONTACTS"};
        // Both permissions are needed. The request code 34556 must match the one checked in
        // onRequestPermissionsResult.
        if (PermissionUtils.isGranted(requireContext(), permissions)) {
            loadConversations();
        } else {
            requestPermissions(permissions, 34556);
        }
    }

    private class MessageItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long number) {
            // Only refreshes the label and button. Marking itself is done by the ListView's
            // multiple-choice mode.
            updateMarkedCount();
        }
    }

    /**
     * Formats one recipient_ids name string for display. Its cache lives only as long as the
     * instance, which loadConversations creates on every call. The context passed to the
     * constructor is not used.
     */
    private final class RecipientFormatter {
        private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<String, String>();

        public RecipientFormatter(Context context) {
        }

        public String formatRecipients(String recipients) {

            // Check if recipients already cached.

            String result = cache.get(recipients);
            if (result != null) {
                return result;
            }

            // If no recipients in the cache -> resolve addresses.

            String[] items = recipients.split(";");
            // With no semicolon, the whole string goes to nameResolver, and any semicolons it
            // returns become commas. An empty string also takes this path, since split gives one
            // item.
            if (items.length < 2) {
                result = nameResolver.resolve(recipients);
                result = result.replace(';', ',');
            } else {
                int startLen = 0;
                String subAddress;
                for (int i = 0, len = items.length; i < len; ++i) {
                    // Each part contains no semicolon, so this recursive call always takes the
                    // single-name branch and also caches that part.
                    subAddress = formatRecipients(items[i]);
                    items[i] = subAddress;
                    // Reserves room for each part plus a two-character separator. That is two
                    // characters more than the joined result needs.
                    startLen += subAddress.length() + 2;
                }

                StringBuilder sb = new StringBuilder(startLen);
                // Example: "+111;+222" resolving to A and B becomes "A, B", and is cached under
                // "+111;+222".
                sb.append(items[0]);
                for (int i = 1, len = items.length; i < len; ++i) {
                    sb.append(", ");
                    sb.append(items[i]);
                }
                result = sb.toString();
            }

            // Add resolved addresses to the cache.

            cache.put(recipients, result);

            return result;
        }
    }
}
