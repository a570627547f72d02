/*
 * Guards a tap on an item's edit button: unless the form is sending or the account screen shows
 * progress, it posts an ItemEditRunnable to the UI thread, which reads this listener's fields.
 */
package com.jalralio.accountbook.views;

import app.model.Transaction2;

import android.view.View;

import com.jalralio.accountbook.ACAccount;
import com.jalralio.accountbook.VForm;

class ItemActionListener implements View.OnClickListener {

	final VForm form;
	final ACAccount account;
	final Transaction2 item;
	final ItemViewHolder holder;

	ItemActionListener(ItemViewHolder holder, VForm form, ACAccount account, Transaction2 item) {
		this.holder = holder;
		this.form = form;
		this.account = account;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		// A null form is allowed here; only the account must exist.
		if (form != null && form.isSending())
			return;
		if (account == null || account.isProgressShowing())
			return;
		// account is known to be non-null here.
		account.runOnUiThread(new ItemEditRunnable(this));
	}
}
