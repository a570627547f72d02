/*
 * Compound view that inflates the usage-type layout into itself and lets the user pick Personal,
 * Small or Medium, passing the choice to a UsageTypeListener. It switches between two visual
 * states: showUsageType shows the options, while the reset button dims the view and shows the
 * result and footer areas. bindViews must be called after construction and before showUsageType or
 * any click, because every child field stays null until then.
 */
package com.jalralio.accountbook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.Workspace;
import app.res.LayoutIds;
import app.res.ResourceIds;

public class VUsageType extends LinearLayout {

	// ====================================================================================
	// CALLBACK HANDLER
	// ====================================================================================
	public interface UsageTypeListener {
		void onUsageTypeSelected(Workspace.AccountType type);
	}

	BaseActivity activity = null;

	Workspace.AccountType usageType = Workspace.AccountType.Undefined;
	/**
	 * Set directly by the owner; while it is null, button taps are ignored.
	 */
	UsageTypeListener listener = null;

	TextView titleText = null;
	View dataView = null;
	View dimmedView = null;
	View invisibleView = null;
	Button personalButton = null;
	View optionsView = null;
	Button resetButton = null;;
	View resultView = null;
	Button smallButton = null;
	View footerView = null;
	Button mediumButton = null;

	public VUsageType(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be a BaseActivity, or this cast throws ClassCastException.
		activity = (BaseActivity) context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot set to true, the inflated children are added to this layout, so
		// findViewById in bindViews can find them.
		inflater.inflate(LayoutIds.usageTypeView, this, true);
	}

	public void bindViews() {
		titleText = (TextView) findViewById(ResourceIds.usageTitleText);
		dataView = findViewById(ResourceIds.usageDataView);
		dimmedView = findViewById(ResourceIds.usageDimmedView);
		invisibleView = findViewById(ResourceIds.usageInvisibleView);
		personalButton = (Button) findViewById(ResourceIds.personalButton);
		optionsView = findViewById(ResourceIds.usageOptionsView);
		resetButton = (Button) findViewById(ResourceIds.resetButton);
		resultView = findViewById(ResourceIds.usageResultView);
		smallButton = (Button) findViewById(ResourceIds.smallButton);
		footerView = findViewById(ResourceIds.usageFooterView);
		mediumButton = (Button) findViewById(ResourceIds.mediumButton);

		// button actions
		personalButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dispatchSelection(Workspace.AccountType.Personal);
			}
		});

		resetButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset does not notify the listener; it only switches the view to its dimmed
				// result state.
				showEmptyState();
			}
		});

		smallButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dispatchSelection(Workspace.AccountType.Small);
			}
		});

		mediumButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dispatchSelection(Workspace.AccountType.Medium);
			}
		});
	}

	private void dispatchSelection(Workspace.AccountType type) {
		if (listener != null) {
			listener.onUsageTypeSelected(type);
		}
	}

	private void showEmptyState() {
		// Reverses the first block of showUsageType: alpha 0.2 dims dimmedView, invisibleView
		// keeps its space but hides, and the options give up their space to the result and footer.
		dimmedView.setAlpha(0.2f);
		invisibleView.setVisibility(View.INVISIBLE);
		optionsView.setVisibility(View.GONE);
		resultView.setVisibility(View.VISIBLE);
		footerView.setVisibility(View.VISIBLE);
	}

	public void showUsageType(Workspace.AccountType aType, boolean newMode, boolean withHr) {
		usageType = aType;
		// A null type is stored as Undefined, so usageType, which starts as Undefined, never holds
		// null.
		if (usageType == null) {
			usageType = Workspace.AccountType.Undefined;
		}

		dimmedView.setAlpha(1f);
		invisibleView.setVisibility(View.VISIBLE);
		optionsView.setVisibility(View.VISIBLE);
		resultView.setVisibility(View.GONE);
		footerView.setVisibility(View.GONE);

		// A false newMode hides dataView, while a true one leaves its visibility as it was.
		if (!newMode) {
			dataView.setVisibility(View.GONE);
		}
		// The divider is looked up on each call rather than bound in bindViews.
		findViewById(ResourceIds.usageHrView).setVisibility(withHr ? View.VISIBLE : View.GONE);
	}
}
