/*
 * Click handler for a contact row's share toggle. It finds the contact's position in the loaded
 * book's sharedTo list and reads that entry in shareFlags. It then sends an unshare when the
 * contact is shared, or a share with the contact's stored props when it is not, and passes the
 * index on so the callback can update the flag.
 */
package com.jalralio.accountbook;

import app.model.SharedContact;

import android.view.View;
import android.widget.ImageButton;

class ShareToggleListener implements View.OnClickListener {
    final SharedContact member;
    final ImageButton button;
    final ACBookProfile owner;

    ShareToggleListener(ACBookProfile profile, SharedContact contact, ImageButton imageButton) {
        this.owner = profile;
        this.member = contact;
        this.button = imageButton;
    }

    @Override
    public void onClick(View view) {
        if (ACBookProfile.isBusy(this.owner)) {
            return;
        }
        int indexOf = ACBookProfile.getOriginalBook(this.owner).sharedTo.indexOf(this.member);
        // A contact not found in sharedTo counts as shared: indexOf returns -1, which gives true
        // and sends an unshare.
        boolean z = indexOf > -1 ? ACBookProfile.getShareFlags(this.owner).get(indexOf).booleanValue() : true;
        ACBookProfile.setBusy(this.owner, true);
        if (z) {
            this.owner.getStorage().unshareBook(ACBookProfile.getOriginalBook(this.owner).id, this.member.bookName, new ShareRemoveCallback(this, indexOf));
            BaseActivity.logEvent("BookProfile", "action:unshare");
            return;
        }
        this.owner.getStorage().shareBook(ACBookProfile.getOriginalBook(this.owner).id, this.member.props, this.member.bookName, new ShareAddCallback(this, indexOf));
        BaseActivity.logEvent("BookProfile", "action:unshare");
    }
}
