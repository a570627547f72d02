/*
 * Receives the result of unsharing a book from a share toggle row: it clears the profile's busy
 * flag at once, then posts ShareRemoveRunnable to the UI thread with the row's index.
 */
package com.jalralio.accountbook;

import I0.DefterApi;

import app.model.ApiResponse;

class ShareRemoveCallback implements DefterApi.Callback {
    final ShareToggleListener listener;
    final int index;

    ShareRemoveCallback(ShareToggleListener toggleListener, int i) {
        this.listener = toggleListener;
        this.index = i;
    }

    @Override
    public void onResult(Object obj) {
        handleResult((ApiResponse) obj);
    }

    public void handleResult(ApiResponse apiResponse) {
        ACBookProfile.setBusy(this.listener.owner, false);
        this.listener.owner.runOnUiThread(new ShareRemoveRunnable(this, apiResponse));
    }
}
