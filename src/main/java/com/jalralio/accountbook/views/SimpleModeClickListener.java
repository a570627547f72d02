/*
 * Handles clicks on the coachmark's simple-mode button. With a workspace, it asks storage to save
 * mode 2 for the current settings id and leaves SimpleModeCallback to finish; without one, it
 * closes the dialog and reports true itself.
 */
package com.jalralio.accountbook.views;

import com.jalralio.accountbook.BaseActivity;

import I0.DefterApi;
import app.model.Workspace;

import android.app.Dialog;
import android.view.View;

class SimpleModeClickListener implements View.OnClickListener
{
    /**
     * These fields are package-visible so SimpleModeCallback can read them when the storage result
     * arrives.
     */
    final Workspace workspace;
    final BaseActivity activity;
    final boolean compact;
    final Dialog dialog;

    final DefterApi.Callback callback;

    SimpleModeClickListener(Workspace workspace, BaseActivity activity, boolean compact, Dialog dialog, DefterApi.Callback callback)
    {
        this.workspace = workspace;
        this.activity = activity;
        this.compact = compact;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onClick(View paramView)
    {
        if (workspace != null)
        {
            // 2 = simple usage mode
            activity.getStorage().updateBookUnit(activity.currentSettings().id, 2, new SimpleModeCallback(this));
        }
        else
        {
            // Without a workspace there is nothing to persist, so the outcome matches the callback
            // path: the dialog closes and the result is true.
            dialog.dismiss();

            if (callback != null)
                callback.onResult(true);
        }
    }
}
