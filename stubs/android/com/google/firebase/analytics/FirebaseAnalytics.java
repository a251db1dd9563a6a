// Stand-in for Google's Firebase Analytics, which can't be had here: it takes the app's events and
// drops them instead of sending them to Google. Only the members the app calls.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
    }

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
    }

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String CHARACTER = "character";
        public static final String METHOD = "method";
        public static final String CONTENT_TYPE = "content_type";
    }
}
