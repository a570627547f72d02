/*
 * Lets the user edit a TransactionFilter through an inflated filter layout: transaction type,
 * account type, account, category, sort order, date interval and, in periodic reports, a period
 * type. The caller sets mode, entityKind, includeDefaults, activity and listener, may call
 * setFilter, and then calls bindViews, which looks up the child views, wires every click handler,
 * hides rows by mode and calls refreshAll. Each picker dialog or launched screen writes its choice
 * straight into the view's own filter and then repaints the matching label. OK hands that filter
 * to the listener, and Cancel hands it null.
 */
package com.jalralio.accountbook;

import app.model.Account;
import app.model.Category;
import app.model.DateRangeFilter;
import app.model.DateRangeFilter.DateRangePreset;
import app.model.ApiResponse;
import app.model.AccountSnapshot.EntityType;
import app.model.PeriodTotal.PeriodType;
import app.model.Workspace.PlanSize;
import app.model.TransactionType;

import app.res.Colors;
import app.res.Ids;
import app.res.Layouts;
import app.res.Strings;

import I0.DefterApi.Callback;

import app.util.ActivityHolder;
import app.util.Analytics;
import app.util.AppUtils;
import app.util.TransactionFilter;
import app.util.TransactionFilter.Sort;
import app.util.TransactionFilter.SortKey;
import app.util.TransactionFilter.SortOrder;

