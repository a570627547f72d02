package com.jalralio.accountbook;

import app.util.AccountSession;
import app.util.AppSession;

import com.jalralio.accountbook.services.fcm.HDFirebaseMessagingService;

import android.content.Intent;
import android.os.Bundle;

/**
 * The start screen: keeps a notification that opened the app for later, asks for the push token
 * and forwards to the intro on the first run (or while signed out), otherwise to the book.
 */
public class ACStart extends BaseActivity {

	public static void openBook(BaseActivity activity) {
		Intent intent = new Intent(activity, ACBook.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This screen is where restarts land, so it must not restart itself.
		restartEnabled = false;
		super.onCreate(savedInstanceState);

		ACNotifications.storePendingNotification(getIntent());
		HDFirebaseMessagingService.requestPushToken();

		if (!AccountSession.isIntroShown() || AppSession.isSignedOut()) {
			startActivity(new Intent(this, ACIntro.class));
			finish();
		} else {
			openBook(this);
		}
		logScreenName("Start");
	}
}
