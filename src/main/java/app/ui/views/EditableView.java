package app.ui.views;

import com.jalralio.accountbook.BaseActivity;

/**
*
* A view whose value can be read and written as text.
*
*/
public interface EditableView {
	/**
	 * Activity that owns the view, used to resolve colours, strings and dialogs.
	 */
	public BaseActivity getActivity();
	public String getTextValue();
	public void setTextValue(final String value);
}
