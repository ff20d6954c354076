/*
 * Builds the cloud accounts page from the feature flags and the source settings. Each Account
 * pairs a title with a signed-in check that runs again whenever its row is drawn, and with a
 * sign-out. A tap on a signed-in account asks for confirmation, then runs the sign-out and redraws
 * the rows so they show the new state. A sign-out may clear both the current picker's tokens and
 * those of the older screens, which are kept in the CLOUD preferences or behind a
 * CloudAccountManager.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.InvalidAuthenticationException;
import com.facebook.AccessToken;
import com.torrofen.printhand.App;
import com.torrofen.printhand.BoxPickerActivity;
import com.torrofen.printhand.DropboxPickerActivity;
import com.torrofen.printhand.FacebookPickerActivity;
import com.torrofen.printhand.GmailPickerActivity;
import com.torrofen.printhand.GoogleDrivePickerActivity;
import com.torrofen.printhand.OneDrivePickerActivity;
import com.torrofen.printhand.PrintHandRemotePrinterPickerActivity;
import com.torrofen.printhand.PrintHandSettings;
import com.torrofen.printhand.R;
import com.torrofen.printhand.gmail.Gmail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.diagnostics.AppLog;
import app.diagnostics.AppPreferences;
import cloud.CloudAccountManager;
import config.FeatureConfig;

/**
 * The cloud settings page: the accounts of the cloud sources the app offers, each signed in or
 * not; a signed-in one is signed out on a tap (after a confirmation) through the sign-out of its
 * picker and of its older screen, which clear the tokens they keep in the settings.
 */
public class FragmentSettingsDetailsCloud extends FragmentSettingsDetails {

    /** One account: its name, whether it is signed in, and its sign-out. */
    static final class Account {
        /**
         * A string resource id for the row's title.
         */
        final int title;
        /**
         * Asked again each time the row is drawn and each time it is tapped, never cached.
         */
        final BooleanSupplier signedIn;
        final Runnable signOut;

        Account(int title, BooleanSupplier signedIn, Runnable signOut) {
            this.title = title;
            this.signedIn = signedIn;
            this.signOut = signOut;
        }
    }

    private ArrayAdapter<Account> adapter;

    /** The picker's own view model, whose sign-out this page calls. */
    private <T extends androidx.lifecycle.ViewModel> T picker(Class<T> model) {
        // Scoped to this fragment, so it returns the instance kept for this page and creates it on
        // first use; the sign-out acts through that instance.
        return new ViewModelProvider(this).get(model);
    }

    /** A drive of the current picker (token under tokenKey) and of the older cloud screen (service). */
    private Account drive(int title, String tokenKey, String service, Runnable pickerSignOut) {
        SharedPreferences prefs = AppPreferences.get(requireContext());
        // The manager is created once, when the list is built, and is shared by the account's
        // check and its sign-out.
        CloudAccountManager older = CloudAccountManager.create(service, requireActivity());
        // Either store is enough to count as signed in, so both are cleared on sign-out.
        return new Account(title, () -> prefs.getString(tokenKey, null) != null || older.isSignedIn(), () -> {
            // The picker's sign-out runs first, then the older screen's.
            pickerSignOut.run();
            older.signOut();
        });
    }

