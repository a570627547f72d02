/*
 * Lets the user email one of three reports: one account's transactions, the current book's account
 * list, or the book's transaction list. A caller starts it through one of the static open methods,
 * which put the report kind in the holder's tag and an Account or TransactionFilter in its data or
 * filter. onCreate turns that holder into reportType and a non-null reportParams with a date
 * range, and updateLabels depends on both being set. The period picker edits
 * reportParams.dateRange, and the send button passes the typed address to the sender for
 * reportType. The sent dialog then finishes the activity with the original holder.
 */
package com.jalralio.accountbook;

import I0.DefterApi;
import app.model.Account;
import app.model.ApiResponse;
import app.model.DateRangeFilter;
import app.res.ColorIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ResourceIds2;
import app.util.ActivityHolder;
import app.util.AppUtils;
import app.util.TransactionFilter;

import com.jalralio.accountbook.views.DialogBuilder;
import com.jalralio.accountbook.views.ListDialogView;

import androidx.activity.result.ActivityResult;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ACSendReport extends BaseActivity
{
	TextView titleView = null;
	Button sendButton = null;
	ImageView icon = null;
	private EditText emailInput = null;
	private Button periodButton = null;
	public TransactionFilter reportParams = null;

	private LinearLayout optionsLayout = null;
	private TextView noteView = null;
	private TextView subtitleView = null;
	private TextView periodView = null;

	/**
	 * Used whenever the incoming holder carries no known tag. onCreate sets it once, so later
	 * updateLabels and sendReport calls always take the same branch.
	 */
	private String reportType = REPORT_ACCOUNT_TXN_LIST;
	private static final String REPORT_ACCOUNT_TXN_LIST = "TYPE_ACCOUNT_TXN_LIST";
	private static final String REPORT_BOOK_ACCOUNT_LIST = "TYPE_BOOK_ACCOUNT_LIST";
	private static final String REPORT_BOOK_TXN_LIST = "TYPE_BOOK_TXN_LIST";

	/**
	 * Fills the period button, the labels and the subtitle from reportParams, so it must run only
	 * after onCreate has given reportParams a date range. Only the book transaction report can
	 * show the note, using the filter's title. The other two kinds, or an empty title, hide it.
	 */
	private void updateLabels()
	{
		periodButton.setText(reportParams.dateRangeText());
		periodView.setText(resolveString(ResourceIds2.sendReport));

		switch ( reportType )
		{
			case REPORT_BOOK_ACCOUNT_LIST:
				subtitleView.setText(currentSettings().name + ": " + resolveString(ResourceIds2.accountList));
				noteView.setVisibility(View.GONE);
				break;

			case REPORT_BOOK_TXN_LIST:
				String title = reportParams.title(false, false);
				subtitleView.setText(currentSettings().name + ": " + resolveString(ResourceIds2.transactionList));
				if ( !AppUtils.isEmpty(title) )
				{
					noteView.setText(title);
				}
				else
				{
					noteView.setVisibility(View.GONE);
				}
				break;

			case REPORT_ACCOUNT_TXN_LIST:
				subtitleView.setText( (reportParams.account != null)? reportParams.account.name : "??" );
				noteView.setVisibility(View.GONE);
				break;
		}
	}

	private void showPeriodPicker()
	{
		// The picker starts from the current range. A null result resets the range to the
		// THIS_YEAR preset instead of leaving it unchanged. updateLabels then sets the button text
		// again from dateRangeText, replacing the formatForRepeatMode text set just before.
		AppUtils.showIntervalPicker(this, reportParams.dateRange, new DefterApi.Callback()
		{
			@Override
			public void onResult(Object token)
			{
				DateRangeFilter dr = (DateRangeFilter)token;
				if ( dr != null )
				{
					reportParams.dateRange = dr;
					periodButton.setText(dr.formatForRepeatMode());
				}
				else
				{
					reportParams.dateRange = new DateRangeFilter();
					reportParams.dateRange.setPreset(DateRangeFilter.DateRangePreset.THIS_YEAR);
				}

				updateLabels();
			}
		});
	}

	private void showSentDialog()
	{
		// Closing the dialog finishes the activity and hands currentParam back to the launcher.
		DialogBuilder.showDialog(this, resolveString(ResourceIds2.sendReport), resolveString(ResourceIds2.reportSentMessage), new ListDialogView.ItemAction()
		{
			@Override
			public void run()
			{
				finishWithResult(currentParam);
			}
		});
	}

	private void sendAccountTxnReport(String email)
	{
		// Returns without showing progress, so nothing visible happens when there is no range.
		// Only the account id and the two range dates are sent, not the whole filter.
		if ( reportParams == null || !reportParams.hasDateRange() )
		{
			return;
		}

		setProgressVisible(true);
		getStorage().sendTransactionReport(reportParams.account.id, email, reportParams.dateRange.startDate, reportParams.dateRange.endDate, new DefterApi.Callback()
		{
			@Override
			public void onResult(Object token)
			{
				ApiResponse result = (ApiResponse)token;
				setProgressVisible(false);
				if ( result.isSuccess() )
				{
					// The dialog is posted with runOnUiThread so that it appears on the main
					// thread, whichever thread delivers the callback.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							showSentDialog();
						}
					});

					logEvent("ReportEmail", "log:report-sent");
				}
				else
				{
					logEvent("ReportEmail", "log:report-send-failed");

					// Failures of the kind checked here open the pro page, with a suffix built
					// from the error code as text. Any other failure shows the normal error.
					if ( AppUtils.isTypeInFirstSet(result) )
					{
						AppUtils.openProPage(ACSendReport.this, "more_features", "send-report-requires-pro", AppUtils.getLocalizedSuffix(ACSendReport.this, result.errorCode + "", true));
					}
					else
					{
						showError(result, "ReportEmail");
					}
				}
			}
		});
	}

	private void sendAccountListReport(String email)
	{
		if ( reportParams == null )
		{
			return;
		}

		setProgressVisible(true);
		// Sends the whole filter together with the current book id. Unlike the other two senders,
		// this one does not require a date range.
		getStorage().sendAccountListReport(email, appState().getBookId(), reportParams, new DefterApi.Callback()
		{
			@Override
			public void onResult(Object token)
			{
				ApiResponse response = (ApiResponse)token;
				setProgressVisible(false);
				if ( response.isSuccess() )
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							showSentDialog();
						}
					});

					logEvent("ReportEmail", "log:account-list-report-sent");
				}
				else
				{
					logEvent("ReportEmail", "log:account-list-report-send-failed");
					showError(response, "ReportEmail");
				}
			}
		});
	}

	private void sendBookTxnReport(String email)
	{
		// Checks both range dates directly. An incomplete range does nothing.
		if ( reportParams == null || reportParams.dateRange == null || reportParams.dateRange.startDate == null || reportParams.dateRange.endDate == null )
		{
			return;
		}

		setProgressVisible(true);
		getStorage().sendTransactionListReport(email, appState().getBookId(), reportParams, new DefterApi.Callback()
		{
			@Override
			public void onResult(Object token)
			{
				ApiResponse response = (ApiResponse)token;
				setProgressVisible(false);
				if ( response.isSuccess() )
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							showSentDialog();
						}
					});

					logEvent("ReportEmail", "log:history-report-sent");
				}
				else
				{
					logEvent("ReportEmail", "log:history-report-send-failed");
					showError(response, "ReportEmail");
				}
			}
		});
	}

	private void sendReport()
	{
		String email = emailInput.getText().toString();
		// A send already in progress blocks a second tap, and an invalid address is ignored
		// without a message.
		if ( isProgressShowing() || !AppUtils.isValidEmail(email) )
		{
			return;
		}

		switch ( reportType )
		{
			case REPORT_ACCOUNT_TXN_LIST:
				sendAccountTxnReport(email);
				break;

			case REPORT_BOOK_ACCOUNT_LIST:
				sendAccountListReport(email);
				break;

			case REPORT_BOOK_TXN_LIST:
				sendBookTxnReport(email);
				break;
		}

		// Logged even when the chosen sender returned early. The leading "" + turns a null profile
		// email into "null", so the comparison cannot fail on null and reports "new".
		logEvent("ReportEmail", "send-email-type:" + ( ("" + appState().getUser().email).equals(email)? "default": "new" ));
	}

	public static void openAccountTxnReport(BaseActivity activity, Account account)
	{
		if ( activity == null || account == null ) return;

		Intent intent = new Intent(activity, ACSendReport.class);
		// All three launchers use the same holder name. They differ only in the tag, which
		// onCreate maps to reportType, and in whether an Account goes in data or a filter goes in
		// filter.
		ActivityHolder hh = new ActivityHolder("acsendreport");
		hh.tag = REPORT_ACCOUNT_TXN_LIST;
		hh.data = account;

		// The result listener is empty, so the launcher takes no action when this screen finishes.
		activity.launchForResult(intent, hh, new BaseActivity.ParamResultListener()
		{
			@Override
			public void onResult(ActivityResult result, Intent data, ActivityHolder parameters)
			{
			}
		});
	}

	public static void openAccountListReport(BaseActivity activity)
	{
		if ( activity == null ) return;

		Intent intent = new Intent(activity, ACSendReport.class);
		ActivityHolder hh = new ActivityHolder("acsendreport");
		hh.tag = REPORT_BOOK_ACCOUNT_LIST;

		activity.launchForResult(intent, hh, new BaseActivity.ParamResultListener()
		{
			@Override
			public void onResult(ActivityResult result, Intent data, ActivityHolder parameters)
			{
			}
		});
	}

	public static void openBookTxnReport(BaseActivity activity, TransactionFilter filter)
	{
		if ( activity == null || filter == null ) return;

		Intent intent = new Intent(activity, ACSendReport.class);
		ActivityHolder hh = new ActivityHolder("acsendreport");
		hh.filter = filter;
		hh.tag = REPORT_BOOK_TXN_LIST;

		activity.launchForResult(intent, hh, new BaseActivity.ParamResultListener()
		{
			@Override
			public void onResult(ActivityResult result, Intent data, ActivityHolder parameters)
			{
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activitySendReport);
		setupToolbar();
		applyStatusBarColor(ColorIds.sendReportStatusBar);

		ProgressBar pb = (ProgressBar)findViewById(ResourceIds.sendReportProgress);
		attachProgressBar(pb, false);

		titleView = (TextView)findViewById(ResourceIds.sendReportTitle);
		sendButton = (Button)findViewById(ResourceIds.sendReportSend);
		icon = (ImageView)findViewById(ResourceIds.sendReportIcon);
		emailInput = (EditText)findViewById(ResourceIds.sendReportEmail);
		noteView = (TextView)findViewById(ResourceIds.sendReportNote);
		subtitleView = (TextView)findViewById(ResourceIds.sendReportSubtitle);
		periodView = (TextView)findViewById(ResourceIds.sendReportPeriodLabel);
		// The address field starts with the signed-in user's email, which sendReport later
		// compares against to log "default" or "new".
		emailInput.setText(appState().getUser().email);

		optionsLayout = (LinearLayout)findViewById(ResourceIds.sendReportOptions);

		periodButton = (Button)findViewById(ResourceIds.sendReportPeriod);
		periodButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showPeriodPicker();
			}
		});

		// An unrecognised tag leaves reportType at its default. A filter takes priority over data,
		// and data is used only when it is an Account.
		currentParam = readParam();

		if ( currentParam != null )
		{
			switch ( currentParam.tag )
			{
				case REPORT_ACCOUNT_TXN_LIST:
				case REPORT_BOOK_ACCOUNT_LIST:
				case REPORT_BOOK_TXN_LIST:
					reportType = currentParam.tag;
					break;
			}

			if ( currentParam.filter != null )
			{
				reportParams = currentParam.filter;
			}
			else if ( currentParam.data != null )
			{
				if ( currentParam.data instanceof Account )
				{
					reportParams = new TransactionFilter();
					reportParams.account = (Account)currentParam.data;
				}
			}
		}

		// NON-NULL CHECK
		if ( reportParams == null )
		{
			reportParams = new TransactionFilter();
		}

		// DATE RANGE
		if ( !reportParams.hasDateRange() )
		{
			reportParams.dateRange = new DateRangeFilter();
			reportParams.dateRange.setPreset(DateRangeFilter.DateRangePreset.THIS_YEAR);
		}

		// Registered after reportParams is guaranteed, so a tap cannot reach a sender before the
		// parameters exist.
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendReport();
			}
		});

		updateLabels();

		logScreenName("ReportEmail");
	}
}
