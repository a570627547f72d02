/*
 * Carries the contact, the requested access and the role button from changeShare until the share
 * request returns. It then clears the busy flag and posts ShareRoleRunnable to the UI thread,
 * which applies the role only if the request succeeded.
 */
package com.jalralio.accountbook;

import I0.DefterApi;

import app.model.ApiResponse;
import app.model.SharedContact;
import app.model.UserAccess;

import android.widget.Button;

class ShareRoleCallback implements DefterApi.Callback {

    final SharedContact member;
    final ACBookProfile owner;
    final UserAccess role;
    final Button button;

    ShareRoleCallback(ACBookProfile bookProfile, SharedContact sharedContact, UserAccess userAccess, Button button) {
        this.owner = bookProfile;
        this.member = sharedContact;
        this.role = userAccess;
        this.button = button;
    }

    @Override
    public void onResult(Object obj) {
        handleResult((ApiResponse) obj);
    }

    public void handleResult(ApiResponse apiResponse) {
        ACBookProfile.setBusy(this.owner, false);
        this.owner.runOnUiThread(new ShareRoleRunnable(this, apiResponse));
    }
}
