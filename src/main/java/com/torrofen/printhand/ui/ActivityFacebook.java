package com.torrofen.printhand.ui;

import android.content.Intent;
import android.os.Bundle;

import com.torrofen.printhand.R;
import com.facebook.CallbackManager;

import javax.net.ssl.HttpsURLConnection;

import app.diagnostics.AppLog;
import net.ssl.TlsSocketFactory;
import utils.ContentTypes;
import utils.LayoutUtils;

public class ActivityFacebook extends com.torrofen.printhand.ui.BaseActivity {
    private String type;
    private CallbackManager callbackManager;

    private void removeDetails() {
        if (LayoutUtils.isDualPane(this)) {
            FragmentDetails fragmentDetails = (FragmentDetails) B().i0(R.id.details);
            if (fragmentDetails != null) {
                try {
                    fragmentDetails.b2();
                    androidx.fragment.app.u_2 transaction = B().n();
                    transaction.o(fragmentDetails);
                    // 4099 is the fragment fade transition.
                    transaction.u(4099);
                    transaction.h();
                } catch (Exception ex) {
                    AppLog.e(ex);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forward every result so the Facebook SDK callbacks registered on this manager receive
        // their login results.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook);
        // Wrap the default factory only once, so recreating the activity never stacks one
        // TlsSocketFactory inside another.
        if (!(HttpsURLConnection.getDefaultSSLSocketFactory() instanceof TlsSocketFactory)) {
            HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory()));
        }


        callbackManager = CallbackManager.Factory.create();


        // Removes the details pane once the current session is gone or expired
        new com.facebook.i_2() {
            @Override
            protected void d(com.facebook.a_2 oldProfile, com.facebook.a_2 currentProfile) {
                if (currentProfile == null || currentProfile.B()) {
                    removeDetails();
                }
            }
        };


        type = getIntent().getStringExtra("type");
        // A missing extra becomes the lookup key "null".
        String title = String.valueOf((type == null ? getIntent().getStringExtra("type") : type));
        title = getResources().getString(ContentTypes.titles.get(title).intValue());
        U().u(title);
    }

}
