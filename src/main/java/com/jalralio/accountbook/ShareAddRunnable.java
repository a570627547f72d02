/*
 * Runs on the UI thread after a re-share. On success it flags the app for sync, switches the
 * toggle to the shared icon and tint, and sets the contact's shareFlags entry to true; a null or
 * failed response shows an error and leaves the row as it was.
 */
package com.jalralio.accountbook;

import app.model.ApiResponse;

import app.res.ColorIds;
import app.res.DrawableRes;

class ShareAddRunnable implements Runnable {
    final ApiResponse response;
    final ShareAddCallback callback;

    ShareAddRunnable(ShareAddCallback shareAddCallback, ApiResponse apiResponse) {
        this.callback = shareAddCallback;
        this.response = apiResponse;
    }

    @Override
    public void run() {
        if (this.response != null && this.response.isSuccess()) {
            this.callback.listener.owner.appState().canSync = true;
            this.callback.listener.button.setImageResource(DrawableRes.sharedIcon);
            ShareToggleListener shareToggleListener = this.callback.listener;
            shareToggleListener.button.setColorFilter(shareToggleListener.owner.colorOf(ColorIds.sharedTint));
            ACBookProfile.getShareFlags(this.callback.listener.owner).set(this.callback.index, Boolean.TRUE);
            return;
        }
        this.callback.listener.owner.showError(this.response, "BookProfile");
    }
}
