/*
 * Side menu for the main book screen. The constructor inflates the layout and keeps the panel and
 * close button; bind must then be called with the hosting ACBook, which it stores before attaching
 * a click handler to each menu button it looks up. Most items start another activity and hide the
 * menu at once, while the book, accounts and notes items switch the host's view mode and close
 * through toggleMenu. toggleMenu slides the panel and close button in or out, and on each opening
 * refreshes the user, plan and book section. activity is null until bind runs, so toggleMenu and
 * refreshSubscriptionInfo depend on bind having been called first.
 */
package com.jalralio.accountbook;

import app.res.Anim;
import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;

import app.util.AccountSession;
import app.util.Analytics;
import app.util.AppConfig;
import app.util.AppSession;
import app.util.AppUtils;

import app.model.Subscription;
import app.model.Workspace;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalralio.accountbook.views.VInfo;

/**
 * Side menu.
 */
public class VMainMenu extends RelativeLayout
{
	/** Hosting activity. */
	public ACBook activity = null;
	/** The container of menu item */
	private View menuPanel = null;
	/** Button to close the menu */
	private Button closeButton = null;

	/**
	 * Inflating with attachToRoot true makes the layout's views children of this menu, which is
	 * what lets findViewById find them here and in bind.
	 */
	public VMainMenu(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);

		LayoutInflater li = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(LayoutIds.mainMenu, this, true);

