/*
 * Runs the intro screen: a usage-type panel picks the plan, then a ViewPager2 shows intro pages
 * whose count depends on that plan, and reaching the last page reveals bottom buttons. Which
 * buttons appear depends on whether the account is confirmed and on the locale, and they lead
 * either into ACRegister (login, signup or code confirmation) or into the main book through
 * ACStart. The shared navigating flag blocks repeated taps while a navigation or user refresh is
 * pending. Page scroll callbacks drive updatePageIndicator, which toggles the first-page and
 * next-page views and triggers the bottom buttons.
 */
package com.jalralio.accountbook;

import I0.DefterApi;
import image.ImageLoader;
import app.model.User;
import app.model.Workspace;
import app.res.ColorIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.util.AccountSession;
import app.util.AppUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

public class ACIntro extends BaseActivity {
	/**
	 * Set once the main flow starts or a user refresh is in flight; click handlers return early
	 * while it is true so a double tap cannot open the book twice.
	 */
	private boolean navigating = false;
	/**
	 * Lets the scroll path call showBottomButtons only once, since onPageScrolled fires many times
	 * per swipe.
	 */
	boolean bottomButtonsShown = false;
	/**
	 * Starts at -1 so the first updatePageIndicator call always gets past the same-page early
	 * return and sets the page views.
	 */
	int currentPage = -1;
	private ViewPager2 pager = null;
	private IntroPagerAdapter pagerAdapter = null;
	LinearLayout confirmedButtons = null;
	LinearLayout unconfirmedButtons = null;
	ImageLoader imageLoader = null;
	VUsageType usageTypeView = null;

	/**
	 * Personal gets a single page; every other plan, Undefined included, gets four. The adapter,
	 * the indicator and the next button all read this, so a plan change needs notifyDataSetChanged
	 * to take effect.
	 */
	private int getPageCount() {
		if (AccountSession.plan == Workspace.AccountType.Personal) {
			return 1;
		}
		return 4;
	}

	/**
	 * Marks the intro as shown before opening the book, so the flag is recorded even though this
	 * activity stays open.
	 */
	private void startMainFlow() {
		if (navigating) {
			return;
		}
		navigating = true;
		AccountSession.markIntroShown();
		ACStart.openBook(this);
	}

	private void hideUsageSelection() {
		findViewById(ResourceIds.usageTypePanel).setVisibility(View.GONE);
		applyStatusBarColor(ColorIds.statusBar);
	}

