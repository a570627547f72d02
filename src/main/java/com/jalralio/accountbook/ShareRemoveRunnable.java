/*
 * Runs on the UI thread after an unshare. On success it flags the app for sync, switches the
 * toggle to the unshared icon and tint, and sets the contact's shareFlags entry to false; a null
 * or failed response shows an error and leaves the row as it was.
 */
package com.jalralio.accountbook;

import app.model.ApiResponse;

import app.res.ColorIds;
import app.res.DrawableRes;

class ShareRemoveRunnable implements Runnable {
    final ApiResponse response;
    final ShareRemoveCallback callback;

    ShareRemoveRunnable(ShareRemoveCallback shareRemoveCallback, ApiResponse apiResponse) {
        this.callback = shareRemoveCallback;
        this.response = apiResponse;
    }

    @Override
    public void run() {
        if (this.response != null && this.response.isSuccess()) {
            this.callback.listener.owner.appState().canSync = true;
            this.callback.listener.button.setImageResource(DrawableRes.unsharedIcon);
            ShareToggleListener shareToggleListener = this.callback.listener;
            shareToggleListener.button.setColorFilter(shareToggleListener.owner.colorOf(ColorIds.unsharedTint));
            ACBookProfile.getShareFlags(this.callback.listener.owner).set(this.callback.index, Boolean.FALSE);
            return;
        }
        this.callback.listener.owner.showError(this.response, "BookProfile");
    }
}
