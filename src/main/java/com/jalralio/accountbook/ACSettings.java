/*
 * Shows and edits the signed-in user's settings screen: profile fields, password state, theme, the
 * current book, subscription status, and links to related screens. onCreate binds every view and
 * wires every button. onResume calls updateViews, which refills the labels from
 * appState().getUser() each time the screen returns, so edits made in ACUserInfo or ACBookProfile
 * show up here. The profile and email buttons either open ACUserInfo with a "type" extra or, when
 * the account is not confirmed, send the user to ACRegister sign-in first. Several views show data
 * other than their names suggest, for example emailView holds the phone and phoneView holds the
 * timezone.
 */
package com.jalralio.accountbook;

import I0.DefterApi;
import app.model.Subscription;
import app.model.User;
import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ResourceIds2;
import app.util.AccountSession;
import app.util.AppConfig;
import app.util.AppUtils;

import com.jalralio.accountbook.views.DialogBuilder;
import com.jalralio.accountbook.views.ListDialogView;
import com.jalralio.accountbook.views.VInfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

public class ACSettings extends BaseActivity
{
	private boolean autoRefresh = false;

	private Button appLockButton = null;

	// DARK MODE
	private SwitchCompat darkModeSwitch = null;
	private Button systemThemeButton = null;

	private ImageButton backButton = null;
	private TextView languageView = null;
	private TextView statusView = null;

	private Button webAccessButton = null;
	private TextView nameView = null;
	private Button nameButton = null;
	private TextView emailView = null;
	private Button accountMoveButton = null;
	private TextView accountEmailView = null;
	private Button emailButton = null;
	private TextView passwordStatusView = null;
	private Button passwordButton = null;
	private TextView phoneView = null;
	private Button signInButton = null;

	private Button buyProButton = null;
	private TextView planView = null;
	private Button upgradeButton = null;
	private TextView accountStatusView = null;
	private TextView storeView = null;
	private Button subscriptionButton = null;
	private Button permissionButton = null;
	private Button bookSettingsButton = null;
	private TextView bookNameView = null;

	private LinearLayout accountLayout = null;
	private Button signUpButton = null;

	private Button syncButton = null;
	private TextView versionView = null;

	/**
	 * Needs all views bound by onCreate, which is why it runs from onResume rather than earlier.
	 * With no user, only the dark mode switch and the subscription labels are refreshed.
	 */
	private void updateViews()
	{
		darkModeSwitch.setChecked(AccountSession.isDarkModeOn(this));

		if ( appState().getUser() == null )
		{
			// THIS IS NOT LOGGED
			updateSubscriptionViews();
			return;
		}

		// With a password set, the status text and the web access button are hidden. Without one,
		// both are shown again, so each call fully decides their visibility.
		if ( appState().getUser().passwordSet )
		{
			passwordStatusView.setText(resolveString(ResourceIds2.passwordSetLabel));
			statusView.setVisibility(View.GONE);
			webAccessButton.setVisibility(View.GONE);
		}
		else
		{
			statusView.setVisibility(View.VISIBLE);
			webAccessButton.setVisibility(View.VISIBLE);
			passwordStatusView.setText(resolveString(ResourceIds2.passwordNotSetLabel));
		}

		// NAME
		if ( AppUtils.isEmpty(appState().getUser().firstName) && AppUtils.isEmpty(appState().getUser().lastName) )
		{
			nameView.setText(resolveString(ResourceIds2.notSetLabel));
		}
		else
		{
			nameView.setText(appState().getUser().getFullName());
		}

		// PHONE
		if ( AppUtils.isEmpty(appState().getUser().phone) )
		{
			emailView.setText(resolveString(ResourceIds2.notSetLabel));
		}
		else
		{
			emailView.setText(appState().getUser().phone);
		}

		// EMAIL
		if ( AppUtils.isEmpty(appState().getUser().email) )
		{
			accountEmailView.setText(resolveString(ResourceIds2.notSetLabel));
		}
		else
		{
			accountEmailView.setText(appState().getUser().email);

			ImageView statusImage = (ImageView)findViewById(ResourceIds.settingsEmailStatusIcon);
			if ( appState().getUser().emailConfirmed )
			{
				statusImage.setImageResource(DrawableRes.emailConfirmedIcon);
				accountEmailView.setTextColor(colorOf(ColorIds.statusOk));
				statusImage.setColorFilter(colorOf(ColorIds.statusOk));
			}
			else
			{
				statusImage.setImageResource(DrawableRes.emailUnconfirmedIcon);
				accountEmailView.setTextColor(colorOf(ColorIds.statusWarning));
				statusImage.setColorFilter(colorOf(ColorIds.statusWarning));
			}
		}

		// TIMEZONE
		if ( AppUtils.isEmpty(appState().getUser().timezone) )
		{
			phoneView.setText(ResourceIds2.defaultTimezoneLabel);
		}
		else
		{
			phoneView.setText(appState().getUser().timezone);
		}

		// The sign-up area is shown only while the phone is unconfirmed.
		accountLayout.setVisibility(appState().getUser().phoneConfirmed? View.GONE: View.VISIBLE);

		versionView.setText(AppUtils.getLanguageName());

		// BOOK
		bookNameView.setText(currentSettings().name);

		// SUBSCRIPTION
		updateSubscriptionViews();
	}

