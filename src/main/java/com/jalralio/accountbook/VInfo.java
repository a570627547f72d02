/*
 * Shows a one-line hint banner on the book screen and holds static helpers for the usage-mode
 * dialog, rating prompts, the per-account rotate hint, store links and virtual-account flags.
 * `setMainInfoView` asks `getMainInfoType` which hint to show, and that answer is worked out once
 * and cached in static state until `resetMainInfoType`. `bindMainInfo` then fills the inflated
 * views and attaches listeners. Those listeners post to the UI thread of
 * `AppPrefs.currentActivity` and end in `performMainInfoAction` or `closeMainInfo`, which set
 * persistent flags and static fields so later calls pick another hint. The account hint follows
 * the same pattern through `getAccountInfoType` and `showAccountInfoDialog`.
 */
package com.jalralio.accountbook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.jalralio.accountbook.util.AppConfig;
import com.jalralio.accountbook.util.AppPrefs;
import com.jalralio.accountbook.util.AppState;
import com.jalralio.accountbook.util.Analytics;
import com.jalralio.accountbook.data.BookUsage;
import com.jalralio.accountbook.data.model.AccountRecord;
import com.jalralio.accountbook.data.model.BookSettings;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class VInfo extends LinearLayout {

	public final TextView titleView;
	public final TextView bodyView;
	public final ImageView imageView;
	public final Button actionButton;
	public final Button closeButton;

	/**
	 * Set true by either button of the account hint dialog; while true, `getAccountInfoType`
	 * returns None for every account.
	 */
	public static boolean simpleModeChosen;
	/**
	 * Set by closing or acting on the banner, and never cleared in this class. While true, a
	 * recomputed main type can no longer reach the Password, Email or InformPeople branch.
	 */
	private static boolean bookInfoClosed;
	static boolean infoShown = false;

	public enum MainInfoType {
		Signup,
		Welcome,
		InformPeople,
		Password,
		Email,
		NotDetermined,
		None
	}

	/**
	 * NotDetermined means "not yet computed". `getMainInfoType` replaces it on first call, and
	 * only `resetMainInfoType` puts it back.
	 */
	private static MainInfoType mainInfoType = MainInfoType.NotDetermined;

	private boolean actionDone = false;

	public enum AccountInfoType {
		Rotate,
		Undefined,
		None
	}

	/**
	 * Last answer of `getAccountInfoType`, cleared to None once the hint is answered.
	 */
	private static AccountInfoType accountInfoType = AccountInfoType.Undefined;

	/**
	 * Both are created at most once per process. A non-null manager blocks `requestReview` from
	 * starting a second request.
	 */
	private static ReviewManager reviewManager = null;
	private static ReviewInfo reviewInfo = null;

	/**
	 * The simple-mode button passes 2 to `setUsageMode` and reports true. Continue passes 1 and
	 * reports false, as does a cancel. New settings are stored only when the result is valid. The
	 * dialog is still dismissed and the callback still runs when the result is invalid, so true
	 * only means the button was pressed.
	 */
	public static void showSimpleModeDialog(final Activity activity, boolean cancelable, final BookUsage.ResultCallback<Boolean> callback) {
		if (activity == null)
			return;

		final Dialog dialog = AppPrefs.createDialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.v_simple_mode, null, false);

		Button simpleModeButton = (Button) v.findViewById(R.id.btnSimpleMode);
		Button continueButton = (Button) v.findViewById(R.id.btnContinue);

		// Captured when the dialog opens, so the later comparison logs only a mode change caused
		// by this dialog.
		final boolean wasSimpleMode = AppState.isSimpleMode();

		simpleModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BookUsage.setUsageMode(2, new BookUsage.ResultCallback<BookSettings>() {
					@Override
					public void onResult(BookSettings result) {
						if (result.isValid()) {
							AppState.bookSettings = result;

							if (wasSimpleMode != AppState.isSimpleMode()) {
								Analytics.logEvent("Coachmark", "change-usage-mode:simple");
							}
						}
						dialog.dismiss();
						if (callback != null) {
							callback.onResult(true);
						}
					}
				});
			}
		});

		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BookUsage.setUsageMode(1, new BookUsage.ResultCallback<BookSettings>() {
					@Override
					public void onResult(BookSettings result) {
						if (result.isValid()) {
							AppState.bookSettings = result;

							if (wasSimpleMode != AppState.isSimpleMode()) {
								Analytics.logEvent("Coachmark", "change-usage-mode:normal");
							}
						}
						dialog.dismiss();
						if (callback != null) {
							callback.onResult(false);
						}
					}
				});
			}
		});

		// Reached only when `cancelable` is true and the user backs out or taps outside. The
		// buttons call `dismiss()`, which does not fire this listener, so the callback runs once.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				if (callback != null) {
					callback.onResult(false);
				}
			}
		});

		dialog.setCancelable(cancelable);
		dialog.setContentView(v);
		dialog.setTitle("");
		dialog.show();
	}

	/**
	 * Unlike `handleAccountInfoAction`, this does not set `cm_rotate_device`. Closing therefore
	 * silences the hint only through the in-memory `simpleModeChosen`.
	 */
	private static void dismissAccountInfo(AccountInfoType type) {
		simpleModeChosen = true;
		accountInfoType = AccountInfoType.None;
	}

	/**
	 * For Rotate, the stored flag stops `getAccountInfoType` from choosing Rotate again. Then the
	 * same in-memory state as a close is applied.
	 */
	private static void handleAccountInfoAction(AccountInfoType type, View view) {
		switch (type) {
			case Rotate:
				AppPrefs.setFlag("cm_rotate_device");
				Analytics.logEvent("Account", "action:account-rotate-close");
				break;
		}

		simpleModeChosen = true;
		accountInfoType = AccountInfoType.None;
	}

	/**
	 * The layout is inflated into this view itself (attach true), so the `findViewById` lookups
	 * below search its children.
	 */
	public VInfo(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.v_info, this, true);

		titleView = (TextView) findViewById(R.id.tvInfoTitle);
		bodyView = (TextView) findViewById(R.id.tvInfoBody);
		imageView = (ImageView) findViewById(R.id.ivInfoImage);
		actionButton = (Button) findViewById(R.id.btnInfoAction);
		closeButton = (Button) findViewById(R.id.btnInfoClose);
	}

	public void setMainInfoView(ACBook activity) {
		MainInfoType type = getMainInfoType();
		bindMainInfo(type, activity);
	}

	/**
	 * All three views are made visible first because a previous bind may have hidden them (Welcome
	 * hides all three). For None or NotDetermined only the body is blanked; the image and title
	 * keep whatever they showed before. The listeners are rebuilt on every bind so they hold the
	 * current activity.
	 */
	public void bindMainInfo(MainInfoType type, ACBook activity) {
		titleView.setVisibility(VISIBLE);
		closeButton.setVisibility(VISIBLE);
		actionButton.setVisibility(VISIBLE);

		setBackgroundColor(AppPrefs.getColor(activity, R.color.fon));

		switch (type) {
			case Welcome: {
				titleView.setVisibility(GONE);
				// Personal books get the `_P` text variant; every other book type shares one text.
				if (AppState.bookSettings.bookType == BookSettings.BookType.Personal)
					bodyView.setText(AppPrefs.getString(R.string.CM_NEW_ACCOUNTS_INFO_P));
				else
					bodyView.setText(AppPrefs.getString(R.string.CM_NEW_ACCOUNTS_INFO));

				switch (AppState.bookSettings.bookType) {
					case Personal:
						imageView.setImageResource(R.drawable.cash_30);
						break;
					case Small:
						imageView.setImageResource(R.drawable.small_30);
						break;
					case Medium:
						imageView.setImageResource(R.drawable.medium_30);
						break;
					// Any book type other than the three listed uses the small image.
					default:
						imageView.setImageResource(R.drawable.small_30);
				}
				imageView.setColorFilter(AppPrefs.getColor(getContext(), R.color.textGreen));
				closeButton.setVisibility(GONE);
				actionButton.setVisibility(GONE);
				break;
			}
			case Signup: {
				titleView.setText(R.string.COACHMARK_SIGNUP_TITLE);
				bodyView.setText(R.string.COACHMARK_SIGNUP);
				imageView.setImageResource(R.drawable.profile_30);
				imageView.setColorFilter(AppPrefs.getColor(getContext(), R.color.textGreen));
				// Signup hides Close, so the only way off the banner is the Signup action.
				// Password, Email and InformPeople keep both buttons.
				closeButton.setVisibility(GONE);
				actionButton.setText(R.string.SIGNUP);
				break;
			}
			case Password: {
				titleView.setText(R.string.COACHMARK_WEB_ACCESS_TITLE);
				bodyView.setText(R.string.COACHMARK_WEB_ACCESS);
				imageView.setImageResource(R.drawable.profile_30);
				imageView.setColorFilter(AppPrefs.getColor(getContext(), R.color.textGreen));
				actionButton.setText(R.string.OK);
				break;
			}
			case Email: {
				titleView.setText(R.string.COACHMARK_ADD_EMAIL_TITLE);
				bodyView.setText(R.string.COACHMARK_ADD_EMAIL);
				imageView.setImageResource(R.drawable.email_30);
				imageView.setColorFilter(AppPrefs.getColor(getContext(), R.color.textGreen));
				actionButton.setText(R.string.OK);
				break;
			}
			case InformPeople: {
				titleView.setText(R.string.CM_INFORM_PEOPLE_TITLE);
				bodyView.setText(AppPrefs.formatString(R.string.CM_INFORM_PEOPLE_INFO, AppPrefs.getString(R.string.APP_NAME)));
				imageView.setImageResource(R.drawable.contacts_30);
				imageView.setColorFilter(AppPrefs.getColor(getContext(), R.color.textGreen));
				actionButton.setText(R.string.OK);
				break;
			}
			default:
				bodyView.setText("");
				break;
		}

		actionButton.setOnClickListener(new MainInfoOkListener(this, activity));
		closeButton.setOnClickListener(new MainInfoCloseListener(this, activity));
	}

	/**
	 * Every condition must hold. Example: not disabled, registered, `launchCount` 3 and
	 * `usageDays` 3, with `rate_app` unset → true. After `postponeRateApp` stores -3,
	 * `isRateAppDeclined` is true and this returns false.
	 */
	public static boolean shouldShowRateApp() {
		return !AppPrefs.rateAppDisabled &&
				AppState.bookSettings != null &&
				AppState.bookSettings.registered &&
				AppPrefs.toInt(AppConfig.current.launchCount) >= 3 &&
				AppPrefs.toLong(AppState.bookSettings.usageDays) >= 3L &&
				!isRateAppDeclined();
	}

	/**
	 * Name of the last hint logged, so recomputing after a reset that lands on the same hint logs
	 * no second show event.
	 */
	private static String lastShownCoachmark = "";

	/**
	 * Branches are tried in order and the first match wins. Example: unregistered, 2 usage days,
	 * launch 2 → Signup, before Welcome is checked. A registered, non-shared book at launch 3
	 * still gets Welcome because of the ≤3 test, so the registered branch starts at launch 4 for
	 * it and at 3 for shared books. Signup leaves the name empty, so it logs no show event.
	 */
	public static MainInfoType getMainInfoType() {
		if (mainInfoType == MainInfoType.NotDetermined) {
			// Set to None before testing, so when nothing matches the result is cached as None and
			// the checks don't rerun on every call.
			mainInfoType = MainInfoType.None;
			String name = "";

			if (!AppState.bookSettings.registered && AppPrefs.toLong(AppState.bookSettings.usageDays) >= 2L && AppPrefs.toInt(AppConfig.current.launchCount) >= 2) {
				mainInfoType = MainInfoType.Signup;

			} else if (AppState.isShared() && AppPrefs.toInt(AppConfig.current.launchCount) <= 2 ||
					!AppState.isShared() && AppPrefs.toInt(AppConfig.current.launchCount) <= 3) {
				mainInfoType = MainInfoType.Welcome;
				name = "add-accounts";

			} else if (AppState.bookSettings.registered && AppPrefs.toInt(AppConfig.current.launchCount) >= 3 && !bookInfoClosed) {
				if (!AppState.bookSettings.hasPassword && !AppPrefs.isFlagSet("cm_set_password")) {
					mainInfoType = MainInfoType.Password;
					name = "set-password";

				} else if (!AppState.bookSettings.hasEmail && !AppPrefs.isFlagSet("cm_add_email")) {
					mainInfoType = MainInfoType.Email;
					name = "add-email";

				} else if (!AppState.isShared() && !AppPrefs.isFlagSet("cm_inform")) {
					mainInfoType = MainInfoType.InformPeople;
					name = "inform-people";
				}
			}
			// log each coachmark only once in a row
			if (!AppPrefs.isEmpty(name) && !name.equals(lastShownCoachmark)) {
				lastShownCoachmark = name;
				Analytics.logEvent("Coachmark", "coachmark-book-info:" + name + "-show");
			}
		}

		return mainInfoType;
	}

	/**
	 * The manager is stored before the asynchronous request finishes, so repeated calls start only
	 * one request. If that request fails, `reviewInfo` stays null and this method will not try
	 * again in the same process.
	 */
	public static void requestReview(final Activity activity) {
		if (shouldShowRateApp() && reviewInfo == null && reviewManager == null) {
			reviewManager = ReviewManagerFactory.create(activity);
			reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
				if (task.isSuccessful()) {
					reviewInfo = task.getResult();
					launchReviewFlow(activity);
				}
			});
		}
	}

	/**
	 * Stores a per-type flag so that hint is skipped after a reset, and sets `bookInfoClosed` for
	 * the registered hints. `mainInfoType` itself is left unchanged. Signup logs an empty name,
	 * giving "coachmark-book-info:-close". Welcome and None log "none".
	 */
	final void closeMainInfo(ACBook activity) {
		bookInfoClosed = true;

		String name = "none";

		switch (mainInfoType) {
			case Signup:
				name = "";

				break;
			case Password:
				AppPrefs.setFlag("cm_set_password");
				name = "set-password";

				break;
			case Email:
				AppPrefs.setFlag("cm_add_email");
				name = "add-email";

				break;
			case InformPeople:
				AppPrefs.setFlag("cm_inform");
				name = "inform-people";

				break;
		}

		Analytics.logEvent("Coachmark", "coachmark-book-info:" + name + "-close");
		refreshBook(activity);
	}

	/**
	 * Activities are started from `AppPrefs.currentActivity`, not from the passed book screen, so
	 * the 101 and 300 results go to that activity. For an unregistered user, Password only opens
	 * registration and sets no flag, so it can be chosen again later.
	 */
	final void performMainInfoAction(ACBook activity) {
		if (actionDone)
			return;

		bookInfoClosed = true;
		String name = "";

		switch (mainInfoType) {
			case Signup:
				openRegisterScreen("signup top");
				name = "signup";

				break;
			case Password:
				if (!AppState.isUserRegistered()) {
					// 계정등록 호출
					openRegisterScreen("web info top");
					name = "set-password-unregistered";
				} else {
					Intent intent = new Intent(AppPrefs.currentActivity, ACUserInfo.class);
					intent.putExtra("type", "webaccessinfo");
					AppPrefs.currentActivity.startActivityForResult(intent, 300);
					AppPrefs.setFlag("cm_set_password");
					refreshBook(activity);
					name = "set-password";
				}

				break;
			case Email:
				Intent intent = new Intent(AppPrefs.currentActivity, ACUserInfo.class);
				intent.putExtra("type", "email");
				AppPrefs.currentActivity.startActivityForResult(intent, 300);
				AppPrefs.setFlag("cm_add_email");
				refreshBook(activity);
				name = "add-email";

				break;
			case InformPeople:
				Intent intentContacts = new Intent(AppPrefs.currentActivity, ACContacts.class);
				intentContacts.putExtra("mode", 0);
				AppPrefs.currentActivity.startActivity(intentContacts);
				AppPrefs.setFlag("cm_inform");
				refreshBook(activity);
				name = "inform-people";

				break;
		}
		Analytics.logEvent("Coachmark", "coachmark-book-info:" + name + "-ok");
	}

	/**
	 * Cancel does nothing and stores nothing, so the prompt may appear again. Only OK logs the
	 * `source` and opens the store.
	 */
	public static void showRateAppDialog(final Activity activity, final String source) {
		new AlertDialog.Builder(activity, R.style.hdDialogStyle)
				.setTitle(AppPrefs.formatString(R.string.COACHMARK_RATE_APP_TITLE, AppPrefs.getString(R.string.APP_NAME)))
				.setMessage(AppPrefs.getString(R.string.COACHMARK_RATE_APP))
				.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Analytics.logEvent("Util", "action-rate-app:ok", "log-rate-app-ok-source:" + source);
						openMarketPage(activity);
					}
				})
				.show();
	}

	/**
	 * Any negative stored number counts as declined, e.g. "-3" from `postponeRateApp`. A missing
	 * or non-numeric value throws inside the try and leaves the result false.
	 */
	private static boolean isRateAppDeclined() {
		boolean isDecline = false;

		try {
			isDecline = Integer.parseInt(AppPrefs.getValue("rate_app")) < 0;
		} catch (Exception ignore) {
		}

		return isDecline;
	}

	/**
	 * The role travels as the "purpose" extra; request code 101 returns the result to the current
	 * activity.
	 */
	private void openRegisterScreen(String role) {
		Intent intent = new Intent(AppPrefs.currentActivity, ACRegister.class);
		intent.putExtra("purpose", role);
		AppPrefs.currentActivity.startActivityForResult(intent, 101);
	}

	private void refreshBook(ACBook activity) {
		if (activity != null) {
			activity.refreshInfo();
		}
	}

	/**
	 * The market scheme is tried first. The catch covers the case where no installed app handles
	 * that scheme.
	 */
	public static void openMarketPage(final Activity activity) {
		Uri uri = Uri.parse("market://details?id=com.jalralio.accountbook");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			activity.startActivity(intent);
		} catch (Exception ignore) {
			// fall back to the web store page
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.jalralio.accountbook")));
		}
	}

	/**
	 * Runs only after `requestReview` has stored both the manager and the review info.
	 */
	private static void launchReviewFlow(final Activity activity) {
		if (reviewInfo != null) {
			reviewManager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(task -> {
				// the prompt is postponed whatever the outcome of the flow
				postponeRateApp();
				Analytics.logEvent("Util", "action-rate-app:requested");
			});
		}
	}

	/**
	 * The sku parameter is appended only when `skuId` is non-empty; otherwise the page lists all
	 * subscriptions of the package.
	 */
	public static void openSubscriptionsPage(final Activity activity, String skuId) {
		// Create the URL
		String url = "https://play.google.com/store/account/subscriptions" +
				"?package=com.jalralio.accountbook" +
				(AppPrefs.isEmpty(skuId) ? "" : "&sku=" + skuId);

		// Create the Intent
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

		// Start the Intent
		activity.startActivity(intent);
	}

	/**
	 * Only types 1, 4 and 5 are decided by their flag; any other type is reported hidden. Example:
	 * type 2 → true even though `setVirtualAccountSkipped` accepts it; type 3 → true.
	 */
	public static boolean isVirtualAccountHidden(int type) {
		if (type == 1 || type == 4 || type == 5) {
			return AppPrefs.isFlagSet("hide_virtual_account_" + type);
		}
		return true;
	}

	/**
	 * Types 1, 2, 4 and 5 get a stored flag; other values are ignored.
	 */
	public static void setVirtualAccountSkipped(int type) {
		if (type == 1 ||
				type == 2 ||
				type == 4 ||
				type == 5) {
			AppPrefs.setFlag("hide_virtual_account_" + type);
		}
	}

	/**
	 * The next `getMainInfoType` call recomputes the hint, for example after settings change.
	 */
	public static void resetMainInfoType() {
		mainInfoType = MainInfoType.NotDetermined;
	}

	/**
	 * Stores the same flag as answering the dialog, but only while the Rotate hint is the current
	 * answer.
	 */
	public static void resetRotateInfo() {
		if (accountInfoType == AccountInfoType.Rotate) {
			AppPrefs.setFlag("cm_rotate_device");
			accountInfoType = AccountInfoType.None;
		}
	}

	public static void postponeRateApp() {
		AppPrefs.setValue("rate_app", "-3");
	}

	/**
	 * The account screen is both the dialog's context and the receiver of the action. The dialog
	 * is not cancelable, and Rotate hides Close, so for Rotate the OK action is the only way out.
	 */
	public static void showAccountInfoDialog(final AccountInfoType type, final ACAccount targetAccount) {
		if (targetAccount == null) {
			return;
		}

		final Dialog dialog = AppPrefs.createDialog(targetAccount);
		final LayoutInflater inf = (LayoutInflater) targetAccount.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final View dialogView = inf.inflate(R.layout.v_info, null, false);

		dialogView.setBackgroundResource(R.drawable.dialog_rounded);

		TextView titleView = (TextView) dialogView.findViewById(R.id.tvInfoTitle);
		TextView bodyView = (TextView) dialogView.findViewById(R.id.tvInfoBody);
		ImageView ivInfoImage = (ImageView) dialogView.findViewById(R.id.ivInfoImage);
		Button actionButton = (Button) dialogView.findViewById(R.id.btnInfoAction);
		Button closeButton = (Button) dialogView.findViewById(R.id.btnInfoClose);

		switch (type) {
			case Rotate:
				titleView.setVisibility(View.GONE);
				bodyView.setText(R.string.COACHMARK_ROTATE);
				ivInfoImage.setImageResource(R.drawable.rotate_device);
				closeButton.setVisibility(View.GONE);
				ivInfoImage.clearColorFilter();
				actionButton.setText(R.string.OK);
				break;

			default:
				titleView.setText("");
				bodyView.setText("");
				break;
		}

		// Dismisses, records the answer, then lets the account screen react to the chosen type.
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				handleAccountInfoAction(type, view);

				if (targetAccount != null) {
					targetAccount.onAccountInfoAction(type);
				}
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				dismissAccountInfo(type);
			}
		});

		dialog.setCancelable(false);
		dialog.setContentView(dialogView);
		dialog.show();
	}

	/**
	 * Null returns None without touching the cached state. Otherwise the result depends on
	 * `usageCount`: example 6 with no `cm_rotate_device` flag → Rotate, while 5 or 0 → None.
	 * Unlike the main hint, a show event is logged on every call that returns Rotate.
	 */
	public static AccountInfoType getAccountInfoType(AccountRecord account) {
		if (account == null) {
			return AccountInfoType.None;
		} else if (simpleModeChosen) {
			accountInfoType = AccountInfoType.None;
		} else {
			String wname = null;
			if (AppPrefs.toInt(account.usageCount) == 0) {
				accountInfoType = AccountInfoType.None;
			} else if (AppPrefs.toInt(account.usageCount) > 5 && !AppPrefs.isFlagSet("cm_rotate_device")) {
				wname = "rotate";
				accountInfoType = AccountInfoType.Rotate;
			} else {
				accountInfoType = AccountInfoType.None;
			}
			if (!AppPrefs.isEmpty(wname)) {
				Analytics.logEvent("Coachmark", "coachmark-account-info:" + wname + "-show");
			}
		}

		return accountInfoType;
	}

	/**
	 * Clicks are ignored when no current activity is known. Otherwise the action is posted to that
	 * activity's UI thread.
	 */
	static class MainInfoOkListener implements OnClickListener {

		final VInfo info;
		final ACBook book;

		MainInfoOkListener(VInfo info, ACBook book) {
			this.info = info;
			this.book = book;
		}

		public void onClick(View aView) {
			final Activity activity = AppPrefs.currentActivity;
			if (activity == null) {
				return;
			}

			activity.runOnUiThread(new MainInfoOkRunnable(this));
		}
	}

	/**
	 * Carries the listener's banner and book screen into `performMainInfoAction`.
	 */
	static class MainInfoOkRunnable implements Runnable {

		final MainInfoOkListener listener;

		MainInfoOkRunnable(MainInfoOkListener listener) {
			this.listener = listener;
		}

		@Override
		public void run() {
			listener.info.performMainInfoAction(listener.book);
		}
	}

	/**
	 * Same path as the OK listener, but ends in `closeMainInfo`.
	 */
	static class MainInfoCloseListener implements View.OnClickListener {

		final VInfo info;
		final ACBook book;

		MainInfoCloseListener(VInfo info, ACBook book) {
			this.info = info;
			this.book = book;
		}

		public void onClick(View aView) {
			final Activity activity = AppPrefs.currentActivity;
			if (activity == null) {
				return;
			}

			activity.runOnUiThread(new MainInfoCloseRunnable(this));
		}
	}

	/**
	 * Carries the listener's banner and book screen into `closeMainInfo`.
	 */
	static class MainInfoCloseRunnable implements Runnable {

		final MainInfoCloseListener listener;

		MainInfoCloseRunnable(MainInfoCloseListener listener) {
			this.listener = listener;
		}

		@Override
		public void run() {
			listener.info.closeMainInfo(listener.book);
		}
	}
}
