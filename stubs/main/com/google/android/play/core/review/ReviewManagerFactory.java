// Stand-in for Play's in-app review (the Play Store app is not here): see ReviewManager.
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        // The context is ignored in this stub.
        return new ReviewManager();
    }
}
