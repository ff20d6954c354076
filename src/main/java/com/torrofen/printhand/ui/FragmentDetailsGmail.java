/*
 * Shows the Gmail threads under one chosen label in a list, with a sign-in/sign-out button and a
 * label picker. onActivityCreated builds the Gmail client, the list footer and the adapter, then
 * either shows the sign-in button or starts a background refresh. A refresh initializes the client
 * and loads labels on a worker thread. setLoadedLabels then orders the label keys, picks the first
 * one, and loadSelectedLabel sets the label filter before loadMessages fetches threads on another
 * worker thread. The shared loadThread field marks the current loader, so a message loader whose
 * results arrive after a newer one started is ignored.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.printhand.gmail.Gmail;
import com.torrofen.printhand.ui.widget.LabelChoiceAdapter;
import com.torrofen.printhand.ui.widget.MessageListAdapter;

import res.DrawableIds;
import res.IdRes;
import res.LayoutIds;
import res.StringIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import helpers.GoogleAuthHelper;
import logging.Log2;

public class FragmentDetailsGmail extends FragmentDetails {

    /**
     * Label keys in the order the picker shows them, so a dialog position indexes this vector
     * directly; rebuilt by setLoadedLabels.
     */
    private volatile Vector labelIds;
    /**
     * Maps each label key to its display name; replaced wholesale by the map loaded in
     * startLabelLoad.
     */
    public volatile Map labelNames;
    /**
     * Key of the label currently filtered; "label_all_mail" means no label filter.
     */
    public volatile String selectedLabel;
    public ListView listView;
    public TextView footerView;

    ActivityWithProgress activity;
    public Gmail gmail;

    /**
     * The background loader started most recently; loadMessages compares it with itself to decide
     * whether its results are still wanted.
     */
    public volatile Thread loadThread;

    private Button actionButton;
    private Button labelButton;
    private MessageListAdapter adapter;

    /**
     * onResume starts a refresh only while this is nonzero; refreshMailbox resets it to 0.
     */
    private int pendingReload;
    /**
     * Maps system label keys to string resources, so those labels show localized names instead of
     * the names returned by the service.
     */
    private static Map labelResIds = new HashMap();

    /**
     * Fixed order in which system labels head the picker; labels not listed here follow them.
     */
    private static LinkedHashSet defaultLabelIds = new LinkedHashSet();
    static {
        labelResIds.put("INBOX", StringIds.label_inbox);
        labelResIds.put("STARRED", StringIds.label_starred);
        labelResIds.put("SENT", StringIds.label_sent);
        labelResIds.put("DRAFT", StringIds.label_draft);
        labelResIds.put("label_all_mail", StringIds.label_all_mail);
        labelResIds.put("SPAM", StringIds.label_spam);
        labelResIds.put("TRASH", StringIds.label_trash);
        labelResIds.put("CATEGORY_PERSONAL", StringIds.label_category_personal);
        labelResIds.put("CATEGORY_SOCIAL", StringIds.label_category_social);
        labelResIds.put("CATEGORY_PROMOTIONS", StringIds.label_category_promotions);
        labelResIds.put("CATEGORY_UPDATES", StringIds.label_category_updates);
        labelResIds.put("CATEGORY_FORUMS", StringIds.label_category_forums);
        labelResIds.put("IMPORTANT", StringIds.label_important);
        labelResIds.put("UNREAD", StringIds.label_unread);

        defaultLabelIds.add("INBOX");
        defaultLabelIds.add("STARRED");
        defaultLabelIds.add("UNREAD");
        defaultLabelIds.add("SENT");
        defaultLabelIds.add("IMPORTANT");
        defaultLabelIds.add("label_all_mail");
        defaultLabelIds.add("CATEGORY_PERSONAL");
        defaultLabelIds.add("CATEGORY_SOCIAL");
        defaultLabelIds.add("CATEGORY_PROMOTIONS");
        defaultLabelIds.add("CATEGORY_UPDATES");
        defaultLabelIds.add("CATEGORY_FORUMS");
        defaultLabelIds.add("label_all_mail");
    }

    /**
     * Names are collected in labelIds order, so the dialog's `which` index maps straight back to a
     * key; -1 means no item starts checked.
     */
    private void showLabelDialog() {
        List names = new ArrayList();
        for (int i = 0; i < labelIds.size(); i++) {
            names.add(labelNames.get(labelIds.get(i)));
        }
        LabelChoiceAdapter adapter = new LabelChoiceAdapter(activity, names);
        new AlertDialog.Builder(activity).setTitle(getResources().getString(StringIds.title_select_label)).setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String labelId = (String) labelIds.get(which);
                // Picking the label already shown only dismisses the dialog, without reloading.
                if (!labelId.equals(selectedLabel)) {
                    selectedLabel = labelId;
                    loadSelectedLabel();
                }
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No view is inflated when there is no parent container to attach it to.
        if (container == null) {
            return null;
        }
        // Fresh empty collections, so a picker opened before labels arrive shows an empty list.
        labelIds = new Vector();
        labelNames = new Hashtable();
        View rootView = inflater.inflate(LayoutIds.fragment_details_gmail, container, false);
        // -1 is MATCH_PARENT, so the root fills its parent in both directions.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        listView = (ListView)rootView.findViewById(android.R.id.list);
        actionButton = (Button)rootView.findViewById(IdRes.action_button);
        actionButton.setBackgroundResource(DrawableIds.button_background);
        labelButton = (Button)rootView.findViewById(IdRes.label_button);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // No reload is started unless one has been flagged as pending.
        if (pendingReload != 0) {
            loadThread = new Thread() {
                @Override
                public void run() {
                    refreshMailbox();
                }
            };
            loadThread.start();
        }
    }

    public boolean isSignedIn() {
        return gmail.signedIn;
    }

    /**
     * Runs on the calling thread, blocking through initialize; a random UUID tag lets this
     * progress indicator be hidden on its own, apart from the one startLabelLoad shows.
     */
    private void refreshMailbox() {
        final String progressTag = UUID.randomUUID().toString();
        activity.showProgress(progressTag, getString(StringIds.message_please_wait));
        (gmail).initialize(activity);
        pendingReload = 0;
        loadThread = null;
        startLoading();
        activity.hideProgress(progressTag);
    }

    /**
     * showSignOutControls posts its text change to the UI thread, so this is callable from the
     * refresh worker.
     */
    private void startLoading() {
        showSignOutControls();
        startLabelLoad();
    }

    /**
     * Shows progress, then fetches labels on a new worker thread; the results are applied on the
     * UI thread.
     */
    private void startLabelLoad() {
        final String progressTag = UUID.randomUUID().toString();
        activity.showProgress(progressTag, getString(StringIds.message_please_wait));
        loadThread = new Thread() {
            @Override
            public void run() {
                // At most three tries. An auth error reauthorizes and retries, another Gmail error
                // waits 1 s and retries, and success breaks out at once.
                for (int tries = 0; tries < 3; tries++) {
                    try {
                        final Map map = gmail.getLabels();
                        // Adds a synthetic all-mail entry so the picker offers an unfiltered view;
                        // its empty name is replaced by a string resource in the next step.
                        map.put("label_all_mail", "");
                        // Names are localized on the worker thread before the map is handed to the
                        // UI thread.
                        replaceLabelKeysWithNames(map);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setLoadedLabels(map);
                            }
                        });
                        break;
                    } catch (Gmail.GmailAuthException e) {
                        Log2.e(e);
                        try {
                            gmail.reauthorize(activity);
                        } catch (Exception ex) {
                            Log2.e(ex);
                        }
                    } catch (Gmail.GmailException e) {
                        Log2.e(e);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                        }
                    }
                    // Reached only after the third try fails, because a success breaks out before
                    // this check; a success on the third try shows no error.
                    if (tries == 2) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.showError(getString(StringIds.error_loading_labels));
                            }
                        });
                    }
                }
                // Runs after the loop whether or not labels were loaded.
                loadThread = null;
                activity.hideProgress(progressTag);
            }
        };
        loadThread.start();
    }

    /**
     * Only keys found in labelResIds get a localized name; user labels keep the name from
     * getLabels.
     */
    private void replaceLabelKeysWithNames(Map labelIds) {
        Iterator labelKeyIter = labelIds.keySet().iterator();
        while (labelKeyIter.hasNext()) {
            Object key = labelKeyIter.next();
            if (labelResIds.containsKey(key)) {
                labelIds.put(key, activity.getResources().getString((int) labelResIds.get(key)));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The client is created before the authorization check below, which reads it.
        gmail = new Gmail(requireActivity());
        activity = (ActivityWithProgress)getActivity();

        footerView = new TextView(activity);
        footerView.setTextColor(Color.BLACK);
        footerView.setTextSize(16);
        // Converts 5 dp to pixels with rounding: density 2.0 gives 10.5, truncated to 10; density
        // 1.5 gives 8.0, so 8.
        int p = (int)(5 * (getResources().getDisplayMetrics().density) + 0.5);
        footerView.setPadding(p, p, p, p);
        // The footer is added before setAdapter, and it later shows "loading" or the error text.
        listView.addFooterView(footerView);
        listView.setFooterDividersEnabled(false);

        adapter = new MessageListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
                // Rows without a tag, such as the footer TextView, which is given no tag here, are
                // ignored.
                if (view.getTag() != null) {
                    Gmail.ThreadInfo message = (Gmail.ThreadInfo) adapter.getItem(pos);
                    Intent details = new Intent();
                    details.putExtra("type", getType());
                    details.putExtra("thread_id", message.threadId);
                    details.putExtra("title", message.title);
                    details.putExtra("from", message.from);
                    if (message.date != null) {
                        details.putExtra("date", message.date.toString());
                    }
                    // Label ids are turned into display names through labelNames; an id missing
                    // from that map gives a null entry.
                    String[] messageLabelNames = new String[message.labelIds.length];
                    for (int i = 0; i < message.labelIds.length; i++) {
                        messageLabelNames[i] = (String) labelNames.get(message.labelIds[i]);
                    }
                    details.putExtra("labels", messageLabelNames);
                    details.putExtra("is_unread", message.unread);
                    details.putExtra("is_starred", message.starred);
                    details.setClass(activity, ActivityEmailConversation.class);
                    startActivity(details);
                }
            }
        });

        // check if authenticated in gmail
        if (gmail.isAuthorized()) {
            // Already authorized, so loading starts at once without the sign-in step.
            showSignOutControls();
            startRefreshThread();
        } else {
            showSignInButton();
        }

        labelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLabelDialog();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null pair means no usable sign-in result, and nothing changes; otherwise the pair's
        // second element is passed first to setCredentials.
        GoogleAuthHelper.handleSignInResult(requestCode, data, activity, new GoogleAuthHelper.SignInCallback() {
            @Override
            public void onResult(Pair pair) {
                if (pair != null) {
                    gmail.setCredentials((String) pair.second, (String) pair.first);
                    // Called directly here, so initialize and the progress calls run on the thread
                    // delivering the result.
                    refreshMailbox();
                }
            }
        });
    }

    private void startRefreshThread() {
        loadThread = new Thread() {
            @Override
            public void run() {
                refreshMailbox();
            }
        };
        loadThread.start();
    }

    /**
     * Runs on the UI thread. Example: loaded keys {SPAM, INBOX, Work, label_all_mail} give INBOX,
     * label_all_mail from the default pass, then SPAM and Work in the map's iteration order.
     */
    private void setLoadedLabels(Map labelIds) {
        if (labelIds.size() != 0) {
            this.labelIds.clear();
            Set labelNameKeys = labelIds.keySet();
            Iterator labelNamesIter = defaultLabelIds.iterator();
            while (labelNamesIter.hasNext()) {
                Object key = labelNamesIter.next();
                // All mail is kept in the default pass even if the map lacks it, so labelIds is
                // never empty after this loop and get(0) below is valid.
                if (labelNameKeys.contains(key) || key.equals("label_all_mail")) {
                    this.labelIds.add(key);
                }
            }
            Iterator keys = labelNameKeys.iterator();
            while (keys.hasNext()) {
                Object key = keys.next();
                if (!defaultLabelIds.contains(key)) {
                    this.labelIds.add(key);
                }
            }
            // From here on, display names come from the loaded map.
            this.labelNames = labelIds;
            // The first ordered key becomes the selection: INBOX when present.
            selectedLabel = (String) this.labelIds.get(0);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    labelButton.setText((CharSequence) labelNames.get(selectedLabel));
                    labelButton.setEnabled(true);
                    loadSelectedLabel();
                }
            });
        } else {
            Log.d("gmail_error", "no labels loaded");
            loadThread = null;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showError(getString(StringIds.error_loading_labels));
                }
            });
        }
    }

    /**
     * Touches views directly, so it must run on the UI thread; the label picker stays disabled
     * until sign-in.
     */
    private void showSignInButton() {
        actionButton.setText(StringIds.button_sign_in);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // sign in
                GoogleAuthHelper.startSignIn(FragmentDetailsGmail.this, "https://www.googleapis.com/auth/gmail.readonly");
            }
        });
        labelButton.setEnabled(false);
    }

    /**
     * The text change is posted to the UI thread, while the listener is set directly on the
     * calling thread.
     */
    private void showSignOutControls() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actionButton.setText(StringIds.button_sign_out);
                labelButton.setEnabled(true);
            }
        });
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // sign out
                adapter.clearItems();
                showSignInButton();
                gmail.setCredentials(null, null);
            }
        });
    }

    /**
     * Must run on the UI thread. It shows the loading footer and clears the old items before the
     * fetch begins.
     */
    private void loadSelectedLabel() {
        labelButton.setText((CharSequence) labelNames.get(this.selectedLabel));
        listView.setVisibility(View.VISIBLE);
        footerView.setText(StringIds.message_loading);
        // loadMessages removes the footer on success, so it is added back before each new load.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(footerView);
        }
        listView.setFooterDividersEnabled(false);
        adapter.clearItems();
        if (selectedLabel.equals("label_all_mail")) {
            // An empty filter array selects all mail; any other key filters on that single label.
            gmail.setLabelFilter(new String[0]);
        } else {
            gmail.setLabelFilter(new String[] { selectedLabel });
        }
        loadMessages();
    }

    /**
     * Assigning loadThread makes any running loader stale: a stale loader skips UI updates and
     * leaves the field alone. It asks for up to 22 thread ids and fetches their details only when
     * some come back.
     */
    public void loadMessages() {
        loadThread = new Thread() {
            @Override
            public void run() {
                for (int tries = 0; tries < 3; tries++) {
                    try {
                        Gmail.ThreadInfo[] results = null;
                        final String[] ids = (gmail).listThreadIds(22);
                        if (ids.length > 0) {
                            results = (gmail).getThreads(ids);
                        } else {
                            results = new Gmail.ThreadInfo[] {};
                        }
                        // A newer load has replaced this one when the field no longer points to
                        // this thread, so its results are dropped.
                        if (loadThread == this) {
                            final Gmail.ThreadInfo[] loaded = results;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Guarded because removing the footer may throw, and that
                                        // failure is only logged.
                                        listView.removeFooterView(footerView);
                                    } catch (Exception e) {
                                        Log2.e(e);
                                    }
                                    listView.setFooterDividersEnabled(true);
                                    if (loaded != null) {
                                        for (int i = 0; i < loaded.length; i++) {
                                            adapter.addItem(loaded[i]);
                                        }
                                    }
                                    // An empty result hides the whole list, footer included.
                                    if (adapter.getCount() == 0) {
                                        listView.setVisibility(View.GONE);
                                    } else {
                                        listView.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                        break;
                    } catch (Gmail.GmailAuthException e) {
                        Log2.e(e);
                        try {
                            gmail.reauthorize(activity);
                        } catch (Exception e1) {
                            Log2.e(e1);
                        }
                    } catch (Gmail.GmailException e) {
                        Log2.e(e);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                        }
                    }
                    // After the third failed try, the error replaces the loading text in the
                    // footer, but only if this load is still current.
                    if (tries == 2) {
                        if (loadThread == this) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    footerView.setText(activity.getResources().getString(StringIds.error_loading_messages));
                                }
                            });
                        }
                    }
                }
                // Only the current loader clears the field, so a newer loader stays recorded.
                if (loadThread == this) {
                    loadThread = null;
                }
            }
        };
        loadThread.start();
    }

}
