/*
 * Turns capability-loading callbacks into Handler messages, so a screen's handler receives
 * progress and the outcome on its own looper.
 */
package helpers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import init.InitResult;
import printing.CapabilitiesListener;

/**
 * Hands a printer selection or driver setup to a screen's handler as messages: 12 progress
 * ("percent"), 10 done, 11 the driver's pack is to be installed (code 7), 15 failed ("message").
 */
public class HandlerCapabilitiesListener implements CapabilitiesListener {
    private final Handler handler;

    public HandlerCapabilitiesListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onProgress(Integer progress, InitResult result) {
        // One call may carry progress, a result or both. Progress is sent first, so the handler
        // sees the last percent before the outcome.
        if (progress != null) {
            Message message = handler.obtainMessage(12);
            message.getData().putInt("percent", progress);
            message.sendToTarget();
        }
        if (result == null) {
            return;
        }
        if (result.success) {
            handler.sendEmptyMessage(10);
        } else if (result.errorCode == 7) {
            handler.sendEmptyMessage(11);
        } else {
            // Only the failure message carries a data bundle; success and error code 7 send empty
            // messages.
            Message message = handler.obtainMessage(15);
            Bundle data = new Bundle();
            data.putString("message", result.errorMessage);
            message.setData(data);
            message.sendToTarget();
        }
    }
}