    List<Account> getAccounts() {
        App app = (App) requireContext().getApplicationContext();
        PrintHandSettings settings = app.getAppSettings();
        FeatureConfig features = app.getFeatureConfig();
        SharedPreferences prefs = AppPreferences.get(app);
        // The older Google Drive and SugarSync screens keep their tokens here.
        SharedPreferences olderScreens = app.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);
        List<Account> accounts = new ArrayList<>();
        // The storage accounts appear only while cloud storage is on; SugarSync is shown whenever
        // that flag is set, with no source setting of its own.
        if (features.isCloudStorageEnabled()) {
            if (settings.isDropboxSourceEnabled()) {
                accounts.add(drive(R.string.dropbox, "dropbox_access_token", "dropbox",
                        () -> picker(DropboxPickerActivity.DropboxViewModel.class).logout()));
            }
            if (settings.isBoxSourceEnabled()) {
                accounts.add(drive(R.string.box, "box_access_token", "box",
                        () -> picker(BoxPickerActivity.BoxPickerViewModel.class).signOut()));
            }
            if (settings.isOneDriveSourceEnabled()) {
                accounts.add(drive(R.string.one_drive, "microsoft_access_token", "skydrive",
                        () -> picker(OneDrivePickerActivity.OneDriveViewModel.class).signOut()));
            }
            // SugarSync counts as signed in while a refresh token is kept, and its sign-out
            // removes the refresh token, the access token and the expiry.
            accounts.add(new Account(R.string.sugarsync, () -> olderScreens.getString("SugarSyncRefreshToken", null) != null,
                    () -> olderScreens.edit().remove("SugarSyncRefreshToken").remove("SugarSyncAccessToken").remove("SugarSyncExpiration").apply()));
        }
        if (features.isCloudDocsEnabled()) {
            // Signed in if either the picker or the older screen holds an access token.
            accounts.add(new Account(R.string.google_drive,
                    () -> prefs.getString("google_drive_access_token", null) != null || olderScreens.getString("google_drive_access_token", null) != null,
                    () -> {
                        picker(GoogleDrivePickerActivity.DrivePickerViewModel.class).signOut();
                        // The older screen's refresh token is removed along with its access token.
                        olderScreens.edit().remove("google_drive_refresh_token").remove("google_drive_access_token").apply();
                    }));
            // The older Evernote screen's session, with the arguments it is made with.
            EvernoteSession evernote = EvernoteSession.getInstance(app, "YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET",
                    EvernoteSession.EvernoteService.PRODUCTION);
            // A failed log-out is only logged; the row then keeps showing whatever isLoggedIn
            // reports.
            accounts.add(new Account(R.string.evernote, evernote::isLoggedIn, () -> {
                try {
                    evernote.logOut(app);
                } catch (InvalidAuthenticationException e) {
                    AppLog.e(e);
                }
            }));
        }
        if (features.isCloudPhotosEnabled()) {
            // The check reads Facebook's current access token, which is global to the app, not
            // held by this page.
            accounts.add(new Account(R.string.title_facebook, AccessToken::isCurrentAccessTokenActive,
                    () -> picker(FacebookPickerActivity.PickerViewModel.class).signOut()));
        }
        if (features.isCloudMailEnabled()) {
            // One Gmail instance is made when the list is built and bound to the reference.
            accounts.add(new Account(R.string.btn_gmail, new Gmail(app)::isAuthorized,
                    () -> picker(GmailPickerActivity.GmailViewModel.class).signOut()));
        }
        if (features.isCloudPrintEnabled()) {
            accounts.add(new Account(R.string.prnt_cloud, () -> prefs.getString("auth_printhand_cloud_print_token", null) != null,
                    () -> picker(PrintHandRemotePrinterPickerActivity.RemotePrinterViewModel.class).signOut()));
        }
        // Rows keep the order in which they were added; with every feature off the list is empty.
        return accounts;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_settings_details_printers, container, false);
        ListView list = result.findViewById(android.R.id.list);
        // Each row is drawn with the two-line layout; getView overwrites the adapter's default
        // text in text1 with the title.
        adapter = new ArrayAdapter<Account>(requireContext(), android.R.layout.simple_list_item_2, android.R.id.text1, getAccounts()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Account account = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(account.title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(account.signedIn.getAsBoolean() ? R.string.signed_in : R.string.not_signed_in);
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onAccountClick(adapter.getItem(position)));
        return result;
    }

    private void onAccountClick(Account account) {
        // A tap on an account that is not signed in does nothing.
        if (!account.signedIn.getAsBoolean()) {
            return;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.logout_title)
                .setMessage(R.string.logout_message)
                .setPositiveButton(R.string.logout, (dialog, which) -> {
                    account.signOut.run();
                    // Redraws the rows so each one asks its check again.
                    adapter.notifyDataSetChanged();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

}
