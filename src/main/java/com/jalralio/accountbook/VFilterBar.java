package com.jalralio.accountbook;

import app.res.LayoutIds;
import app.res.ResourceIds;

import app.util.Analytics;
import app.util.AppUtils;
import app.util.TransactionFilter;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Filter bar.
 */
public class VFilterBar extends LinearLayout
{
	/** Hosting activity */
	private BaseActivity activity = null;

	/** Title */
	private TextView titleView = null;
	/** Title icon */
	private ImageView titleIconView = null;

	/** Subtitle container */
	private LinearLayout subtitleLayout = null;
	/** Title of filter */
	private TextView filterTitleView = null;

	/** Button to open the filter editor. */
	private Button openFilterButton = null;
	/** Another button to open the filter editor */
	private Button applyFilterButton = null;
	/** Button to reset filter */
	private ImageButton resetButton = null;
	/** Button to save file */
	private ImageButton saveButton = null;

	/** Summary title */
	private TextView summaryView = null;
	/** Summary icon */
	private ImageView summaryIconView = null;

	/** The filter. */
	public TransactionFilter filter = null;

	/** Handler to save. */
	public SaveListener saveListener = null;
	/** Whether reset is enabled */
	public boolean resetEnabled = false;

	/** The sub-view of filter editing */
	public FilterView filterView = null;

	/** Dialog holding the filter view. */
	private Dialog dialog = null;

	/** Construct. */
	public VFilterBar(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
		// The hosting context must be a BaseActivity; any other context makes this cast throw when
		// the view is inflated.
		activity = (BaseActivity)ctx;
		LayoutInflater li = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(LayoutIds.filterBar, this, true);

		// The filter view is created once and reused for the whole life of the bar, so the dialog
		// always holds this same instance.
		filterView = new FilterView(activity, null);
		filterView.activity = activity;
	}

	/**
	 * To dismiss dialog.
	 */
	public void dismissDialog()
	{
		if (dialog != null)
			dialog.dismiss();
	}

	/**
	 * Setup subviews.
	 */
	public void setupViews()
	{
		/**
		 * With reset enabled, the filter view starts without defaults.
		 */
		if (resetEnabled)
			filterView.includeDefaults = !resetEnabled;

		/**
		 * Sync the filter view with a copy of the current filter.
		 */
		if (filter != null)
		{
			// The filter view gets a copy, so edits in the dialog never touch the bar's filter
			// until a result is delivered.
			filterView.setFilter(filter.copy());
		}

		// Views are looked up only after the filter view is bound, and this method must run before
		// any title or button call, since those fields stay null until then.
		filterView.bindViews();

		titleView = (TextView)findViewById(ResourceIds.filterBarTitle);
		titleIconView = (ImageView)findViewById(ResourceIds.filterBarTitleIcon);
		applyFilterButton = (Button)findViewById(ResourceIds.btnApplyFilter);
		openFilterButton = (Button)findViewById(ResourceIds.btnOpenFilter);
		resetButton = (ImageButton)findViewById(ResourceIds.btnResetFilter);
		saveButton = (ImageButton)findViewById(ResourceIds.btnSaveFile);

		summaryView = (TextView)findViewById(ResourceIds.filterSummary);
		summaryIconView = (ImageView)findViewById(ResourceIds.filterSummaryIcon);
		filterTitleView = (TextView)findViewById(ResourceIds.filterTitle);
		subtitleLayout = (LinearLayout)findViewById(ResourceIds.filterSubtitle);

		OnClickListener editHandler = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The copy is refreshed on every open, so edits left from a cancelled dialog are
				// dropped. This throws if filter is still null when a button is pressed.
				filterView.setFilter(filter.copy());
				showDialog();
				Analytics.logEventWithParams("Feature", "feature:filter-show");
			}
		};

		applyFilterButton.setOnClickListener(editHandler);
		openFilterButton.setOnClickListener(editHandler);

		if (resetEnabled)
		{
			resetButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					/**
					 * Reset the whole filter.
					 */
					filterView.includeDefaults = false;
					// Reset replaces the filter with a fresh one instead of clearing it, so
					// holders of the old object keep their values.
					filter = new TransactionFilter();

					// The listener and the filter view share one copy, while the bar keeps its own
					// separate instance.
					TransactionFilter cp = filter.copy();
					filterView.setFilter(cp);
					if (filterView.listener != null)
						filterView.listener.onFilterResult(cp);

					refreshTitle();
					activity.logEvent("Report2", "action:menu-reset-filter");
				}
			});
		}
		else
		{
			resetButton.setVisibility(GONE);
		}

		saveButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (saveListener != null)
					saveListener.onSave();
				activity.logEvent("Report2", "action:menu-save-file");
			}
		});

		// The subtitle starts hidden; refreshTitle then shows it only when the title is non-empty.
		subtitleLayout.setVisibility(GONE);
		refreshTitle();
	}

	/**
	 * To show dialog.
	 */
	public void showDialog()
	{
		if (dialog == null)
		{
			// The dialog is built lazily on the first open and reused afterwards; the filter view
			// is set as its content only once.
			dialog = AppUtils.createDialog(activity);
			dialog.setContentView(filterView);
		}
		// Refreshing before show makes the dialog reflect the filter set just before the call.
		filterView.refreshAll();
		dialog.show();
	}

	/**
	 * Refresh title.
	 */
	public void refreshTitle()
	{
		String filterTitle = getFilterTitle();
		filterTitleView.setText(filterTitle);
		if (AppUtils.isEmpty(filterTitle))
			subtitleLayout.setVisibility(GONE);
		else
			subtitleLayout.setVisibility(VISIBLE);
		// Saving is hidden in periodic report mode and shown in every other mode, on every
		// refresh.
		saveButton.setVisibility(filterView.mode == FilterView.FilterMode.PeriodicReport ? GONE : VISIBLE);
	}

	/**
	 * Get title to display.
	 */
	public String getFilterTitle()
	{
		// Without a filter, a placeholder title is returned, so the subtitle still shows.
		if (filter == null)
			return "??";

		// Only history mode passes false as the first argument; periodic report and every other
		// mode use the same arguments.
		switch (filterView.mode)
		{
			case History:
				return filter.title(false, true);
			case PeriodicReport:
				return filter.title(true, true);
			default:
				return filter.title(true, true);
		}
	}

	/**
	 * To set title.
	 */
	public void setTitle(String title)
	{
		titleView.setText(title);
	}

	/**
	 * To set title icon.
	 */
	public void setTitleIcon(int iconId)
	{
		titleIconView.setImageResource(iconId);
	}

	/**
	 * Callback run by the save button; with no listener set, a press only logs the event.
	 */
	public static interface SaveListener
	{
		public void onSave();
	}
}
