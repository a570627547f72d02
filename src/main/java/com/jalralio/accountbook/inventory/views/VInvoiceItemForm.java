/*
 * Hosts an inline form for one invoice item, where quantity, unit price and a percentage value are
 * typed in directly or through an embedded numpad, and the item's totals are shown as they change.
 * A caller sets activity and listener, calls bindViews once, then calls editItem or showItem. Save
 * or cancel resets and hides the form and reports to the listener. Data moves both ways through
 * updateFields: user edits in the three fields are parsed into the item, while refresh writes the
 * item's values back into the fields. The updatingText flag keeps these two directions from
 * feeding each other through the shared text watcher.
 */
package com.jalralio.accountbook.inventory.views;

import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;

import app.util.AppUtils;

import app.model.ApiResponse;
import app.model.CurrencyInfo;

import app.billing.InvoiceItem;
import app.billing.Product;

import app.ui.views.EditableView;

import app.util.ActivityHolder;

import androidx.activity.result.ActivityResult;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalralio.accountbook.BaseActivity;
import com.jalralio.accountbook.inventory.ACProductProfile;
import com.jalralio.accountbook.views.VNumpad;

public class VInvoiceItemForm extends LinearLayout implements EditableView {

	/**
	 * Receives the item on save, or null on cancel; if it is left null, both buttons just reset
	 * and hide the form.
	 */
	public ItemSaveListener listener = null;
	/**
	 * Must be set before bindViews, which calls hideKeyboard on it, and before any refresh, which
	 * reads the currency from its settings.
	 */
	public BaseActivity activity = null;
	
	/**
	 * Checked by editItem and showItem, which ignore new items while it is true; only setSending
	 * changes it.
	 */
	private boolean sending = false;
	/**
	 * Decides whether updateFields labels the save button with the add text or the save text.
	 */
	private boolean isNew = false;
	private boolean focused = false;
	// set while fields are filled from the item, so the text watcher ignores those changes
	private boolean updatingText = false;
	
	/**
	 * The item being edited; editItem stores the caller's object itself, so edits typed into the
	 * fields change that object directly.
	 */
	private InvoiceItem item = null;
	private VNumpad numpad = null;
	
	Button saveButton = null;
	Button cancelButton = null;
	Button productButton = null;
	Button productProfileButton = null;
	Button calcButton = null;
	EditText quantityField = null;
	Button quantityPadButton = null;
	TextView productLabel = null;
	EditText priceField = null;
	Button pricePadButton = null;
	TextView unitLabel = null;
	TextView totalLabel = null;
	TextView amountLabel = null;
	TextView taxLabel = null;
	EditText discountField = null;
	Button discountPadButton = null;
	TextView discountLabel = null;

	public VInvoiceItemForm(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(LayoutIds.invoiceItemForm, this, true);
	}

