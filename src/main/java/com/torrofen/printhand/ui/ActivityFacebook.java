/*
 * Shows a Facebook-backed screen whose action bar title comes from the intent's "type" extra,
 * looked up in MenuConstants.titles as a string resource id. On creation it wraps the process-wide
 * default HTTPS socket factory once and creates the callback manager that receives Facebook result
 * intents. An access token tracker removes the details pane whenever the session becomes null or
 * expires.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torrofen.printhand.R;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;

import javax.net.ssl.HttpsURLConnection;

import app.diagnostics.AppLog;
import security.SocketFactoryWrapper;
import util.MenuConstants;

public class ActivityFacebook extends com.torrofen.printhand.ui.BaseActivity {
    private String type;
    private CallbackManager callbackManager;

    /**
     * Acts only when the details container exists and is visible, as in a two-pane layout; the
     * fragment's content is cleared before removal, and any failure is logged instead of thrown.
     */
    private void removeDetails() {
        View details = findViewById(R.id.details);
        if (details != null && details.getVisibility() == View.VISIBLE) {
            FragmentDetails fragmentDetails = (FragmentDetails) getSupportFragmentManager().findFragmentById(R.id.details);
            if (fragmentDetails != null) {
                try {
                    fragmentDetails.clearContent();
                    androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.remove(fragmentDetails);
                    transaction.setTransition(4099);
                    transaction.commit();
                } catch (Exception ex) {
                    AppLog.e(ex);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are forwarded so the Facebook callbacks registered on callbackManager
        // get them; this relies on onCreate having created the manager.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook);
        // The default factory is static, so the instanceof check stops each new activity from
        // wrapping an already wrapped factory again.
        if (!(HttpsURLConnection.getDefaultSSLSocketFactory() instanceof SocketFactoryWrapper)) {
            HttpsURLConnection.setDefaultSSLSocketFactory(new SocketFactoryWrapper(HttpsURLConnection.getDefaultSSLSocketFactory()));
        }


        callbackManager = CallbackManager.Factory.create();


        // Removes the details pane once the current session is gone or expired
        new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldProfile, AccessToken currentProfile) {
                if (currentProfile == null || currentProfile.isExpired()) {
                    removeDetails();
                }
            }
        };


        type = getIntent().getStringExtra("type");
        // A missing extra becomes the string "null" here, so the key must exist in
        // MenuConstants.titles for the next lookup to yield a resource id.
        String title = String.valueOf((type == null ? getIntent().getStringExtra("type") : type));
        title = getResources().getString(MenuConstants.titles.get(title).intValue());
        getSupportActionBar().setTitle(title);
    }

}
