/*
 * On success, stores the requested access as the contact's props and relabels its role button
 * through the profile; a null or failed response shows an error and keeps the contact's old role.
 */
package com.jalralio.accountbook;

import app.model.ApiResponse;

class ShareRoleRunnable implements Runnable {
    final ApiResponse response;
    final ShareRoleCallback callback;

    ShareRoleRunnable(ShareRoleCallback shareRoleCallback, ApiResponse apiResponse) {
        this.callback = shareRoleCallback;
        this.response = apiResponse;
    }

    @Override
    public void run() {
        ApiResponse apiResponse = this.response;
        if (apiResponse != null && apiResponse.isSuccess()) {
            ShareRoleCallback shareRoleCallback = this.callback;
            shareRoleCallback.member.props = shareRoleCallback.role;
            ACBookProfile.updateShareRoleButton(shareRoleCallback.owner, shareRoleCallback.button, shareRoleCallback.member);
            return;
        }
        this.callback.owner.showError(apiResponse, "BookProfile");
    }
}