		menuPanel = findViewById(ResourceIds.menuPanel);
		closeButton = (Button)findViewById(ResourceIds.btnCloseMenu);
	}

	/** Logs a menu event. Does nothing. */
	public static void logEvent(String category, String... params)
	{
	}

	/**
	 * To send a sharing message.
	 */
	private void sendShareIntent()
	{
		// The message body is the shareMessage string formatted with the app name, then a newline,
		// then AppConfig.getUrl; the chooser gets a null title, so the system uses its default
		// one.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, activity.resolveFormattedString(StringIds.shareMessage,
			activity.resolveString(StringIds.appName)) + "\n" + AppConfig.getUrl);
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.resolveString(StringIds.appName));
		Intent ci = Intent.createChooser(intent, null);
		activity.startActivity(ci);
	}

	/**
	 * Binds the menu to the hosting activity and sets up its items.
	 */
	public void bind(ACBook act)
	{
		activity = act;
		// Starts hidden but not GONE; toggleMenu treats any state other than VISIBLE as closed, so
		// the first toggle opens the menu.
		setVisibility(INVISIBLE);

		TextView tvAppNameAndVer = (TextView)findViewById(ResourceIds.tvAppNameVersion);
		// The label is the resolved app name followed by a fixed version string.
		tvAppNameAndVer.setText(activity.resolveString(StringIds.appName) + " 12.0.4");

		final TextView tvSubscription = (TextView)findViewById(ResourceIds.tvMenuSubtitle);
		tvSubscription.setText(activity.resolveString(StringIds.subtitlePrimary) + " / " + activity.resolveString(StringIds.subtitleSecondary));

		Button btnUser = (Button)findViewById(ResourceIds.btnUserInfo);
		btnUser.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Click handlers already run on the UI thread, so runOnUiThread runs this runnable
				// immediately, before the logEvent calls that follow it.
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Intent settingsIntent = new Intent(activity, ACSettings.class);
						activity.startActivity(settingsIntent);
						// Hiding through setVisibility skips the out animation that toggleMenu
						// plays; the next toggleMenu call then takes its opening branch.
						VMainMenu.this.setVisibility(View.INVISIBLE);
					}
				});

				logEvent("Menu", "action:user-info");
				logEvent("Feature", "feature:user-info");
			}
		});

		Button btnEditBook = (Button)findViewById(ResourceIds.menuEditBook);
		btnEditBook.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Intent bookProfileIntent = new Intent(activity, ACBookProfile.class);
						// The book id is read from the session's current period and passed under
						// the extra key book_id.
						bookProfileIntent.putExtra("book_id", AppSession.getInstance().getPeriod().book.id);
						activity.startActivity(bookProfileIntent);

						// Unlike most launch items, this one closes through toggleMenu, so the
						// panel animates out and the view becomes GONE only when that animation
						// ends.
						toggleMenu();
					}
				});
				logEvent("Menu", "action:book-edit");
				logEvent("Feature", "feature:book-edit");
			}
		});

		Button btnBookList = (Button)findViewById(ResourceIds.menuBookList);
		btnBookList.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Intent bookListIntent = new Intent(activity, ACBookList.class);
						activity.startActivity(bookListIntent);
						VMainMenu.this.setVisibility(View.INVISIBLE);
					}
				});
				logEvent("Menu", "action:booklist");
			}
		});

		/**
		 * Bind switch button for book plan.
		 */
		Button btnBookPlan = (Button)findViewById(ResourceIds.menuBook);
		btnBookPlan.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Book, accounts and notes stay on the host screen: each switches ACBook's view
				// mode and then closes the menu with the animated toggle.
				activity.switchViewMode(ACBook.ViewMode.items);
				toggleMenu();
				logEvent("Menu", "action:book");
			}
		});
		/**
		 * Bind switch button for accounts.
		 */
		Button btnBookAccounts = (Button)findViewById(ResourceIds.menuAccounts);
		btnBookAccounts.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.switchViewMode(ACBook.ViewMode.accounts);
				toggleMenu();
				logEvent("Menu", "action:accounts");
			}
		});
		/**
		 * Bind switch button for note.
		 */
		Button btnBookNotes = (Button)findViewById(ResourceIds.menuNotes);
		btnBookNotes.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.switchViewMode(ACBook.ViewMode.notes);
				toggleMenu();
				logEvent("Menu", "action:notes");
			}
		});
		/**
		 * Bind events for categories.
		 */
		Button btnEngagement = (Button)findViewById(ResourceIds.menuCategories);
		btnEngagement.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Categories open through ACCategories' own launcher with the editmode
						// argument and a null third argument, not through a plain intent.
						ACCategories.launchWithCallback(activity, "editmode", null);
						VMainMenu.this.setVisibility(View.INVISIBLE);
					}
				});
				logEvent("Menu", "action:categories");
				logEvent("Feature", "feature:category-show");
			}
		});
		/**
		 * Bind events for history.
		 */
		Button btnHistory = (Button)findViewById(ResourceIds.menuHistory);
		btnHistory.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Intent histIntent = new Intent(activity, ACHistory.class);
						activity.startActivity(histIntent);
						VMainMenu.this.setVisibility(View.INVISIBLE);
					}
				});
				logEvent("Menu", "action:history");
				logEvent("Feature", "feature:history-show");
			}
		});
		/**
		 * Bind events for upcomings.
		 */
		Button btnUpcomings = (Button)findViewById(ResourceIds.menuUpcoming);
		btnUpcomings.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Intent upIntent = new Intent(activity, ACUpcomingItems.class);
						activity.startActivity(upIntent);
						VMainMenu.this.setVisibility(View.INVISIBLE);
					}
				});
				logEvent("Menu", "action:upcoming");
				logEvent("Feature", "feature:upcoming-show");
			}
		});
		/**
		 * Bind events for notifications.
		 */
		Button btnNotifications = (Button)findViewById(ResourceIds.menuNotifications);
		btnNotifications.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Intent upIntent = new Intent(activity, ACNotifications.class);
						activity.startActivity(upIntent);
						VMainMenu.this.setVisibility(View.INVISIBLE);
					}
				});
				logEvent("Menu", "action:notifications");
				logEvent("Feature", "feature:notification-show");
			}
		});
		/**
		 * Bind events for reports.
		 */
		Button btnReports = (Button)findViewById(ResourceIds.menuReports);
		btnReports.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Intent reportsIntent = new Intent(activity, ACReportMain.class);
						activity.startActivity(reportsIntent);
						VMainMenu.this.setVisibility(View.INVISIBLE);

						// Here and in the archive item the log calls sit inside the runnable,
						// after the activity start; because the runnable runs at once on the UI
						// thread, the order is the same as in the other items.
						logEvent("Menu", "action:reports");
						logEvent("Feature", "feature:report-main-show");
					}
				});
			}
		});
		/**
		 * Bind events for plan archive.
		 */
		Button btnArchives = (Button)findViewById(ResourceIds.menuArchive);
		btnArchives.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Intent intent = new Intent(activity, ACBookArchive.class);
						activity.startActivity(intent);
						VMainMenu.this.setVisibility(View.INVISIBLE);

						logEvent("Menu", "action:archive");
						logEvent("Feature", "feature:archive-show");
					}
				});
			}
		});
		/**
		 * Bind user contact event.
		 */
		Button btnContact = (Button)findViewById(ResourceIds.menuContacts);
		btnContact.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Contacts are opened directly, without runOnUiThread, passing the string menu,
				// and the menu is then hidden without animation.
				ACContacts.openWithQuery(activity, "menu");
				VMainMenu.this.setVisibility(View.INVISIBLE);

				logEvent("Menu", "action:contacts");
				logEvent("Feature", "feature:contact-show");
			}
		});
		/**
		 * Bind events for settings.
		 */
		Button btnSettings = (Button)findViewById(ResourceIds.menuSettings);
		btnSettings.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Intent settingsIntent = new Intent(activity, ACSettings.class);
						activity.startActivity(settingsIntent);
						VMainMenu.this.setVisibility(View.INVISIBLE);
					}
				});
				logEvent("Menu", "action:settings");
				logEvent("Feature", "feature:settings-show");
			}
		});
		/**
		 * Bind events for help.
		 */
		Button btnHelp = (Button)findViewById(ResourceIds.menuHelp);
		btnHelp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Intent helpIntent = new Intent(activity, ACHelp.class);
						activity.startActivity(helpIntent);
						VMainMenu.this.setVisibility(View.INVISIBLE);
					}
				});
				logEvent("Menu", "action:help");
				logEvent("Feature", "feature:help-show");
			}
		});
		/**
		 * Bind events for feedback.
		 */
		Button btnFeedback = (Button)findViewById(ResourceIds.menuFeedback);
		btnFeedback.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Intent helpIntent = new Intent(activity, ACFeedback.class);
						activity.startActivity(helpIntent);
						VMainMenu.this.setVisibility(View.INVISIBLE);
					}
				});
				logEvent("Menu", "action:feedback");
				logEvent("Feature", "feature:feedback-show");
			}
		});
		/**
		 * Bind rating prompt.
		 */
		Button btnRating = (Button)findViewById(ResourceIds.menuRate);
		btnRating.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						VInfo.showRatePrompt(activity, "main-menu");
						VMainMenu.this.setVisibility(View.INVISIBLE);
					}
				});
				logEvent("Menu", "action:rate");
				logEvent("Feature", "feature:rate-show");
			}
		});
		/**
		 * Bind event for privacy policy
		 */
		Button btnPrivacy = (Button)findViewById(ResourceIds.menuPrivacy);
		btnPrivacy.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The address is AppConfig.homeUrl with /privacy appended, handed to whatever
				// handles ACTION_VIEW for it; this item leaves the menu visible.
				String appPvtUrl = AppConfig.homeUrl + "/privacy";
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appPvtUrl));
				activity.startActivity(browserIntent);

				logEvent("Menu", "action:privacy");
			}
		});

		TextView tvReleaseInfo = (TextView)findViewById(ResourceIds.tvShareInvite);
		// The invite text is the shareInvite string formatted with the app name.
		tvReleaseInfo.setText(activity.resolveFormattedString(StringIds.shareInvite, activity.resolveString(StringIds.appName)));

		Button btnShare = (Button)findViewById(ResourceIds.btnShare);
		btnShare.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// For share
						sendShareIntent();
					}
				});
				logEvent("Menu", "action:inform-sendsocial");
			}
		});

		/**
		 * Bind event to trigger close button
		 */
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleMenu();
			}
		});
	}

	/**
	 * Toggle display of menu.
	 * @return True, if menu is shown
	 */
	public boolean toggleMenu()
	{
		// Only VISIBLE counts as open; INVISIBLE, set by bind or by the launch items, and GONE,
		// set when the close animation ends, both lead to the opening branch.
		boolean isShown = false;
		if (this.getVisibility() == View.VISIBLE)
		{
			// Hide menu panel
			Animation anim = AnimationUtils.loadAnimation(activity, Anim.menuOut);
			// The view becomes GONE only when the out animation ends, so it remains VISIBLE
			// meanwhile and another toggle during the animation takes this closing branch again.
			anim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					VMainMenu.this.setVisibility(GONE);
				}
			});
			menuPanel.startAnimation(anim);

			// Hide close button
			Animation ok = AnimationUtils.loadAnimation(activity, Anim.buttonOut);
			// The close button's animation has no listener; hiding the whole view at the end of
			// the panel animation also hides the button.
			closeButton.startAnimation(ok);

			isShown = false;
		}
		else
		{
			// Refreshing before the panel appears makes the user, plan and book details match the
			// current session each time the menu opens.
			refreshSubscriptionInfo();

			// Show menu panel
			Animation anim = AnimationUtils.loadAnimation(activity, Anim.menuIn);
			// Visibility is set before the animation starts so the in animation plays on a view
			// that is actually drawn.
			this.setVisibility(View.VISIBLE);
			menuPanel.startAnimation(anim);

			// Show close button
			Animation ok = AnimationUtils.loadAnimation(activity, Anim.buttonIn);
			closeButton.startAnimation(ok);

			isShown = true;
		}
		return isShown;
	}

	/**
	 * Refresh user and plan information.
	 */
	public void refreshSubscriptionInfo()
	{
		/**
		 * Check if user is available.
		 */
		if (activity.appState().getUser() == null)
			return;

		// With no user the method has already returned, leaving these plan and book views as the
		// last refresh left them.
		LinearLayout llBill = (LinearLayout)findViewById(ResourceIds.llPlan);
		ImageView ivPlanIcon = (ImageView)findViewById(ResourceIds.ivPlanIcon);
		TextView tvUserInfo = (TextView)findViewById(ResourceIds.tvUserInfo);
		TextView tvSubscription = (TextView)findViewById(ResourceIds.tvPlanType);

		// A name is shown when at least one of first or last name is non-empty; when both are
		// empty the label is cleared.
		if (AppUtils.isEmpty(activity.appState().getUser().firstName) && AppUtils.isEmpty(activity.appState().getUser().lastName))
			tvUserInfo.setText("");
		else
			tvUserInfo.setText(activity.appState().getUser().getFullName());

		Button btnSubAction = (Button)findViewById(ResourceIds.btnPlanAction);

		// Special plans show the state label and a manage button; otherwise unconfirmed accounts
		// get the sign-up layout, confirmed users whose usageType is Personal get the personal
		// layout, and all others the basic one.
		if (AccountSession.isSpecialPlan())
		{
			tvSubscription.setVisibility(View.VISIBLE);
			tvSubscription.setText(Subscription.typeLabel(activity.appState().getUser().subscriptionState));
			ivPlanIcon.setImageResource(DrawableRes.icPlanSpecial);
			btnSubAction.setText(StringIds.managePlan);

			int st = activity.appState().getUser().subscriptionState;
			// Subscription states 2, 3 and 4 get the premium background with primary-colored
			// button text; every other state gets the primary background with the normal
			// button-text color.
			if (st == 2 || st == 3 || st == 4)
			{
				llBill.setBackgroundColor(activity.colorOf(ColorIds.colorPremium));
				btnSubAction.setTextColor(activity.colorOf(ColorIds.colorPrimary));
			}
			else
			{
				llBill.setBackgroundColor(activity.colorOf(ColorIds.colorPrimary));
				btnSubAction.setTextColor(activity.colorOf(ColorIds.colorButtonText));
			}
		}
		else
		{
			tvSubscription.setVisibility(View.GONE);

			if (!AccountSession.isConfirmed()) // Anonymous
			{
				ivPlanIcon.setImageResource(DrawableRes.icPlanBasic);
				llBill.setBackgroundColor(activity.colorOf(ColorIds.colorHighlight));
				btnSubAction.setTextColor(activity.colorOf(ColorIds.colorButtonText));
				btnSubAction.setText(StringIds.signUp);
			}
			else if (activity.appState().getUser().usageType == Workspace.AccountType.Personal) // Personal plan
			{
				// Personal users keep the plan-type line visible with empty text, overriding the
				// GONE set just above.
				tvSubscription.setVisibility(View.VISIBLE);
				tvSubscription.setText("");

				// Example: a confirmed, non-special user whose usageType is Personal ends here
				// with the personal icon, highlight background and subscribe label, and their
				// button later goes to openProFeature because they are confirmed.
				ivPlanIcon.setImageResource(DrawableRes.icPlanPersonal);
				btnSubAction.setTextColor(activity.colorOf(ColorIds.colorButtonText));
				llBill.setBackgroundColor(activity.colorOf(ColorIds.colorHighlight));
				btnSubAction.setText(StringIds.subscribe);
			}
			else
			{
				ivPlanIcon.setImageResource(DrawableRes.icPlanBasic);
				llBill.setBackgroundColor(activity.colorOf(ColorIds.colorPrimary));
				btnSubAction.setTextColor(activity.colorOf(ColorIds.colorButtonText));
				btnSubAction.setText(StringIds.subscribe);
			}
		}

		// The listener is replaced on every refresh and depends only on confirmation, not on plan:
		// confirmed users, special or not, go through AppUtils.openProFeature, and all others get
		// the register prompt.
		if (AccountSession.isConfirmed())
		{
			btnSubAction.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AppUtils.openProFeature(activity, "show_default", "menu-subscribe", "");
				}
			});
		}
		else
		{
			// Register prompt
			btnSubAction.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The prompt receives the menu signup source and false, and the menu then
					// closes with the animated toggle.
					activity.showRegisterPrompt("menu signup", false);
					toggleMenu();
					Analytics.logEventWithParams("Menu", "action:signup");
				}
			});
		}

		// Book
		TextView tvPeriodTitle = (TextView)findViewById(ResourceIds.tvBookName);

		// The title is set only when the period has a book; with none, the view keeps its previous
		// text.
		Workspace book = AppSession.getInstance().getPeriod().book;
		if (AppSession.getInstance().getPeriod().book != null)
			tvPeriodTitle.setText(book.name);

		ImageView ivBookType = (ImageView)findViewById(ResourceIds.ivBookType);
		int icnId = DrawableRes.icBookSmall;
		// A missing book and unmatched account types keep the small-book icon.
		if (book != null)
		switch (book.getAccountType())
		{
			case Personal:
				icnId = DrawableRes.icBookPersonal;
				break;
			case Small:
				icnId = DrawableRes.icBookSmall;
				break;
			case Medium:
				icnId = DrawableRes.icBookMedium;
				break;
			default:
				break;
		}
		ivBookType.setImageResource(icnId);
	}
}
