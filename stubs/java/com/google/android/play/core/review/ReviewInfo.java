package com.google.android.play.core.review;

import android.net.Uri;

/** Stand-in for Play in-app review's flow handle (see ReviewManagerFactory). */
public class ReviewInfo {
    final Uri page;

    ReviewInfo(Uri page) {
        this.page = page;
    }
}
