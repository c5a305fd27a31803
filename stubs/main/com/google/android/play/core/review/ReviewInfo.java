// Stand-in for Play's in-app review (the Play Store app is not here): see ReviewManager.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