import com.jalralio.accountbook.views.DialogBuilder;
import com.jalralio.accountbook.views.ListDialogView;
import com.jalralio.accountbook.views.ListDialogView.ListItem;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class FilterView extends LinearLayout {
	/**
	 * Decides which rows bindViews hides and which option lists the dialogs offer. PeriodicReport
	 * makes transaction type, account type and account clear one another, Search gets a default
	 * sort in setFilter, and Interval relabels OK and ignores account taps.
	 */
	public enum FilterMode { History, PeriodicReport, Interval, Search }

	/**
	 * Gets the edited filter on OK and null on Cancel. While it is null, both buttons only log the
	 * tap.
	 */
	public FilterListener listener = null;
	/**
	 * Must be set before bindViews, because refreshAll can reach activity.resolveString through
	 * updateSortText, and every picker dialog dereferences it.
	 */
	public BaseActivity activity = null;

	/**
	 * Stays null until setFilter or bindViews fills it. The update methods and handlers
	 * dereference it without checks, so they only work after bindViews.
	 */
	private TransactionFilter filter = null;
	/**
	 * The four type lists are chosen in showTxnTypes by mode and plan size. The dialog's selected
	 * index maps back into the same array.
	 */
	private TransactionType[] allTxnTypes = new TransactionType[] { TransactionType.INCOME_EXPENSE, TransactionType.IN_OUT, TransactionType.BUY_SELL, TransactionType.SELL_COLLECT, TransactionType.INCOME_ANY, TransactionType.EXPENSE_ANY, TransactionType.PAYMENT, TransactionType.COLLECTION };
	private TransactionType[] homeTxnTypes = new TransactionType[] { TransactionType.INCOME_EXPENSE, TransactionType.IN_OUT, TransactionType.INCOME_ANY, TransactionType.EXPENSE_ANY };
	private TransactionType[] periodicTxnTypes = new TransactionType[] { TransactionType.INCOME_EXPENSE, TransactionType.IN_OUT, TransactionType.BUY_SELL };
	private TransactionType[] periodicHomeTxnTypes = new TransactionType[] { TransactionType.INCOME_EXPENSE, TransactionType.IN_OUT };
	
	private View header = null;

	private LinearLayout typeRow = null;

	private Button okButton = null;
	private Button cancelButton = null;

	private TextView txnTypeText = null;
	private Button txnTypeButton = null;
	private ImageButton txnTypeClearButton = null;

	private TextView accountTypeText = null;
	private Button accountTypeButton = null;
	private ImageButton accountTypeClearButton = null;

	private TextView accountText = null;
	private Button accountButton = null;
	private ImageButton accountClearButton = null;
	
	private TextView categoryText = null;
	private Button categoryButton = null;
	private ImageButton categoryClearButton = null;
	
	private View searchSection = null;
	
	private TextView sortText = null;
	private TextView sortDetailText = null;
	private Button sortButton = null;
	private ImageButton sortClearButton = null;
	
	private TextView intervalTypeText = null;
	private Button intervalTypeButton = null;

	private TextView startDateText = null;
	private Button startDateButton = null;
	private TextView endDateText = null;
	private Button endDateButton = null;
	
	/**
	 * Only used when bindViews has to create a fresh filter, where it goes to resetDateRange. A
	 * filter passed through setFilter ignores it.
	 */
	public boolean includeDefaults = true;
	public FilterMode mode = FilterMode.History;
	/**
	 * Chooses which sort keys showSortOptions offers, the default sort in Search mode, and the
	 * wording that Sort.labelFor and detailFor return.
	 */
	public EntityType entityKind = EntityType.account;

	private LinearLayout periodRow = null;
	private TextView periodTypeText = null;
	private Button periodButton = null;

	/**
	 * Inflates the layout into this view. Child views are not looked up until bindViews, so the
	 * field references stay null until then.
	 */
	public FilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(Layouts.view_filter, this, true);
	}
	
	private void showAccountTypes()  {
		ArrayList<ListItem> ls = new ArrayList<ListItem>();
		// PeriodicReport lists sortCodes and other modes list accountCodes. The array is final so
		// the callback can map selected.index back to the code that was shown.
		final int[] typeCodes = mode == FilterMode.PeriodicReport ? TransactionFilter.sortCodes : TransactionFilter.accountCodes;
		// With no filter, -1 is compared, so no row is marked selected unless a listed code is -1.
		int filterType = filter != null ? filter.accountType : -1;
		for (int at : typeCodes) {
			ListItem ai = new ListItem(Account.typeName(at).toUpperCase());
			// The icon goes in the item's count field.
			ai.count = Account.typeIcon(at);
			ai.selected = (at == filterType);
			ls.add(ai);
		}
		ListDialogView.showSimpleDialog(activity, activity.resolveString(Strings.account_type), ls, new ListDialogView.ItemCallback() {
			@Override
			public void onItemSelected(ListItem selected) {
				// A null pick or an index outside typeCodes leaves the filter and labels
				// untouched.
				if (selected != null && selected.index > -1 && typeCodes.length > selected.index) {
					filter.accountType = typeCodes[selected.index];
					// In periodic reports, a real account type drops the account and transaction
					// type so that only one grouping applies. Picking code -1 keeps them.
					if (filter.accountType != -1 && mode == FilterMode.PeriodicReport) {
						filter.account = null;
						filter.txnType = null;
					}
					refreshAll();
				}
			}
		});
	}
	
	private void showCategories() {
		// Only a non-null Category that reports isValid replaces the current one. Only the
		// category label is repainted, not the whole form.
		ACCategories.launchWithCallback(activity, "readonly", new Callback() {
			@Override
			public void onResult(Object data) {
				Category ct = (Category) data;
				if (ct != null && ct.isValid()) {
					filter.category = ct;
					updateCategoryText();
				}
			}
		});
	}
	
	private void showIntervals() {
		DateRangeFilter vt = filter != null ? filter.dateRange : null;
		ArrayList<ListItem> ts = new ArrayList<ListItem>();
		// PeriodicReport offers selectablePresets, and every other mode offers allPresets.
		final DateRangePreset[] presets = getIntervalTypes();
		for (DateRangePreset pt : presets) {
			ts.add(new ListItem(DateRangeFilter.getPresetLabel(pt), "", DateRangeFilter.getPresetTitle(pt)));
		}
		ListDialogView.showSimpleDialog(activity, activity.resolveString(Strings.interval), ts, new ListDialogView.ItemCallback() {
			@Override
			public void onItemSelected(ListItem selected) {
				if (selected != null && selected.index > -1 && presets.length > selected.index) {
					DateRangePreset pt = presets[selected.index];
					// A new range is built from the preset, so any start or end date picked by
					// hand is replaced.
					DateRangeFilter rv = new DateRangeFilter(pt);
					filter.dateRange = rv;
					updateIntervalText(pt);
				}
			}
		});
	}

	/**
	 * The item's own action applies the sort and repaints its label. This is why the dialog
	 * callback in showSortOptions is empty.
	 */
	private ListItem createSortItem(final Sort sort, final EntityType entityKind) {
		return new ListItem(sort.labelFor(entityKind), "", sort.detailFor(entityKind), new ListDialogView.ItemAction() {
			@Override
			public void run() {
				filter.sort = sort;
				updateSortText();
			}
		});
	}
	
	/**
	 * Builds the list in key order. For example, account gets Alphabetic, Date, UpdateDate and
	 * Amount, ascending and descending each, so 8 items. Product gets Alphabetic, Date, Amount and
	 * Price, also 8. Contact gets Alphabetic and Date, so 4. Any other kind gets only the two Date
	 * items.
	 */
	private void showSortOptions() {
		ArrayList<ListItem> sItems = new ArrayList<ListItem>();
		
		switch (entityKind) {
		case account:
		case contact:
		case product:
			sItems.add(createSortItem(new Sort(SortKey.Alphabetic, SortOrder.Ascending), entityKind));
			sItems.add(createSortItem(new Sort(SortKey.Alphabetic, SortOrder.Descending), entityKind));
			break;
		}
		
		sItems.add(createSortItem(new Sort(SortKey.Date, SortOrder.Ascending), entityKind));
		sItems.add(createSortItem(new Sort(SortKey.Date, SortOrder.Descending), entityKind));
		
		switch (entityKind) {
		case account:
			sItems.add(createSortItem(new Sort(SortKey.UpdateDate, SortOrder.Ascending), entityKind));
			sItems.add(createSortItem(new Sort(SortKey.UpdateDate, SortOrder.Descending), entityKind));
			break;
		}

		switch (entityKind) {
		case account:
			sItems.add(createSortItem(new Sort(SortKey.Amount, SortOrder.Ascending), entityKind));
			sItems.add(createSortItem(new Sort(SortKey.Amount, SortOrder.Descending), entityKind));
			break;
		case product:
			sItems.add(createSortItem(new Sort(SortKey.Amount, SortOrder.Ascending), entityKind));
			sItems.add(createSortItem(new Sort(SortKey.Amount, SortOrder.Descending), entityKind));
			sItems.add(createSortItem(new Sort(SortKey.Price, SortOrder.Ascending), entityKind));
			sItems.add(createSortItem(new Sort(SortKey.Price, SortOrder.Descending), entityKind));
			break;
		}
		
		// The selection itself needs no handling here, since each item's action has already run.
		ListDialogView.showSimpleDialog(activity, activity.resolveString(Strings.sort), sItems, new ListDialogView.ItemCallback() {
			@Override
			public void onItemSelected(ListItem selected) {
			}
		});
	}
		
	private void showTxnTypes() {
		ArrayList<ListItem> ls = new ArrayList<ListItem>();
		TransactionType[] types;
		// Plan size Home narrows both lists. For example, a Home plan in PeriodicReport mode
		// offers only INCOME_EXPENSE and IN_OUT.
		if (mode == FilterMode.PeriodicReport) {
			types = activity.currentSettings().planSize == PlanSize.Home ? periodicHomeTxnTypes : periodicTxnTypes;
		} else {
			types = activity.currentSettings().planSize == PlanSize.Home ? homeTxnTypes : allTxnTypes;
		}
		// With no filter, nothing is preselected, because null matches no listed type.
		TransactionType filterType = filter != null ? filter.txnType : null;
		for (TransactionType tt : types) {
			ListItem ai = new ListItem(tt.getLabel().toUpperCase());
			ai.selected = (tt == filterType);
			ls.add(ai);
		}
		final TransactionType[] choices = types;
		ListDialogView.showSimpleDialog(activity, activity.resolveString(Strings.transaction_type), ls, new ListDialogView.ItemCallback() {
			@Override
			public void onItemSelected(ListItem selected) {
				if (selected != null && selected.index > -1 && choices.length > selected.index) {
					filter.txnType = choices[selected.index];
					// A transaction type chosen in a periodic report clears the account and resets
					// account type to -1. In other modes all three can be combined.
					if (mode == FilterMode.PeriodicReport) {
						filter.account = null;
						filter.accountType = -1;
					}
					refreshAll();
				}
			}
		});
	}
	
	/**
	 * Opens ACSearch limited to accounts, with its add button hidden. The result comes back later
	 * through the listener, not from this method.
	 */
	private void pickAccount() {
		Intent intent = new Intent(activity, ACSearch.class);
		ACSearch.SearchArguments args = new ACSearch.SearchArguments();
		args.searchType = EntityType.account;
		args.hideAddButton = true;
		args.tag = "filter";
		activity.launchForResult(intent, args, new BaseActivity.ParamResultListener() {
			@Override
			public void onResult(androidx.activity.result.ActivityResult result, Intent data, ActivityHolder dataOut) {
				// Anything but RESULT_OK is ignored, and so is a returned entity that is not an
				// Account. The filter only changes when an Account comes back.
				if (result.getResultCode() == BaseActivity.RESULT_OK) {
					dataOut = ActivityHolder.unwrap(dataOut);
					if (dataOut != null && dataOut.getData() != null) {
						ApiResponse entity = dataOut.getData();
						if (entity instanceof Account) {
							Account account = (Account) entity;
							if (account != null) {
								filter.account = account;
								// PeriodicReport clears both transaction type and account type,
								// History clears only account type, and Search and Interval keep
								// both. A full refresh then repaints them.
								if (mode == FilterMode.PeriodicReport) {
									filter.txnType = null;
									filter.accountType = -1;
								} else if (mode == FilterMode.History) {
									filter.accountType = -1;
								}
								refreshAll();
							}
						}
					}
				}
			}});			
		Analytics.logEventWithParams("Book", "showaccountlist:debts");
	}
	
	private DateRangePreset[] getIntervalTypes() {
		// Used by showIntervals so the preset list shown and the index lookup come from the same
		// array.
		return mode == FilterMode.PeriodicReport ? DateRangeFilter.selectablePresets : DateRangeFilter.allPresets;
	}
	
	private void updateAccountText() {
		if (filter.account != null) {
			accountText.setText(filter.account.name);
			accountText.setTextColor(AppUtils.getColor(getContext(), Colors.text_primary));
			accountClearButton.setVisibility(View.VISIBLE);
		} else {
			accountText.setText("");
			accountText.setTextColor(AppUtils.getColor(getContext(), Colors.text_hint));
			accountClearButton.setVisibility(View.GONE);
		}
	}
	
	private void updateAccountTypeText() {
		// Only positive codes and the special -99 get a label and a clear button. Zero, -1 and
		// other negatives show the empty hint state.
		if (filter.accountType > 0 || filter.accountType == -99) {
			accountTypeText.setText(Account.typeName(filter.accountType).toUpperCase());
			accountTypeText.setTextColor(AppUtils.getColor(getContext(), Colors.text_primary));
			accountTypeClearButton.setVisibility(View.VISIBLE);
		} else {
			accountTypeText.setText("");
			accountTypeText.setTextColor(AppUtils.getColor(getContext(), Colors.text_hint));
			accountTypeClearButton.setVisibility(View.GONE);
		}
	}
	
	private void updateCategoryText() {
		if (filter.category != null) {
			categoryText.setText(filter.category.name.toUpperCase());
			categoryText.setTextColor(AppUtils.getColor(getContext(), Colors.text_primary));
			categoryClearButton.setVisibility(View.VISIBLE);
		} else {
			categoryText.setText("");
			categoryText.setTextColor(AppUtils.getColor(getContext(), Colors.text_hint));
			categoryClearButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A null preset keeps the current interval label, while both date labels are always redrawn
	 * from filter.dateRange. That range must be non-null here, which refreshAll ensures before its
	 * call.
	 */
	private void updateIntervalText(DateRangePreset pt) {
		if (pt != null) {
			intervalTypeText.setText(DateRangeFilter.getPresetLabel(pt));
		}
		DateRangeFilter dt = filter.dateRange;
		if (dt.startDate == null) {
			startDateText.setText("");
			startDateText.setTextColor(AppUtils.getColor(getContext(), Colors.text_hint));
		} else {
			startDateText.setTextColor(AppUtils.getColor(getContext(), Colors.text_primary));
			startDateText.setText(AppUtils.formatDate(dt.startDate));
		}
		if (dt.endDate == null) {
			// An open end after a set start reads as no end date in primary color. When both
			// bounds are open, both labels fall back to empty hints.
			if (dt.startDate != null) {
				endDateText.setText(Strings.no_end_date);
				endDateText.setTextColor(AppUtils.getColor(getContext(), Colors.text_primary));
			} else {
				endDateText.setText("");
				endDateText.setTextColor(AppUtils.getColor(getContext(), Colors.text_hint));
			}
		} else {
			endDateText.setTextColor(AppUtils.getColor(endDateButton.getContext(), Colors.text_primary));
			endDateText.setText(AppUtils.formatDate(dt.endDate));
		}
	}

	private void updatePeriodTypeText() {
		// Repainting rewrites PeriodType.None to Monthly in the filter itself. A periodic report
		// opened with None therefore returns Monthly on OK.
		if (filter.periodType == PeriodType.None) {
			filter.periodType = PeriodType.Monthly;
		}
		switch (filter.periodType) {
		case Daily:
			periodTypeText.setText(Strings.daily);
			break;
		case Weekly:
			periodTypeText.setText(Strings.weekly);
			break;
		case Monthly:
			periodTypeText.setText(Strings.monthly);
			break;
		case Annual:
			periodTypeText.setText(Strings.annual);
			break;
		}
	}
	
	private void updateSortText() {
		Sort st = filter.sort;
		// A sort only shows when the filter is not empty. Otherwise the default label and hint
		// color appear even if a sort object is set.
		if (st != null && !filter.isEmpty()) {
			sortText.setText(filter.sort.labelFor(entityKind));
			sortDetailText.setVisibility(View.VISIBLE);
			sortDetailText.setText(filter.sort.detailFor(entityKind));
			sortText.setTextColor(AppUtils.getColor(getContext(), Colors.text_primary));
			sortClearButton.setVisibility(View.VISIBLE);
		} else {
			sortText.setText(activity.resolveString(Strings.default_sort));
			sortText.setTextColor(AppUtils.getColor(getContext(), Colors.text_hint));
			sortDetailText.setText("");
			sortDetailText.setVisibility(View.GONE);
			sortClearButton.setVisibility(View.GONE);
		}
	}
	
	private void updateTxnTypeText() {
		if (filter.txnType != null) {
			txnTypeText.setText((""+filter.txnType.getLabel()).toUpperCase());
			txnTypeText.setTextColor(AppUtils.getColor(getContext(), Colors.text_primary));
			txnTypeClearButton.setVisibility(View.VISIBLE);
		} else {
			txnTypeText.setText("");
			txnTypeText.setTextColor(AppUtils.getColor(getContext(), Colors.text_hint));
			txnTypeClearButton.setVisibility(View.GONE);
		}
	}

	private void ensureDefaultSort() {
		// Only applies in Search mode, when there is no sort or the filter is empty. Named
		// entities (account, contact, product) default to alphabetical ascending, and every other
		// kind to newest date first.
		if ((filter.sort == null || filter.isEmpty()) && mode == FilterMode.Search) {
			filter.sort = new Sort();
			switch (entityKind) {
			case account:
			case contact:
			case product:
				filter.sort.key = SortKey.Alphabetic;
				filter.sort.order = SortOrder.Ascending;
				break;
			default:
				filter.sort.key = SortKey.Date;
				filter.sort.order = SortOrder.Descending;
			}
		}
	}

	/**
	 * Runs ensureDefaultSort with the current mode and entityKind, so those fields must be set
	 * first. Passing null makes bindViews build a new filter.
	 */
	public void setFilter(TransactionFilter flt) {
		if (flt == null) {
			filter = flt;
		} else {
			filter = flt.copy();
			ensureDefaultSort();
		}
	}

	public interface FilterListener {
		void onFilterResult(TransactionFilter filter);
	}

	public void bindViews()  {
		// A fresh filter gets its date range from resetDateRange using includeDefaults.
		if (filter == null) {
			filter = new TransactionFilter();
			filter.resetDateRange(includeDefaults);
		}
		header = findViewById(Ids.filter_header);
		typeRow = (LinearLayout) findViewById(Ids.type_row);
		okButton = (Button) findViewById(Ids.ok_button);
		cancelButton = (Button) findViewById(Ids.cancel_button);
		categoryText = (TextView) findViewById(Ids.category_text);
		categoryButton = (Button) findViewById(Ids.category_button);
		categoryClearButton = (ImageButton) findViewById(Ids.category_clear_button);
		txnTypeText = (TextView) findViewById(Ids.txn_type_text);
		txnTypeButton = (Button) findViewById(Ids.txn_type_button);
		txnTypeClearButton = (ImageButton) findViewById(Ids.txn_type_clear_button);
		accountTypeText = (TextView) findViewById(Ids.account_type_text);
		accountTypeButton = (Button) findViewById(Ids.account_type_button);
		accountTypeClearButton = (ImageButton) findViewById(Ids.account_type_clear_button);
		accountText = (TextView) findViewById(Ids.account_text);
		accountButton = (Button) findViewById(Ids.account_button);
		accountClearButton = (ImageButton) findViewById(Ids.account_clear_button);
		searchSection = (View) findViewById(Ids.search_section);
		sortText = (TextView) findViewById(Ids.sort_text);
		sortDetailText = (TextView) findViewById(Ids.sort_detail_text);
		sortButton = (Button) findViewById(Ids.sort_button);
		sortClearButton = (ImageButton) findViewById(Ids.sort_clear_button);
		intervalTypeText = (TextView) findViewById(Ids.interval_type_text);
		intervalTypeButton = (Button) findViewById(Ids.interval_type_button);
		startDateText = (TextView) findViewById(Ids.start_date_text);
		startDateButton = (Button) findViewById(Ids.start_date_button);
		endDateText = (TextView) findViewById(Ids.end_date_text);
		endDateButton = (Button) findViewById(Ids.end_date_button);
		periodRow = (LinearLayout) findViewById(Ids.period_row);
		periodTypeText = (TextView) findViewById(Ids.period_type_text);
		periodButton = (Button) findViewById(Ids.period_button);

		// Clear buttons start hidden. refreshAll below shows those whose filter field is set.
		txnTypeClearButton.setVisibility(View.GONE);
		accountTypeClearButton.setVisibility(View.GONE);
		accountClearButton.setVisibility(View.GONE);
		categoryClearButton.setVisibility(View.GONE);

		if (mode == FilterMode.Interval) {
			// Only Interval mode changes the OK label. Other modes keep the label from the layout.
			okButton.setText(Strings.interval_confirm);
		}
		
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onFilterResult(filter);
				}
				BaseActivity.logEvent("Filter", "action:ok");
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onFilterResult(null);
				}
				BaseActivity.logEvent("Filter", "action:cancel");
			}
		});

		txnTypeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTxnTypes();
				BaseActivity.logEvent("Filter", "action:txntype-select");
			}
		});
		// Clearing repaints only this label and does not restore fields that an earlier choice
		// cleared.
		txnTypeClearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				filter.txnType = null;
				updateTxnTypeText();
				BaseActivity.logEvent("Filter", "action:txntype-clear");
			}
		});
		
		accountTypeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAccountTypes();
				BaseActivity.logEvent("Filter", "action:accounttype-select");
			}
		});
		accountTypeClearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// -1 is the value the other handlers also use for no account type.
				filter.accountType = -1;
				updateAccountTypeText();
				BaseActivity.logEvent("Filter", "action:accounttype-clear");
			}
		});
		accountClearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				filter.account = null;
				updateAccountText();
				BaseActivity.logEvent("Filter", "action:account-clear");
			}
		});
		accountButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// In Interval mode, account taps do nothing, so neither the search screen nor its
				// log event runs.
				if (mode == FilterMode.Interval) {
					return;
				}
				pickAccount();
				BaseActivity.logEvent("Filter", "action:account-select");
			}
		});
		accountClearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				filter.account = null;
				updateAccountText();
				BaseActivity.logEvent("Filter", "action:account-clear");
			}
		});
		categoryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCategories();
				BaseActivity.logEvent("Filter", "action:category-select");
			}
		});
		categoryClearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				filter.category = null;
				updateCategoryText();
				BaseActivity.logEvent("Filter", "action:category-clear");
			}
		});
		sortButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSortOptions();
				BaseActivity.logEvent("Filter", "action:sort-select");
			}
		});
		sortClearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				filter.sort = null;
				updateSortText();
				BaseActivity.logEvent("Filter", "action:sort-clear");
			}
		});
		intervalTypeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showIntervals();
				BaseActivity.logEvent("Filter", "action:txntype-select");
			}
		});
		startDateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picked date goes into the existing range object. The end date stays as it
				// was.
				Calendar cs = Calendar.getInstance();
				// An open start keeps the picker on the current date
				if (filter.dateRange.startDate != null) {
					cs.setTime(filter.dateRange.startDate);
				}
				AppUtils.showDateTimePicker(activity, cs, null, null, false, activity.resolveString(Strings.start_date), new Callback() {
					@Override
					public void onResult(Object data) {
						Calendar cs = (Calendar) data;
						if (cs != null) {
							filter.dateRange.startDate = cs.getTime();
							// Any date picked by hand relabels the interval as CUSTOM, while the
							// other bound keeps its value.
							updateIntervalText(DateRangePreset.CUSTOM);
						}
					}});
				BaseActivity.logEvent("Filter", "action:date-start-select");
			}
		});
		endDateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picked end date is stored the same way as the start, and the start is kept.
				Calendar ce = Calendar.getInstance();
				// An open end keeps the picker on the current date
				if (filter.dateRange.endDate != null) {
					ce.setTime(filter.dateRange.endDate);
				}
				AppUtils.showDateTimePicker(activity, ce, null, null, false, activity.resolveString(Strings.end_date), new Callback() {
					@Override
					public void onResult(Object data) {
						Calendar ce = (Calendar) data;
						if (ce != null) {
							filter.dateRange.endDate = ce.getTime();
							updateIntervalText(DateRangePreset.CUSTOM);
						}
					}});
				BaseActivity.logEvent("Filter", "action:date-end-select");
			}
		});
		
		periodButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each period choice sets the period type together with a matching preset on the
				// current range. Annual maps to FROM_THE_START, Monthly to LAST_12_MONTHS, Weekly
				// to LAST_6_MONTHS and Daily to LAST_30_DAYS. Both labels are then repainted.
				DialogBuilder dlg = new DialogBuilder(activity, activity.resolveString(Strings.period), "");
				dlg
				.addItem(new ListItem(activity.resolveString(Strings.annual).toUpperCase(), "", "", new ListDialogView.ItemAction() {
					@Override
					public void run() {
						filter.periodType = PeriodType.Annual;
						DateRangeFilter dt = filter.dateRange;
						DateRangePreset pt = DateRangePreset.FROM_THE_START;
						dt.setPreset(pt);
						updateIntervalText(pt);
						updatePeriodTypeText();
						BaseActivity.logEvent("Filter", "action:period-annual-select");
					}
				}
				))
				.addButton(activity.resolveString(Strings.monthly).toUpperCase(), new ListDialogView.ItemAction() {
					@Override
					public void run() {
						filter.periodType = PeriodType.Monthly;
						DateRangeFilter dt = filter.dateRange;
						DateRangePreset pt = DateRangePreset.LAST_12_MONTHS;
						dt.setPreset(pt);
						updateIntervalText(pt);
						updatePeriodTypeText();
						BaseActivity.logEvent("Filter", "action:period-monthly-select");
					}
				})
				.addItem(new ListItem(activity.resolveString(Strings.weekly).toUpperCase(), "", "", new ListDialogView.ItemAction() {
					@Override
					public void run() {
						filter.periodType = PeriodType.Weekly;
						DateRangeFilter dt = filter.dateRange;
						DateRangePreset pt = DateRangePreset.LAST_6_MONTHS;
						dt.setPreset(pt);
						updateIntervalText(pt);
						updatePeriodTypeText();
						BaseActivity.logEvent("Filter", "action:period-weekly-select");
					}}))
				.addItem(new ListItem(activity.resolveString(Strings.daily).toUpperCase(), "", "", new ListDialogView.ItemAction() {
					@Override
					public void run() {
						filter.periodType = PeriodType.Daily;
						DateRangeFilter dt = filter.dateRange;
						DateRangePreset pt = DateRangePreset.LAST_30_DAYS;
						dt.setPreset(pt);
						updateIntervalText(pt);
						updatePeriodTypeText();
						BaseActivity.logEvent("Filter", "action:period-weekly-select");
					}}))
				.dismiss().show();
				
			}
		});
		
		// History keeps the header and type row as inflated and hides the period row and search
		// section. The other modes hide more, as listed.
		switch (mode) {
		case Interval:
			header.setVisibility(View.GONE);
			typeRow.setVisibility(View.GONE);
			periodRow.setVisibility(View.GONE);
			searchSection.setVisibility(View.GONE);
			break;
		case PeriodicReport:
			header.setVisibility(View.GONE);
			periodRow.setVisibility(View.VISIBLE);
			searchSection.setVisibility(View.GONE);
			break;
			case History:
			periodRow.setVisibility(View.GONE);
			searchSection.setVisibility(View.GONE);
			break;
			case Search:
			typeRow.setVisibility(View.GONE);
			periodRow.setVisibility(View.GONE);
			searchSection.setVisibility(View.VISIBLE);
			break;
		}
		
		// Repaints every label from the filter after the handlers are set, which also fixes any
		// clear-button visibility.
		refreshAll();
	}
	
	/**
	 * Repaints each row from the filter. It can also change the filter: it replaces an empty date
	 * range and, in periodic reports, a None period type.
	 */
	public void refreshAll() {
		updateTxnTypeText();
		updateAccountTypeText();
		updateAccountText();
		updateCategoryText();
		updateSortText();
		DateRangeFilter dr = filter.dateRange;
		// A missing range, or one with neither bound, becomes THIS_YEAR. For example, a range with
		// null start and end is replaced and labelled THIS_YEAR. A range with only an end date is
		// kept, and its label is left as it is.
		boolean rtc = (dr != null && (dr.startDate != null || dr.endDate != null));
		if (rtc) {
			updateIntervalText(null);
		} else {
			filter.dateRange = new DateRangeFilter(DateRangePreset.THIS_YEAR);
			updateIntervalText(DateRangePreset.THIS_YEAR);
		}
		// The period label only exists in periodic reports, and it is hidden in the other modes.
		if (mode == FilterMode.PeriodicReport) {
			updatePeriodTypeText();
		}
	}
	
}
