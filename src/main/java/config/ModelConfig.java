/*
 * Keeps one application Context in a static field for code that has no context of its own. init
 * must run before getContext, which otherwise throws.
 */
package config;

import android.content.Context;

/**
 * Settings shared by the message model: the context through which part data that is kept by the
 * telephony provider (rather than in memory) is read.
 */
public class ModelConfig {

    private static Context context;

    public static void init(Context context) {
        // The application context is stored rather than the caller's, so the static field never
        // holds on to an activity.
        ModelConfig.context = context.getApplicationContext();
    }

    public static Context getContext() {
        if (context == null) {
            throw new IllegalStateException("ModelConfig.init was not called");
        }
        return context;
    }
}