	/**
	 * Must run once after inflation and before editItem, showItem or reset, since those use the
	 * numpad and the fields that are looked up here.
	 */
	public void bindViews() {
		
		// An empty click handler makes the form itself clickable, so taps on its background are
		// taken by the form.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
			}
		});
		
		numpad = findViewById(ResourceIds.numpad);
		numpad.bind(this);
		numpad.setNumpadVisible(false);

		saveButton = findViewById(ResourceIds.saveButton);
		cancelButton = findViewById(ResourceIds.cancelButton);
		productButton = findViewById(ResourceIds.productButton);
		productProfileButton = findViewById(ResourceIds.productProfileButton);
		calcButton = findViewById(ResourceIds.calcButton);
		quantityField = findViewById(ResourceIds.quantityField);
		quantityPadButton = findViewById(ResourceIds.quantityPadButton);
		productLabel = findViewById(ResourceIds.productLabel);
		priceField = findViewById(ResourceIds.priceField);
		pricePadButton = findViewById(ResourceIds.pricePadButton);
		unitLabel = findViewById(ResourceIds.unitLabel);
		amountLabel = findViewById(ResourceIds.amountLabel);
		taxLabel = findViewById(ResourceIds.taxLabel);
		discountField = findViewById(ResourceIds.discountField);
		discountPadButton = findViewById(ResourceIds.discountPadButton);
		discountLabel = findViewById(ResourceIds.discountLabel);
		
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is notified before reset, so it receives the item holding the
				// values last parsed from the fields.
				if (VInvoiceItemForm.this.listener != null) {
					VInvoiceItemForm.this.listener.onSave(VInvoiceItemForm.this.item);
				}
				VInvoiceItemForm.this.reset();
				VInvoiceItemForm.this.setVisible(false);
			}
		});
		
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Resets and hides first, then passes null so the listener can tell a cancel from
				// a save.
				VInvoiceItemForm.this.reset();
				VInvoiceItemForm.this.setVisible(false);
				if (VInvoiceItemForm.this.listener != null) {
					VInvoiceItemForm.this.listener.onSave(null);
				}
			}
		});
		
		final TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// Skips changes made by updateFields(false) itself; without this, each setText
				// there would re-parse half-written fields back into the item.
				if (VInvoiceItemForm.this.updatingText) {
					return;
				}
				
				// Any typed change parses all three fields into the item and recomputes the
				// totals.
				VInvoiceItemForm.this.updateFields(true);
			}
		};
		
		quantityField.addTextChangedListener(textWatcher);
		priceField.addTextChangedListener(textWatcher);
		discountField.addTextChangedListener(textWatcher);
		
		View.OnFocusChangeListener focusListener = new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focused) {
				// Only gaining focus shows the numpad; losing focus leaves it as it is.
				if (focused) {
					numpad.setNumpadVisible(focused);
				}
			}
		};
		
		quantityField.setOnFocusChangeListener(focusListener);
		priceField.setOnFocusChangeListener(focusListener);
		discountField.setOnFocusChangeListener(focusListener);
		
		// Each pad button hands its own field to focusAtEnd.
		pricePadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				focusAtEnd(priceField);
			}
		});
		
		quantityPadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				focusAtEnd(quantityField);
			}
		});

		discountPadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				focusAtEnd(discountField);
			}
		});

		productProfileButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Opens the profile only for an item with a product, which the result handler in
				// openProductProfile relies on when it reads item.product.id.
				if (item != null && item.product != null) {
					openProductProfile(item.product);
				}
			}
		});

		calcButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
		
		activity.hideKeyboard(null, false);
	}

	private void closeNumpad() {
		numpad.collapsePanel();
	}
	
	private void refresh() {
		updateFields(false);
	}
	
	@Override
	public boolean isFocused() {
		return this.focused;
	}
	
	/**
	 * Passes the price field to hideKeyboard when the item has no unit price yet, and the quantity
	 * field otherwise, together with the focus flag.
	 */
	public void setFocused(boolean focused) {
		this.focused = focused;
		
		if (this.item != null && this.item.getUnitPrice() == 0.0) {
			activity.hideKeyboard(priceField, focused);
		} else {
			activity.hideKeyboard(quantityField, focused);
		}
	}
	
	/**
	 * Checks the price, quantity and discount fields in that order and returns the first one
	 * holding focus, or null when none does.
	 */
	private EditText getFocusedEditText() {
		EditText focusedInput = null;
		
		if (priceField.hasFocus()) {
			focusedInput = priceField;
		} else if (quantityField.hasFocus()) {
			focusedInput = quantityField;
		} else if (discountField.hasFocus()) {
			focusedInput = discountField;
		}
		
		return focusedInput;
	}
	
	private void focusAtEnd(EditText editText) {
		
		activity.hideKeyboard(editText, true);
		
		if (editText == null) {
			return;
		}
		
		String inputText = String.valueOf(editText.getText());
		
		if (AppUtils.isEmpty(inputText)) {
			return;
		}
		
		// Puts the cursor after the last character, for example at position 4 for 12.5; empty text
		// is left as it is.
		editText.setSelection(inputText.length());
	}
	
	/**
	 * With conversionEnabled true, copies the fields into the item; with false, copies the item
	 * into the fields; both paths then set the calc button and the totals.
	 */
	private void updateFields(boolean conversionEnabled) {
		if (this.item == null) {
			return;
		}
		
		if (this.isNew) {
			saveButton.setText (StringIds.addLabel);
		} else {
			saveButton.setText (StringIds.saveLabel);
		}
		
		CurrencyInfo currency = activity.currentSettings().getCurrency();
		
		boolean conversionNeeded = conversionEnabled;

		if (this.item.product != null) {
			productLabel.setText(this.item.product.unit.symbol);
			productButton.setText(this.item.product.name);
			unitLabel.setText(this.item.product.priceUnit.symbolGlobal);
			productProfileButton.setVisibility(View.VISIBLE);
		} else {
			productProfileButton.setVisibility(View.GONE);
		}
		
		if (conversionEnabled) {
			this.item.amount = AppUtils.getAmount(quantityField); 
			this.item.setUnitPrice (AppUtils.getAmount(priceField));
			// The percentage field feeds the VAT ratio, so an entry of 18 becomes 0.18, and a
			// refresh shows it back as 18.
			this.item.setVatRatio (AppUtils.getAmount(discountField) / 100.0);
			
			// the button shows only when the entered values differ from the product's own
			if (this.item.product != null) {
				conversionNeeded = this.item.product.vatRatio != this.item.getVatRatio()
						|| this.item.product.priceOut != this.item.getUnitPrice();
			} else {
				conversionNeeded = false;
			}
		} else {
			// Raised only for the three setText calls, so the text watcher ignores them, and
			// lowered right after.
			this.updatingText = true;
			quantityField.setText(AppUtils.formatPlain(this.item.amount));
			priceField.setText(AppUtils.formatPlain(this.item.getUnitPrice()));
			discountField.setText(AppUtils.formatPlain(this.item.getVatRatio() * 100.0));
			this.updatingText = false;
			// Values loaded from the item never show the calc button.
			conversionNeeded = false;
		}
		
		calcButton.setVisibility(conversionNeeded ? View.VISIBLE : View.GONE);

		// The base total goes to amountLabel, the tax to taxLabel and the gross total to
		// discountLabel, all in the currency from the current settings.
		AppUtils.showAmount(item.baseTotal(), currency, false, amountLabel, null);
		AppUtils.showAmount(item.taxAmount(), currency, false, taxLabel, null);
		AppUtils.showAmount(item.grossTotal(), currency, false, discountLabel, null);		
	}
	
	@Override
	public void setTextValue(String text) {
		
		// Writes into whichever field has focus and does nothing when none has.
		EditText focusedInput = getFocusedEditText();
		
		if (focusedInput != null) {
			
			if (focusedInput.equals(discountField)) {
				// A percentage above 100 is dropped, so 150 is ignored while 100 is accepted.
				if (AppUtils.parseNumber(text) > 100) {
					return;
				}
			}
			
			focusedInput.setText(text);
			if (AppUtils.isEmpty(text) == false) {
				focusedInput.setSelection(text.length());
			}
		}
	}
	
	@Override
	public String getTextValue() {
		
		EditText focusedInput = getFocusedEditText();
		
		if (focusedInput != null) {
			return String.valueOf(focusedInput.getText());
		}
		
		// An empty string means no field has focus.
		return "";
		
	}
	
	public void editItem (InvoiceItem item) {
		
		if (item == null) {
			return;
		}
		
		if (isSending()) {
			return;
		}

		// Shows the form before loading the item; setItem gets isNew false, so the item is not
		// copied.
		setVisible(true);
		
		closeNumpad();
		setItem (item, false);
		refresh();
	}
	
	public void showItem (InvoiceItem item) {
		if (item == null) {
			return;
		}
		
		if (isSending()) {
			return;
		}
		
		closeNumpad();
		
		// Unlike editItem, this stores the item without setItem and shows the form only after the
		// fields are filled.
		this.item = item;
		refresh();
		
		setVisible (true);
	}

	private void openProductProfile(Product product) {
		// On an OK result, a returned Product replaces the item's product only when the ids match;
		// the fields are then refreshed from the item without being parsed again.
		Intent profileIntent = new Intent(activity, ACProductProfile.class);
		ActivityHolder activityHolder = new ActivityHolder ("acproductprofile");
		activityHolder.data = product;
		activity.launchForResult(profileIntent, activityHolder, new BaseActivity.ParamResultListener() {
			@Override
			public void onResult(ActivityResult r, Intent data, ActivityHolder activityHolder) {
				if (r.getResultCode() == activity.RESULT_OK) {
					ApiResponse response = ActivityHolder.dataOf(activityHolder);
					if (response instanceof Product) {
						Product updatedProduct = (Product)response;
						InvoiceItem selectedItem = VInvoiceItemForm.this.item;
						if (selectedItem.product.id == updatedProduct.id) {
							selectedItem.product = updatedProduct;
							updateFields(false);
						}
					}
				}
			};
		});
	}

	/**
	 * Closes the numpad, rewrites the fields from the current item, clears focus and hides the
	 * numpad panel.
	 */
	public void reset() {
		closeNumpad();
		refresh();
		this.setFocused(false);
		this.numpad.hidePanel();
	}
	
	public void setVisible (boolean visible) {
		if (visible) {
			this.setVisibility(View.VISIBLE);
		} else {
			this.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Keeps the result of item.copy() for a new item, and the given object otherwise.
	 */
	private void setItem(InvoiceItem item, Boolean isNew) {
		if (isNew && item != null) {
			this.item = item.copy();
		} else {
			this.item = item;
		}
	}

	public boolean isSending() {
		return sending;
	}

	private void setSending(boolean sending) {
		this.sending = sending;
	}
	
	@Override
	public BaseActivity getActivity() {
		return activity;
	}
	
	/**
	 * Called with the edited item on save and with null on cancel.
	 */
	public interface ItemSaveListener {
		public void onSave(InvoiceItem item);
	}
}
