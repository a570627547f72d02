/*
 * Handles the result of undeleting an account: hides the progress, resets the period's flags and
 * marks the deleted list dirty, then opens the account on the UI thread or shows an error.
 */
package com.jalralio.accountbook;

import I0.DefterApi;
import app.model.Account;

class ShowAccountCallback implements DefterApi.Callback<Account> {
    final ACBookArchive archive;
    final Account account;

    ShowAccountCallback(ACBookArchive archive, Account account) {
      this.archive = archive;
      this.account = account;
    }

    @Override
    public void onResult(Account result) {
      archive.setProgressVisible(false);
      archive.appState().getPeriod().resetFlags();
      archive.appState().getPeriod().sessionFlags.deletedDirty = true;

      if (result.isSuccess()) {
        archive.runOnUiThread(new ShowAccountTask(this));
        return;
      }
      archive.showError(result, "Account");
    }
  }
