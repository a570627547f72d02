/*
 * Finishes the coachmark's normal-mode choice once storage reports back. It reads everything it
 * needs from the NormalModeClickListener that created it.
 */
package com.jalralio.accountbook.views;

import I0.DefterApi;
import app.model.ApiResponse;
import app.util.Analytics;

class NormalModeCallback implements DefterApi.Callback
{
    final NormalModeClickListener clickListener;

    NormalModeCallback(NormalModeClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    public void handleResult(ApiResponse response)
    {
        if (response.isSuccess())
        {
            clickListener.workspace.displayMode = 1;

            // compact holds the workspace's compact state from when the dialog opened, so the
            // event is logged only if that state has since changed.
            if (clickListener.compact != clickListener.workspace.isCompact())
                Analytics.logEventWithParams("Coachmark", "change-usage-mode:normal");
        }

        // This also runs when the update fails, so the dialog always closes and the caller always
        // hears false.
        clickListener.dialog.dismiss();

        if (clickListener.callback != null)
            clickListener.callback.onResult(false);
    }

    @Override
    public void onResult(Object result)
    {
        // The result must be an ApiResponse, or the cast throws ClassCastException.
        handleResult((ApiResponse)result);
    }
}
