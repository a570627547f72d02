/*
 * Runs on the UI thread after ItemActionListener's checks, loading the listener's item into the
 * form when idle, opening the edit form and logging two analytics events.
 */
package com.jalralio.accountbook.views;

import app.util.Analytics;

class ItemEditRunnable implements Runnable {

	final ItemActionListener listener;

	ItemEditRunnable(ItemActionListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		if (listener.form != null) {
			listener.form.bindItemIfIdle(listener.item);
			listener.account.updateEditForm(true);
			Analytics.logEventWithParams("Account", "action:item-edit");
			Analytics.logEventWithParams("Feature", "feature:item-edit");
		}
	}
}
