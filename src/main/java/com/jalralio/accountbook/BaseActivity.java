/*
 * Serves as the common parent of the app's screens. It applies the user's chosen locale to the
 * base context, sets system bar appearance by API level, owns an optional toolbar with a title and
 * progress bar, and shows localized error dialogs. Screens pass an ActivityHolder to each other by
 * saving it and putting its activityName in the "paramclass" extra: launchForResult and
 * finishWithResult write that extra, and readParam and the result launcher read it back through
 * ActivityHolder.take. The static current field and restart counter are shared by every subclass
 * instance in the process, and onStart and onStop bracket an analytics session.
 */
package com.jalralio.accountbook;

import I0.DefterApi;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import app.model.ApiResponse;
import app.model.Workspace;
import app.res.ResourceIds;
import app.res.StringIds;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import app.util.ActivityHolder;
import app.util.ApiCalls;
import app.util.Analytics;
import app.util.AppSession;
import app.util.AppUtils;

import com.jalralio.accountbook.views.DialogBuilder;
import com.jalralio.accountbook.views.ListDialogView;
import com.google.firebase.analytics.FirebaseAnalytics;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

/**
 * Declared abstract, so only concrete screen subclasses are created, and each inherits the result
 * launcher registered while it is constructed.
 */
public abstract class BaseActivity extends AppCompatActivity {

	// ----------------------------------------------------
	// Public Interfaces
	// ----------------------------------------------------

	public interface ParamResultListener {
		/**
		 * Receives a launch's result together with whatever ActivityHolder.take returns for the
		 * "paramclass" name in the returned Intent, or for null when the result carries no Intent.
		 */
		void onResult(ActivityResult result, Intent data, ActivityHolder param);
	}

	public interface ResultListener {
		/**
		 * Plain callback for launchers made with createResultLauncher; data is the result's Intent
		 * and may be null.
		 */
		void onResult(ActivityResult result, Intent data);
	}

	// ----------------------------------------------------
	// Variables
	// ----------------------------------------------------

	public static BaseActivity current;

	/**
	 * Static, so it counts restarts to the splash screen for the whole process; the signed-out
	 * branch of restartIfNeeded stops firing once it reaches 3.
	 */
	private static int restartCount = 0;
	/**
	 * Screen density cached across all instances; 0f means it has not been read yet (see
	 * getDisplayDensity).
	 */
	private static float displayDensity = 0f;

	public FirebaseAnalytics analytics;

	/**
	 * Set by setupToolbar or setToolbarIcon; while it is null, setTitle only sets the window
	 * title.
	 */
	private Toolbar toolbar = null;
	private ProgressBar progressBar = null;
	/**
	 * Last visibility requested through setProgressVisible, kept even when no bar is attached.
	 */
	private boolean progressShowing = false;

	/**
	 * A subclass sets this to false to keep restartIfNeeded from sending it to the splash screen;
	 * to affect the check in onCreate it must be set before onCreate runs.
	 */
	public boolean restartEnabled = true;

	/**
	 * Only one pending callback is held, and each launchForResult call replaces it, so the result
	 * of an earlier launch still in flight goes to the latest callback.
	 */
	private ParamResultListener resultCallback = null;

