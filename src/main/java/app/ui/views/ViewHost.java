/*
 * Callbacks a view uses to filter, refresh and close its host, and to reach its activity.
 */
package app.ui.views;

import app.model.Transaction;

import com.jalralio.accountbook.BaseActivity;

public interface ViewHost {
	public void applyFilter(Transaction filter);
	public void refresh();
	public BaseActivity getActivity();
	public void dismiss();
}
