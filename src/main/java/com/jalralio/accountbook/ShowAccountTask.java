/*
 * Opens the restored account held by the callback from its archive activity, and is run on the UI
 * thread.
 */
package com.jalralio.accountbook;

class ShowAccountTask implements Runnable {
    final ShowAccountCallback callback;

    ShowAccountTask(ShowAccountCallback callback) {
      this.callback = callback;
    }

    @Override
    public void run() {
      ACAccount.launchAccount(callback.account, callback.archive);
    }
  }
