/*
 * Answers the system's request for the app's restriction entries without blocking onReceive. A
 * PendingResult from goAsync lets a new thread build the reply. On API 18 and later it returns
 * four entries, with the boolean values taken from the incoming restrictions bundle. On older
 * versions it returns a result with no extras.
 */
package com.torrofen.printhand.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionEntry;
import android.os.Build;
import android.os.Bundle;

import com.torrofen.printhand.R;

import java.util.ArrayList;

/**
 * BroadcastReceiver that reports the app's restriction entries
 */
public class GetRestrictionsReceiver extends BroadcastReceiver {

    /**
     * Title and description are resolved from string resource ids through the given context.
     */
    private void setRestrictionText(Context context, RestrictionEntry mRestriction, int captionStringId, int descriptionStringId) {
        mRestriction.setTitle(context.getString(captionStringId));
        mRestriction.setDescription(context.getString(descriptionStringId));
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // goAsync keeps the broadcast pending after onReceive returns, and finish() at the end of
        // the thread completes it with the result set just before.
        final PendingResult result = goAsync();
        new Thread() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= 18) {
                    Bundle oldRestrictions = intent.getBundleExtra(Intent.EXTRA_RESTRICTIONS_BUNDLE);

                    ArrayList<RestrictionEntry> restrictionsList = new ArrayList<RestrictionEntry>();

                    // The is_restricted entry is TYPE_NULL, so it carries no editable value.
                    RestrictionEntry restrictionIsRestricted = new RestrictionEntry("is_restricted", "true");
                    restrictionIsRestricted.setType(RestrictionEntry.TYPE_NULL);

                    // Each boolean entry starts from the value already in the incoming bundle, or
                    // false when the key is absent.
                    RestrictionEntry restrictionCloud = new RestrictionEntry("cloud", oldRestrictions.getBoolean("cloud", false));
                    setRestrictionText(context, restrictionCloud, R.string.prnt_cloud,R.string.restriction_desc_cloud_print);

                    RestrictionEntry restrictionGmail = new RestrictionEntry("gmail", oldRestrictions.getBoolean("gmail", false));
                    setRestrictionText(context, restrictionGmail, R.string.btn_gmail, R.string.restriction_desc_gmail);

                    RestrictionEntry restrictionGoogleDocs = new RestrictionEntry("google_docs", oldRestrictions.getBoolean("google_docs", false));
                    setRestrictionText(context, restrictionGoogleDocs, R.string.btn_google_drive, R.string.restriction_desc_gdrive);

                    restrictionsList.add(restrictionIsRestricted);
                    restrictionsList.add(restrictionCloud);
                    restrictionsList.add(restrictionGmail);
                    restrictionsList.add(restrictionGoogleDocs);
                    // The list is added to the incoming bundle itself, which is then returned as
                    // the result extras.
                    oldRestrictions.putParcelableArrayList(Intent.EXTRA_RESTRICTIONS_LIST, restrictionsList);
                    result.setResult(Activity.RESULT_OK, null, oldRestrictions);
                } else {
                    result.setResult(Activity.RESULT_OK, null, null);
                }
                result.finish();
            }
        }.start();
    }
}
