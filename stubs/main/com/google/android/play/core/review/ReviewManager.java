// Stand-in for Play's in-app review (the Play Store app is not here): a review flow is always
// granted, and launching it logs that the review dialog was shown.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {
    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    /**
     * This stub only logs, while Play's flow may show the dialog or quietly skip it.
     */
    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i("ReviewManager", "review dialog shown for " + activity.getPackageName());
        return Tasks.forResult(null);
    }
}