	/**
	 * Wires one of three button sets: confirmed users get only continue, unconfirmed users in the
	 * Turkish locale get continue, login and register, and other unconfirmed users reuse the
	 * confirmed layout with login and continue.
	 */
	private void showBottomButtons() {
		if (AccountSession.isConfirmed()) {
			confirmedButtons.setVisibility(View.VISIBLE);
			unconfirmedButtons.setVisibility(View.GONE);
			findViewById(ResourceIds.loginButton).setVisibility(View.GONE);

			Button continueButton=(Button)findViewById(ResourceIds.continueButton);
			continueButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startMainFlow();
							logEvent("Intro", "action:go-continue");
						}
					});
				}
			});
			logEvent("Intro","log:bottom-buttons-shown","button-type:confirmed");
		} else {
			Button loginButton = null;
			Button continueButton = null;
			// The register button exists only in the Turkish unconfirmed layout; the other branch
			// gets no signup entry here.
			if(AccountSession.isTurkishLocale()){
				confirmedButtons.setVisibility(View.GONE);
				unconfirmedButtons.setVisibility(View.VISIBLE);
				continueButton = (Button)findViewById(ResourceIds.unconfirmedContinueButton);
				loginButton = (Button)findViewById(ResourceIds.unconfirmedLoginButton);
				Button registerButton = (Button)findViewById(ResourceIds.registerButton);
				registerButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startSignupFlow("intro-signup");
						logEvent("Intro","action:go-register");
						logEvent("Feature","feature:newuser-register");
					}
				});
				logEvent("Intro","log:bottom-buttons-shown","button-type:unconfirmed");
			}else {
				confirmedButtons.setVisibility(View.VISIBLE);
				unconfirmedButtons.setVisibility(View.GONE);
				loginButton = (Button)findViewById(ResourceIds.loginButton);
				continueButton = (Button)findViewById(ResourceIds.continueButton);
				logEvent("Intro","log:bottom-buttons-shown","button-type:unconfirmed-noregister");
			}
			if (loginButton != null) {
				loginButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (navigating) {
							return;
						}
						logEvent("Intro","action:go-login");
						logEvent("Feature","feature:newuser-login");
						startLoginFlow("intro-login");
					}
				});
			}
			if (continueButton != null) {
				// Clears any navigating lock left set before this continue button is wired.
				navigating=false;
				continueButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (navigating) {
							return;
						}

						// With no user yet, the user is refreshed first; navigating stays true
						// while the request runs and is cleared on either outcome, so a failed
						// refresh lets the user tap again.
						if (appState().getUser() == null) {
							navigating=true;
							AccountSession.refreshUser(new DefterApi.Callback<User>() {
								@Override
								public void onResult(User result) {
									navigating=false;
									// Success hops to the UI thread before starting the main flow;
									// the failure branch calls showError straight from the
									// callback.
									if (result.isSuccess()) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												AccountSession.logConfirmation("unconfirmed","intro-unconfirmed");
												logEvent("Intro","action:go-unconfirmed");
												startMainFlow();
											}
										});
									} else {
										showError(result,"Intro");
									}
								}
							});
							logEvent("Feature","feature:newuser-unconfirmed");
							return;
						}
						// The confirmation event is logged on this path only for a first
						// registration, while the refresh path above always logs it.
						if(AccountSession.firstRegister){
							AccountSession.logConfirmation("unconfirmed","intro-unconfirmed");
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								logEvent("Intro","action:go-unconfirmed");
								startMainFlow();
							}
						});
					}
				});
			}

		}
	}

	/**
	 * Opens ACRegister directly at the ConfirmCode step; used when a confirm code is already
	 * pending at startup.
	 */
	private void showRegisterConfirm(String source) {
		if (AccountSession.isConfirmed()) {
			return;
		} else {
			logEvent("BookList","action:show-register");
			ACRegister.RegisterArgs args = new ACRegister.RegisterArgs();
			args.showHint = false;
			args.initialStep = ACRegister.RegisterStep.ConfirmCode;
			args.message = source;
			launchRegister(args);
		}
	}

	private void startLoginFlow(String source) {
		openRegisterFlow(source, true);
	}

	/**
	 * Any result other than a successful run that leaves the account confirmed, including a null
	 * result, finishes the intro instead of returning to it.
	 */
	private void launchRegister(ACRegister.RegisterArgs args) {
		ACRegister.startWithArgs(this, args,
				new DefterApi.Callback<ACRegister.RegisterArgs>() {
					@Override
					public void onResult(ACRegister.RegisterArgs result) {
						if (result != null && result.resultOk && AccountSession.isConfirmed()) {
							startMainFlow();
						} else {
							finish();
						}
					}
				});
	}

	private void startSignupFlow(String source) {
		openRegisterFlow(source, false);
	}


	/**
	 * The listener is replaced on each call, and Undefined is passed so no type starts selected,
	 * whether shown at startup or from the back button.
	 */
	private void showUsageSelection() {
		usageTypeView.listener=new VUsageType.UsageTypeListener(){
			@Override
			public void onUsageTypeSelected(Workspace.AccountType type) {
				selectUsageType(type);
			}
		};
		usageTypeView.showUsageType(Workspace.AccountType.Undefined, false,true);
		findViewById(ResourceIds.usageTypePanel).setVisibility(View.VISIBLE);
		applyStatusBarColor(ColorIds.statusBar);
	}

	/**
	 * Does nothing for confirmed accounts; otherwise login chooses the Login step and signup the
	 * AskPhone step.
	 */
	private void openRegisterFlow(String source, boolean login) {
		if (AccountSession.isConfirmed()) {
			return;
		}
		else{
			logEvent("BookList","action:show-register");
			ACRegister.RegisterArgs args = new ACRegister.RegisterArgs();
			args.showHint = false;
			args.initialStep = login ? ACRegister.RegisterStep.Login : ACRegister.RegisterStep.AskPhone;
			args.message=source;
			launchRegister(args);
		}
	}

	/**
	 * For example, with a Personal plan the count is 1, so position 0 is already the last page:
	 * the bottom buttons appear at once and the next view is hidden. With four pages that happens
	 * only at position 3.
	 */
	private void updatePageIndicator(int position) {
		boolean sonSayfa = (position == getPageCount() - 1);
		// Checked before the same-page early return so the buttons still appear when the last page
		// was already current.
		if (sonSayfa && !bottomButtonsShown) {
			bottomButtonsShown = true;
			showBottomButtons();
		}
		if (currentPage == position) {
			return;
		}
		currentPage = position;
		if (position == 0) {
			findViewById(ResourceIds.firstPageView).setVisibility(View.VISIBLE);
		} else {
			findViewById(ResourceIds.firstPageView).setVisibility(View.INVISIBLE);
		}

		if (sonSayfa) {
			findViewById(ResourceIds.nextPageView).setVisibility(View.INVISIBLE);
		} else {
			findViewById(ResourceIds.nextPageView).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Types outside the three cases leave the logged name empty. The plan is stored before the
	 * adapter refresh so getItemCount sees the new page count, then the indicator is reset to page
	 * 0.
	 */
	private void selectUsageType(Workspace.AccountType type) {
		String usageTypeName = "";
		switch (type) {
			case Personal:
				usageTypeName = "personal";
				break;
			case Small:
				usageTypeName = "small";
				break;
			case Medium:
				usageTypeName = "medium";
				break;
		}
		logEvent("Intro","select-usage-type:"+usageTypeName);
		AccountSession.plan = type;
		pagerAdapter.notifyDataSetChanged();
		updatePageIndicator(0);
		hideUsageSelection();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		restartEnabled=false;
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activityIntro);

		imageLoader = new ImageLoader(this);
		confirmedButtons = (LinearLayout) findViewById(ResourceIds.confirmedButtons);
		unconfirmedButtons = (LinearLayout) findViewById(ResourceIds.unconfirmedButtons);
		usageTypeView=(VUsageType)findViewById(ResourceIds.usageTypeView);
		// Views inside the usage panel are bound here, before showUsageSelection may call
		// showUsageType.
		usageTypeView.bindViews();

		confirmedButtons.setVisibility(View.GONE);
		unconfirmedButtons.setVisibility(View.GONE);
		pager = (ViewPager2) findViewById(ResourceIds.introPager);
		pagerAdapter = new IntroPagerAdapter();
		pager.setAdapter(pagerAdapter);
		// onPageScrolled reports the leftmost visible page and fires repeatedly during a drag,
		// which is why updatePageIndicator guards against repeated work.
		pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				super.onPageScrolled(position, positionOffset, positionOffsetPixels);
				updatePageIndicator(position);
			}
		});

		Button languageButton=(Button)findViewById(ResourceIds.languageButton);
		languageButton.setText(AppUtils.getLanguageName());
		languageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.showLanguagePicker(ACIntro.this, new DefterApi.Callback<String>() {
					@Override
					public void onResult(String result) {
						// An empty result means no language was chosen; otherwise the activity is
						// recreated so every text reloads in the new language.
						if(!AppUtils.isEmpty(result)){
							recreate();
						}
					}
				});
			}
		});

		// The top button skips the pages and goes straight to the login step.
		Button continueButton = (Button) findViewById(ResourceIds.topLoginButton);
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startLoginFlow("intro-login-top");
				logEvent("Intro","action:go-login-direct");
				logEvent("Feature","feature:newuser-login");
			}
		});

		// A missing user or an Undefined usage type forces the selection panel; otherwise the
		// pager shows the plan already held in AccountSession.plan.
		if(appState().getUser()==null || appState().getUser().usageType==Workspace.AccountType.Undefined){
			showUsageSelection();
		}
		else{
			pagerAdapter.notifyDataSetChanged();
			hideUsageSelection();
		}


		Button nextButton = (Button) findViewById(ResourceIds.nextButton);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int cur = pager.getCurrentItem();
				// On the last page the tap does nothing, since the bottom buttons take over there.
				if (cur < getPageCount() - 1) {
					pager.setCurrentItem(cur + 1, true);
				}
			}
		});

		Button backButton = (Button) findViewById(ResourceIds.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going back reopens the panel so the plan, and with it the page count, can be
				// changed.
				showUsageSelection();
			}
		});

		// A pending confirm code skips the pages: buttons are shown at once and the register
		// screen opens at the code step.
		if(AccountSession.getConfirmCode()!=null){
			showBottomButtons();
			showRegisterConfirm("intro-confirmcode");
		}

		logScreenName("Intro");
	}

	public class IntroPageHolder extends RecyclerView.ViewHolder {
		public View itemView=null;
		TextView titleView=null;
		TextView infoView=null;
		ImageView imageView=null;
		CardView cardView=null;
		public IntroPageHolder(View itemView) {
			super(itemView);
			this.itemView=itemView;
			titleView=(TextView)itemView.findViewById(ResourceIds.pageTitle);
			infoView=(TextView)this.itemView.findViewById(ResourceIds.pageInfo);
			imageView=(ImageView)this.itemView.findViewById(ResourceIds.pageImage);
			cardView=(CardView)this.itemView.findViewById(ResourceIds.pageCard);
		}
	}

	private class IntroPagerAdapter extends RecyclerView.Adapter<IntroPageHolder>{
		@Override
		public int getItemCount() {
			return getPageCount();
		}

		@Override
		public void onBindViewHolder(IntroPageHolder holder, int position) {
			bindPage(holder, position);
		}

		@Override
		public IntroPageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View childView=LayoutInflater.from(parent.getContext()).inflate(LayoutIds.introPage, parent, false);
			return new IntroPageHolder(childView);
		}

		/**
		 * Personal plans fill only page 0; with four pages, each index picks its own strings,
		 * image and card style. Any index without a case gets placeholder text and the default
		 * empty image.
		 */
		public void bindPage(IntroPageHolder holder, int position){
			// the page shown is taken from the bind position
			int pageIndex=position;
			String imageUrl= AppUtils.buildImageUrl("ss/empty.png",false);
			boolean isHighlighted=false;

			if(AccountSession.plan==Workspace.AccountType.Personal){
				if(pageIndex==0){
					holder.titleView.setText("");
					holder.infoView.setText(resolveFormattedString(StringIds.introPersonalInfo,new Object[]{resolveString(StringIds.introPersonalInfoArg)}));
					imageUrl=AppUtils.buildImageUrl("ss/intro6.png",true);
				}
				else{
					holder.titleView.setText("TITLE");
					holder.infoView.setText("info");
				}
			}
			else{
				switch(pageIndex){
					case 0:
						holder.titleView.setText(StringIds.introTitle1);
						holder.infoView.setText(StringIds.introInfo1);
						imageUrl=AppUtils.buildImageUrl("ss/intro1.png",true);
						break;
					case 1:
						holder.titleView.setText(StringIds.introTitle2);
						holder.infoView.setText(StringIds.introInfo2);
						imageUrl=AppUtils.buildImageUrl("ss/intro4.png",false);
						// Only the second page of the four-page set uses the highlighted card
						// style.
						isHighlighted=true;
						break;
					case 2:
						holder.titleView.setText(StringIds.introTitle3);
						holder.infoView.setText(StringIds.introInfo3);
						imageUrl=AppUtils.buildImageUrl("ss/intro5.png",false);
						break;
					case 3:
						holder.titleView.setText(StringIds.introTitle4);
						holder.infoView.setText(StringIds.introInfo4);
						imageUrl=AppUtils.buildImageUrl("ss/intro2.png",true);
						break;
					default:
						holder.titleView.setText("TITLE");
						holder.infoView.setText("info");
				}
			}

			imageLoader.load(imageUrl, holder.imageView,2000);
			// Highlighted cards get no elevation and the highlight color; the others cap elevation
			// at 3 and use the default color.
			if(isHighlighted){
				holder.cardView.setCardElevation(0);
				holder.cardView.setCardBackgroundColor(colorOf(ColorIds.cardHighlight));
			}
			else{
				holder.cardView.setMaxCardElevation(3);
				holder.cardView.setCardBackgroundColor(colorOf(ColorIds.cardDefault));
			}
		}
	}
}
