package com.jalralio.accountbook;

import I0.DefterApi;
import app.model.User;
import app.util.AccountSession;
import app.util.AppSession;

import com.jalralio.accountbook.services.fcm.HDFirebaseMessagingService;

import android.content.Intent;
import android.os.Bundle;

/**
 * The start screen: keeps a notification that opened the app for later, asks for the push token
 * and forwards to the intro on the first run (or without a stored session), otherwise to the book.
 */
public class ACStart extends BaseActivity {

	public static void openBook(BaseActivity activity) {
		Intent intent = new Intent(activity, ACBook.class);
		// Clearing the task means back from the book does not return to this screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This screen is where restarts land, so it must not restart itself.
		restartEnabled = false;
		super.onCreate(savedInstanceState);

		// Stored before anything else, so showBook can open it once the book has loaded.
		ACNotifications.storePendingNotification(getIntent());
		HDFirebaseMessagingService.requestPushToken();

		if (!AccountSession.isIntroShown() || !AccountSession.hasSessionToken()) {
			openIntro();
		} else if (AppSession.isSignedOut()) {
			// A stored session: its user is loaded before the book opens. A session the server
			// no longer knows starts over at the intro.
			getStorage().getUser(false, new DefterApi.Callback<User>() {
				@Override
				public void onResult(User user) {
					if (user.isSuccess()) {
						appState().setUser(user);
						AccountSession.updateTimezone();
						openBook(ACStart.this);
					} else {
						openIntro();
					}
				}
			});
		} else {
			// A user already signed in goes straight to the book.
			openBook(this);
		}
		logScreenName("Start");
	}

	private void openIntro() {
		startActivity(new Intent(this, ACIntro.class));
		// Finished so that back from the intro does not come back here.
		finish();
	}
}
