package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Play in-app review's manager (see ReviewManagerFactory). */
public class ReviewManager {
    private final Context context;

    ReviewManager(Context context) {
        this.context = context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo(Uri.parse("market://details?id=" + context.getPackageName())));
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        // Opens the store page, where the library shows an in-app review card.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, reviewInfo.page));
        return Tasks.forResult(null);
    }
}
