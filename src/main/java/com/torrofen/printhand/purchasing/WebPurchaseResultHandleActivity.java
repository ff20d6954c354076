/*
 * Handles the intent that comes back from a web purchase, whether it creates this activity or
 * reaches one already running, by passing it to PurchaseResultUtils and then closing.
 */
package com.torrofen.printhand.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torrofen.printhand.App;

public class WebPurchaseResultHandleActivity extends Activity {

    private void handleResultIntent(Intent intent) {
        ((App) getApplication()).initialize();
        PurchaseResultUtils.handleResult(this, intent);
        // The activity sets no layout, so it closes as soon as the result is handled.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleResultIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleResultIntent(intent);
    }

}