	/**
	 * A confirmed phone means an existing account, so the user must confirm in a dialog before
	 * sign-in starts. Otherwise sign-in starts at once.
	 */
	private void confirmAccountMove()
	{
		// ASK TO CONFIRM EXISTING ACCOUNT
		if ( appState().getUser().phoneConfirmed )
		{
			DialogBuilder.create(this, resolveString(ResourceIds2.accountMoveTitle), resolveString(ResourceIds2.accountMoveMessage))
				.addButton(ResourceIds2.accountMoveConfirm, DrawableRes.accountMoveIcon, new ListDialogView.ItemAction()
				{
					@Override
					public void run()
					{
						signIn();
						logEvent("Settings", "log:account-move");
					}
				}).addCloseButton().show();
		}
		else
		{
			signIn();
		}
	}

	/**
	 * When an email is required and the session is unconfirmed, sign-in replaces the requested
	 * screen. entryType is passed to ACUserInfo as the "type" extra.
	 */
	private void startUserInfo(String entryType, boolean requiresEmail)
	{
		if ( requiresEmail && !AccountSession.isConfirmed() )
		{
			signIn();
			return;
		}

		Intent intent = new Intent(this, ACUserInfo.class);
		intent.putExtra("type", entryType);
		startActivity(intent);
	}

	/**
	 * Reloads the user from storage. On success it stores the user, sets the period's userDirty
	 * flag and redraws. On failure it only hides progress. Both log events fire right away, before
	 * the result arrives.
	 */
	private void fetchUserInfo()
	{
		setProgressVisible(true);
		getStorage().getUser(false, new DefterApi.Callback()
		{
			@Override
			public void onResult(Object token)
			{
				User user = (User)token;
				setProgressVisible(false);

				if ( user.isSuccess() )
				{
					appState().setUser(user);
					appState().getPeriod().sessionFlags.userDirty = true;
					updateViews();
				}
			}
		});

		logEvent("Settings", "action:refresh-user");
		logEvent("Feature", "feature:refresh-user");
	}

