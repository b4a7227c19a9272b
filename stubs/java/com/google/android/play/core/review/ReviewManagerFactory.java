package com.google.android.play.core.review;

import android.content.Context;

/**
 * Stand-in for Play in-app review: the Play Store is not on this machine. The review flow is the
 * app's store page, opened by launchReviewFlow. Only the members MainActivity calls.
 */
public final class ReviewManagerFactory {
    private ReviewManagerFactory() {}

    public static ReviewManager create(Context context) {
        return new ReviewManager(context);
    }
}