	/**
	 * Registered in a field initializer because AndroidX requires registerForActivityResult to be
	 * called before the activity reaches STARTED; a later call throws IllegalStateException.
	 */
	private ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			result.getResultCode();
			if (resultCallback != null) {
				Intent data = result.getData();
				// The called screen names its returned holder in the "paramclass" extra (see
				// finishWithResult); a result with no Intent passes null to take.
				String paramClass = data != null ? data.getStringExtra("paramclass") : null;
				resultCallback.onResult(result, data, ActivityHolder.take(paramClass));
			}
		}
	});
	protected ActivityHolder currentParam = null;

	// ----------------------------------------------------
	// Public Methods
	// ----------------------------------------------------

	@Override
	public void setTitle(CharSequence title) {
		// Besides the window title, writes the text into the toolbar's own title view, because
		// setupToolbar turns off the action bar's built-in title.
		super.setTitle(title);
		if (toolbar != null) {
			TextView titleTV = (TextView) toolbar.findViewById(ResourceIds.toolbarTitle);
			if (titleTV != null) {
				titleTV.setText(title);
			}

			// Re-finds the toolbar's progress bar and attaches it hidden, so every title change
			// also hides any progress that was showing.
			attachProgressBar((ProgressBar) toolbar.findViewById(ResourceIds.toolbarProgress), false);
		}
	}

	@Override
	public void setTitle(int cid) {
		// Resolves the resource text first so that the CharSequence overload does the toolbar
		// update.
		setTitle(getText(cid));
	}

	// ----------------------------------------------------
	// Methods
	// ----------------------------------------------------

	private boolean isLightColor(int color) {
		// Inverts the weighted sum 0.299 R + 0.587 G + 0.114 B scaled to 0..1, so a color is light
		// when the sum exceeds 153. White gives 255, darkness 0, so it is light; pure red gives
		// about 76.2, darkness about 0.70, so it is dark.
		double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return darkness < 0.4;
	}

	protected static void logEvent(String eventName, String... params) {
		Analytics.logEventWithParams(eventName, params);
	}

	protected ActivityHolder readParam() {
		// Reads the holder this screen was started with, using the name launchForResult put in the
		// "paramclass" extra; without that extra, take receives null.
		String paramClass = getIntent().getStringExtra("paramclass");
		return ActivityHolder.take(paramClass);
	}

	protected ActivityResultLauncher<Intent> createResultLauncher(ResultListener btn) {
		// Like the field launcher, this must be called before the activity is STARTED. Each
		// returned launcher keeps its own listener, unlike launchForResult, which shares one.
		return registerForActivityResult(new StartActivityForResult(), (ActivityResultCallback<ActivityResult>) result -> {
			result.getResultCode();
			if (btn != null) {
				btn.onResult(result, result.getData());
			}
		});
	}

	private void logDebug(String message) {

	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the context before any resources load makes every resource lookup in the
		// activity use the selected locale.
		super.attachBaseContext(wrapWithLocale(newBase));
	}

	private Context wrapWithLocale(Context baseContext) {
		// A null locale means no override, so the system locale stays.
		final Locale locale = AppUtils.getSelectedLocale();
		if (locale == null) {
			return baseContext;
		}

		// Also changes the JVM default locale, which affects locale-sensitive calls made without
		// an explicit locale, such as toUpperCase in showErrorDialog.
		Locale.setDefault(locale);
		return createLocalizedContext(baseContext, locale);
	}

	private Context createLocalizedContext(Context baseContext, Locale locale) {
		// Sets the locale on the base configuration and builds a derived context from it, which is
		// what attachBaseContext receives.
		final Configuration configuration = baseContext.getResources().getConfiguration();
		configuration.setLocale(locale);
		return baseContext.createConfigurationContext(configuration);
	}

	private void applyWindowFlags(Window window) {
		// Before API 30, clearing translucency and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS let
		// the window paint the color passed to setStatusBarColor.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	}

	private void disableFitSystemWindows() {
		// Only API 30 to 34 stop fitting system windows here, so content draws behind the bars;
		// SDK 35 and above are left unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Build.VERSION.SDK_INT < 35) {
			getWindow().setDecorFitsSystemWindows(false);
		}
	}

	private void setLightStatusIcons() {
		// Before API 30 this replaces all system UI visibility flags with LIGHT_STATUS_BAR alone,
		// giving dark status icons and clearing any flags set earlier.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			Window window = getWindow();
			final int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			window.getDecorView().setSystemUiVisibility(flags);
		}
	}

	protected void restartIfNeeded() {
		// Called from onCreate and onRestart, so each new or returning screen is checked.
		if (!restartEnabled) {
			return;
		}

		// Because && binds tighter than ||, this restarts when the session is signed out and fewer
		// than 3 restarts have happened, or whenever HDApplication.instance is null, whatever the
		// count. With restartCount at 3 and a signed-out session, nothing happens unless the
		// instance is null.
		if (restartCount < 3 && AppSession.isSignedOut() || HDApplication.instance == null) {
			logEvent("Activity", "action:restart", "restart-count:" + restartCount);
			logDebug("Restart count: " + restartCount);

			// Incremented in static state, so the activity created after the restart sees the new
			// count.
			restartCount++;
			AppUtils.restartToSplash(this);
		}
	}

	protected void dismissFocus(View view) {
		// Hides the keyboard of whatever view has focus, then drops focus from the given view;
		// with a null view it only hides the keyboard.
		hideCurrentKeyboard();
		if (view != null) {
			view.clearFocus();
		}
	}

	public void finishWithResult(ActivityHolder arg) {
		// Mirrors launchForResult: the holder is saved and named in "paramclass" so the caller's
		// launcher can take it back. With a null arg, an empty Intent is still returned with
		// RESULT_OK.
		Intent intent = new Intent();
		if (arg != null) {
			intent.putExtra("paramclass", arg.activityName);
			arg.save();
		}

		setResult(RESULT_OK, intent);
		finish();
	}

	public void hideKeyboard(View view, boolean keyboardFocus) {
		// Focus is requested first so the given view owns the window token used below; a null view
		// falls back to the current focus, and with no focus at all nothing is hidden.
		if (view != null && keyboardFocus) {
			view.requestFocus();
		}

		if (view == null) {
			view = getCurrentFocus();
		}

		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * The field takes its input from the app's own numpad, so the system keyboard stays closed
	 * when it gains focus; restoreInput gives it back the system keyboard.
	 */
	public void setNumpadInput(EditText field, boolean focus) {
		field.setShowSoftInputOnFocus(false);
		if (focus) {
			field.requestFocus();
		}
	}

	public void restoreInput(EditText field) {
		field.setShowSoftInputOnFocus(true);
	}

	public View getRootLayout() {
		return findViewById(android.R.id.content);
	}

	public Workspace currentSettings() {
		return appState().getPeriod().book;
	}

	public int colorOf(int colorId) {
		return AppUtils.getColor(this, colorId);
	}

	public AppSession appState() {
		return AppSession.getInstance();
	}

	public float getDisplayDensity() {
		// Density is read from the first activity that asks and reused by all later ones, since
		// the cache is static.
		if (displayDensity == 0f) {
			Resources r = this.getResources();
			DisplayMetrics metrics = r.getDisplayMetrics();
			displayDensity = metrics.density;
		}
		return displayDensity;
	}

	public ApiCalls currentSession() {
		return appState().getPeriod().getApiCalls();
	}

	public DefterApi getStorage() {
		return DefterApi.getInstance(this.getApplicationContext());
	}

	protected void hideCurrentKeyboard() {
		View currentFocus = getCurrentFocus();
		if (currentFocus != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// HIDE_NOT_ALWAYS leaves open a keyboard that was shown with SHOW_FORCED, unlike
			// hideKeyboard, which passes 0.
			imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public boolean isProgressShowing() {
		return progressShowing;
	}

	public void launchForResult(Intent targetIntent, ActivityHolder param, ParamResultListener o) {
		// The holder is saved before the launch and its name travels in the extra; a null intent
		// skips the extra but still saves the holder.
		if (param != null) {
			if (targetIntent != null) {
				targetIntent.putExtra("paramclass", param.activityName);
			}
			param.save();
		}

		// Stored before the launch so the launcher callback, which reads this field, finds the
		// listener when the result arrives.
		resultCallback = o;
		resultLauncher.launch(targetIntent);
	}

	protected void logScreenName(String screenName) {
		logEvent("Activity", "name:" + screenName);
	}

	protected void logScreenSource(String screenName, String showSource) {
		logScreenName(screenName);
		// Logs two events: the screen name, and then, under the screen name, the source, with an
		// empty source recorded as "undefined".
		logEvent(screenName, "show-source:" + (AppUtils.isEmpty(showSource) ? "undefined" : showSource));
	}

	public void setupToolbar() {
		// Toolbar will now take on default Action Bar characteristics
		toolbar = (Toolbar) findViewById(ResourceIds.toolbar);
		// If the layout has no toolbar view, the action bar is left alone and setTitle only sets
		// the window title.
		if (toolbar != null) {
			setSupportActionBar(toolbar);

			// Get a support ActionBar corresponding to this toolbar
			ActionBar ab = getSupportActionBar();
			if (ab != null) {
				// The built-in title is hidden because setTitle writes into the toolbar's own
				// title view; home-as-up shows the back arrow.
				ab.setDisplayShowTitleEnabled(false);
				ab.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	public void setProgressVisible(boolean visible) {
		// The flag changes at once while the view change is posted to the UI thread, so this can
		// be called from background callbacks; with no bar attached, only the flag changes.
		this.progressShowing = visible;
		if (this.progressBar != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
				}
			});
		}
	}

	public void attachProgressBar(ProgressBar bar, boolean show) {
		// The new bar gets the show argument, not the stored progressShowing value.
		this.progressBar = bar;
		setProgressVisible(show);
	}

	public void applyStatusBarColor(int colorId) {
		Window window = getWindow();

		// On API 30 and above, icon color follows the background: a light color (see isLightColor)
		// gets dark status and navigation bar icons.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			int color = colorOf(colorId);
			boolean lightStatusBar = isLightColor(color);
			WindowInsetsControllerCompat helper = new WindowInsetsControllerCompat(window, getWindow().getDecorView());
			helper.setAppearanceLightStatusBars(lightStatusBar);
			helper.setAppearanceLightNavigationBars(lightStatusBar);
		} else {
			applyWindowFlags(window);
		}

		// The color itself is set only below SDK 35.
		if (Build.VERSION.SDK_INT < 35) {
			window.setStatusBarColor(colorOf(colorId));
		}
	}

	public void setToolbarIcon(int iconId) {
		// Re-reads the toolbar, so this works even if setupToolbar was not called; the icon view
		// is made visible before its image is set.
		toolbar = (Toolbar) findViewById(ResourceIds.toolbar);
		if (toolbar != null) {
			ImageView icon = (ImageView) toolbar.findViewById(ResourceIds.toolbarIcon);
			if (icon != null) {
				icon.setVisibility(View.VISIBLE);
				icon.setImageResource(iconId);
			}
		}
	}

	public void showError(final ApiResponse error, final String source) {
		showErrorDialog(error, source, null);
	}

	public void showErrorDialog(final ApiResponse error, final String source, final DefterApi.Callback then) {
		// Error code -1999 returns without a dialog or a log event.
		if (error.errorCode == -1999) {
			return;
		}

		final BaseActivity activity = BaseActivity.this;
		// Posted to the UI thread so API callbacks from other threads can call this; an activity
		// that is finishing shows nothing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}

				// The localized text is looked up with the error code as a string key. If it is
				// found and has more than one word, its first word is removed wherever it appears,
				// since String.replace replaces every occurrence, and the rest is trimmed, so "E42
				// Network failed" becomes "Network failed". Otherwise the server's errorMessage is
				// used, which reads "null" when that message is null.
				String errMsg = AppUtils.findLocalizedString(activity, "" + error.errorCode);
				String message = "" + error.errorMessage;
				if (!AppUtils.isEmpty(errMsg)) {
					String[] parts = errMsg.split(" ");
					if (parts != null && parts.length > 1) {
						message = errMsg.replace(parts[0], "").trim();
					} else {
						message = errMsg;
					}
				}

				// The code is always appended, so code 500 adds "\n(500)" to the message.
				message += "\n(" + error.errorCode + ")";

				DialogBuilder.showDialog(BaseActivity.this, resolveString(StringIds.errorTitle).toUpperCase(), message, new ListDialogView.ItemAction() {
					@Override
					public void run() {
						// Dismissing a session error sends the user back to the splash screen
						// without calling then; other errors call then with null.
						if (error.isSessionError()) {
							AppUtils.restartToSplash(BaseActivity.this);
						} else if (then != null) {
							then.onResult(null);
						}
					}
				});

				// errMsg is logged, not the displayed message, so the raw localized text, first
				// word included, is recorded.
				logEvent("Activity: Error", "error:" + errMsg, "error-source:" + source);
			}
		});
	}

	public void focusWithKeyboard(View view) {
		if (view != null) {
			view.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Also sets the window's soft input state to visible, in addition to asking the input
			// method to show the keyboard.
			imm.showSoftInput(view, 1);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}

	public String resolveString(int id) {
		Resources res = this.getResources();
		// Falls back to "_" when resources are unavailable instead of throwing.
		return (res == null ? "_" : res.getString(id));
	}

	public String resolveFormattedString(int id, Object... args) {
		Resources res = this.getResources();
		// Same fallback as resolveString; args fill the format specifiers of the resource string.
		return (res == null ? "_" : res.getString(id, args));
	}

	// ----------------------------------------------------
	// ENTRY POINTS
	// ----------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		logDebug("onCreate");
		super.onCreate(savedInstanceState);

		// analytics and current are set right after super.onCreate, before the window setup and
		// before restartIfNeeded can send the user to the splash screen.
		analytics = FirebaseAnalytics.getInstance(this);

		// Set current
		current = this;

		// Window flags
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// API 30 and above draw behind the system bars; older versions get dark status icons
			// through system UI flags instead.
			disableFitSystemWindows();
		} else {
			setLightStatusIcons();
		}

		restartIfNeeded();
	}

	@Override
	protected void onPause() {
		logDebug("onPause");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		logDebug("onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		logDebug("onResume");
		super.onResume();
		// Set again on resume so current points at the visible screen after the user returns from
		// another one.
		current = this;
	}

	@Override
	protected void onRestart() {
		logDebug("onRestart");
		super.onRestart();

		current = this;

		// Checked again on return from the background, since the sign-in state may have changed
		// while the screen was stopped.
		restartIfNeeded();
	}

	@Override
	protected void onStart() {
		logDebug("onStart");
		super.onStart();

		// The analytics session starts in onStart and ends in onStop, so it spans the time the
		// screen is visible.
		Analytics.startSession(this);
	}

	@Override
	protected void onStop() {
		logDebug("onStop");
		super.onStop();

		Analytics.endSession(this);
	}
}
