/*
 * Receives the result of re-sharing a book from a share toggle row: it clears the profile's busy
 * flag at once, then posts ShareAddRunnable to the UI thread with the row's index.
 */
package com.jalralio.accountbook;

import I0.DefterApi;

import app.model.ApiResponse;

class ShareAddCallback implements DefterApi.Callback {
    final ShareToggleListener listener;
    final int index;

    ShareAddCallback(ShareToggleListener toggleListener, int i) {
        this.listener = toggleListener;
        this.index = i;
    }

    @Override
    public void onResult(Object obj) {
        handleResult((ApiResponse) obj);
    }

    public void handleResult(ApiResponse apiResponse) {
        ACBookProfile.setBusy(this.listener.owner, false);
        this.listener.owner.runOnUiThread(new ShareAddRunnable(this, apiResponse));
    }
}