	/**
	 * Shows a language picker. Choosing a non-empty code restarts the app at the splash screen on
	 * the UI thread, and cancelling or an empty code changes nothing.
	 */
	private void restorePurchases()
	{
		AppUtils.showLanguagePicker(this, new DefterApi.Callback()
		{
			@Override
			public void onResult(Object token)
			{
				String languageCode = (String)token;
				if ( !AppUtils.isEmpty(languageCode) )
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							AppUtils.restartToSplash(ACSettings.this);
						}
					});
				}
			}
		});
	}

	private void signIn()
	{
		// The screen is redrawn only when registration reports success and the session is now
		// confirmed, so a cancelled sign-in leaves the views as they were.
		ACRegister.startForPurpose(this, false, "settings", new DefterApi.Callback()
		{
			@Override
			public void onResult(Object token)
			{
				ACRegister.RegisterResult result = (ACRegister.RegisterResult)token;
				if ( result != null && result.resultOk && AccountSession.isConfirmed() )
				{
					updateViews();
				}
			}
		});
	}

	/**
	 * Plan labels come from AccountSession, while the user object decides the exceptions below.
	 * For subscription states 4 and 101 the upgrade button is hidden. Any other state leaves it as
	 * it is.
	 */
	private void updateSubscriptionViews()
	{
		User user = appState().getUser();
		if ( AccountSession.isSpecialPlan() )
		{
			accountStatusView.setText(AccountSession.getSubscriptionLabel(true));
			planView.setText(Subscription.typeLabel(user.subscriptionState));
		}
		else
		{
			accountStatusView.setText(ResourceIds2.noSubscriptionStatus);
			planView.setText(ResourceIds2.noSubscriptionPlan);
		}

		// EXCEPTIONS
		if ( user == null )
		{
			return;
		}
		switch ( user.subscriptionState )
		{
			case 4:
			case 101:
				upgradeButton.setVisibility(View.GONE);
				break;
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activitySettings);

		setupToolbar();
		setTitle(ResourceIds2.settingsTitle);
		setToolbarIcon(DrawableRes.settingsIcon);

		backButton = (ImageButton)findViewById(ResourceIds.settingsBack);
		appLockButton = (Button)findViewById(ResourceIds.settingsAppLock);

		// DARK MODE
		darkModeSwitch = (SwitchCompat)findViewById(ResourceIds.settingsDarkMode);
		systemThemeButton = (Button)findViewById(ResourceIds.settingsSystemTheme);

		permissionButton = (Button)findViewById(ResourceIds.settingsPermissions);
		bookSettingsButton = (Button)findViewById(ResourceIds.settingsBook);
		bookNameView = (TextView)findViewById(ResourceIds.settingsBookName);

		languageView = (TextView)findViewById(ResourceIds.settingsLanguage);
		statusView = (TextView)findViewById(ResourceIds.settingsStatus);

		webAccessButton = (Button)findViewById(ResourceIds.settingsWebAccess);

		nameView = (TextView)findViewById(ResourceIds.settingsName);
		nameButton = (Button)findViewById(ResourceIds.settingsNameButton);
		emailView = (TextView)findViewById(ResourceIds.settingsEmail);
		accountMoveButton = (Button)findViewById(ResourceIds.settingsAccountMove);
		accountEmailView = (TextView)findViewById(ResourceIds.settingsAccountEmail);
		emailButton = (Button)findViewById(ResourceIds.settingsEmailButton);
		passwordStatusView = (TextView)findViewById(ResourceIds.settingsPasswordStatus);
		passwordButton = (Button)findViewById(ResourceIds.settingsPassword);
		phoneView = (TextView)findViewById(ResourceIds.settingsPhone);
		signInButton = (Button)findViewById(ResourceIds.settingsSignIn);

		planView = (TextView)findViewById(ResourceIds.settingsPlan);
		upgradeButton = (Button)findViewById(ResourceIds.settingsUpgrade);
		buyProButton = (Button)findViewById(ResourceIds.settingsBuyPro);
		accountStatusView = (TextView)findViewById(ResourceIds.settingsAccountStatus);
		storeView = (TextView)findViewById(ResourceIds.settingsStore);
		subscriptionButton = (Button)findViewById(ResourceIds.settingsSubscription);

		accountLayout = (LinearLayout)findViewById(ResourceIds.settingsAccountLayout);
		signUpButton = (Button)findViewById(ResourceIds.settingsSignUp);

		// Shows the web address text filled with AppConfig.homeUrl once. updateViews does not
		// change it.
		languageView.setText(resolveFormattedString(ResourceIds2.webAddressInfo, AppConfig.homeUrl));

		// The back button and the sign-in button both reload the user rather than navigating.
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fetchUserInfo();
			}
		});

		signInButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fetchUserInfo();
			}
		});

		appLockButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(ACSettings.this, ACAppLockSettings.class);
				startActivity(intent);

				logEvent("Settings", "action:password");
				logEvent("Feature", "feature:applock-show");
			}
		});

		// The switch has already toggled when onClick runs, so isChecked gives the new choice,
		// which is stored before the theme is applied.
		darkModeSwitch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AccountSession.setDarkMode(darkModeSwitch.isChecked());
				AccountSession.applyDarkModeTheme();

				logEvent("Settings", "action:dark-mode");
				logEvent("Feature", "feature:dark-mode");
			}
		});

		// Removes the explicit dark mode choice before applying the theme, so the system theme
		// decides.
		systemThemeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AccountSession.clearDarkMode();
				AccountSession.applyDarkModeTheme();
				logEvent("Settings", "action:dark-mode");
			}
		});

		// APP VERSION
		TextView appVersionView = (TextView)findViewById(ResourceIds.settingsAppVersion);
		appVersionView.setText(AppUtils.formatResource(ResourceIds2.appVersionFormat, "Android"));

		permissionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				VInfo.openAppSettings(ACSettings.this);
				logEvent("Settings", "log:goto-permission-settings");
			}
		});

		bookSettingsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(ACSettings.this, ACBookProfile.class);
				intent.putExtra("book_id", currentSettings().id);
				startActivity(intent);
				logEvent("Settings", "log:goto-book-settings");
			}
		});

		webAccessButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startUserInfo("setpassword", true);

				logEvent("Settings", "action:web-access-info");
				logEvent("Feature", "feature:password-show");
			}
		});

		nameButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startUserInfo("name", false);
			}
		});

		accountMoveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				confirmAccountMove();
				logEvent("Feature", "feature:newuser-latesignup");
			}
		});

		emailButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startUserInfo("email", true);
				logEvent("Feature", "feature:email-show");
			}
		});

		// Chooses setting or changing the password from the user's current passwordSet flag. Both
		// paths require a confirmed account.
		passwordButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if ( !appState().getUser().passwordSet )
				{
					startUserInfo("setpassword", true);
					logEvent("Settings", "action:set-password");
				}
				else
				{
					startUserInfo("changepassword", true);
					logEvent("Settings", "action:change-password");
				}

				logEvent("Feature", "feature:password-show");
			}
		});

		buyProButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AppUtils.openProPage(ACSettings.this, "show_default", "settings buy pro", "");
				logEvent("Settings", "action:buy-pro");
				logEvent("Feature", "feature:subscription-show");
			}
		});

		subscriptionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Passes the subscription's receipt subtype, or an empty string when there is no
				// subscription.
				VInfo.openSubscriptions(ACSettings.this, AccountSession.getSubscription() != null ? AccountSession.getSubscription().receiptSubType : "");
				logEvent("Settings", "action:show-subscription-android");
				logEvent("Feature", "feature:subscription-android-show");
			}
		});

		storeView.setText("Play Store");

		// A confirmed session only logs the sign-out event here. An unconfirmed one goes through
		// sign-in.
		signUpButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if ( AccountSession.isConfirmed() )
				{
					logEvent("Settings", "action:signout");
				}
				else
				{
					signIn();
					logEvent("Settings", "action:signup");
				}

				logEvent("Feature", "feature:newuser-latesignup");
			}
		});

		syncButton = (Button)findViewById(ResourceIds.settingsSync);
		syncButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				restorePurchases();
			}
		});

		// Bound at the end of onCreate but still before onResume first calls updateViews, which
		// writes the language name into it.
		versionView = (TextView)findViewById(ResourceIds.settingsVersion);
		hideCurrentKeyboard();

		logScreenName("Settings");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		updateViews();
	}
}
