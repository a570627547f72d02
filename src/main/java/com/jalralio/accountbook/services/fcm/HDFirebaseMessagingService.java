/*
 * Handles Firebase Cloud Messaging events for the app. Each new push token is saved in preferences
 * under NOTIF_TOKEN and then sent to the server through the store. Incoming messages that carry a
 * notification payload are shown as system notifications that open ACStart. requestPushToken is
 * static, so other code can send the saved token once a session exists, and the server's reply
 * decides whether the saved token is cleared. The static NotificationManager field is shared by
 * all instances and also marks that the default channel has already been created.
 */
package com.jalralio.accountbook.services.fcm;

import app.res.ActionMenu;
import app.res.DrawableRes;
import app.res.StringIds;
import app.res.Settings;

import app.util.Analytics;
import app.util.AccountSession;
import app.util.AppUtils;

import I0.DefterApi;

import app.model.Notification;
import app.model.User;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;

import com.jalralio.accountbook.ACStart;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import androidx.core.app.NotificationCompat;

public class HDFirebaseMessagingService extends FirebaseMessagingService {

	/**
	 * Set once by ensureNotificationChannel; a non-null value means the default channel exists in
	 * this process.
	 */
	private static NotificationManager notificationManager = null;
	public static Notification pendingRequest = null;
	
	/**
	 * Sends only when a token is saved and a session token exists; otherwise nothing happens and
	 * the token stays saved for a later call.
	 */
	public static void requestPushToken () {
		String pushToken = getPushToken();
		if (AppUtils.isEmpty(pushToken) == false && AccountSession.hasSessionToken()) {
			Analytics.logEventWithParams("Start", "log:get-push-token");
			AppUtils.getStore().updatePushToken(pushToken, new DefterApi.Callback() {
				@Override
				public void onResult (Object response) {
					User user = (User) response;
					// A user with a confirmed email has the saved token cleared, so later calls
					// send nothing until a new token arrives.
					if (user.emailConfirmed) {
						clearPushToken();
					}
				}
			});
		}
	}
	
	public static String getPushToken() {
		return AppUtils.getPrefString("NOTIF_TOKEN");
	}
	
	private void showNotification(Map data, String title, String body) {
		ensureNotificationChannel();

		Intent intent = new Intent(this, ACStart.class);
		if (data != null) {
			// A missing key yields the text null, because a null value concatenated with an empty
			// string becomes that text.
			intent.putExtra("type", data.get("type")+"");
			intent.putExtra("notification_id", data.get("notification_id")+"");
			intent.putExtra("acc_id", data.get("acc_id")+"");
			intent.putExtra("txn_id", data.get("txn_id")+"");
		}
		// Request code 0 means every notification shares one PendingIntent slot; its extras are replaced each time.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		Uri defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + ActionMenu.NOTIFICATION_SOUND);
		
		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		String channelId = "dnotif";
		// This high-importance channel with the custom sound is created for every notification,
		// while the builder below posts to the default channel.
		NotificationChannel mChannel = new NotificationChannel(channelId, getResources().getString(StringIds.notificationChannelName), NotificationManager.IMPORTANCE_HIGH);
		mChannel.setLightColor(AppUtils.getColor(this, Settings.COLOR_PRIMARY));
        mChannel.enableLights(true);
		mChannel.setDescription(getResources().getString(StringIds.notificationChannelName));
		mChannel.setSound(defaultSoundUri,
				new AudioAttributes.Builder()
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.setUsage(AudioAttributes.USAGE_NOTIFICATION)
						.build());
		if (notificationManager != null) {
			notificationManager.createNotificationChannel(mChannel);
		}

		String channelIdF = "default";
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelIdF)
				.setSmallIcon(DrawableRes.notificationIcon)
				.setContentTitle(AppUtils.isEmpty(title) ? AppUtils.getString2(StringIds.defaultNotificationTitle) : title)
				.setContentText(body)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setColor(AppUtils.getColor(getBaseContext(), Settings.COLOR_PRIMARY))
				.setContentIntent(pendingIntent);

		try {
			// The fixed id 1 makes each new notification replace the previous one, and any failure
			// to post is swallowed.
			notificationManager.notify(1, notificationBuilder.build());
		} catch (Exception ex) {
			// noop
		}
	}

	public static void clearPushToken () {
		AppUtils.putPref("NOTIF_TOKEN", null);
	}
	
	@Override
	public void onMessageReceived (RemoteMessage remoteMessage) {
		remoteMessage.getFrom();
		
		Map data = remoteMessage.getData();
		
		// Data-only messages, which have no notification payload, show nothing.
		if (remoteMessage.getNotification() != null) {
			showNotification (data, remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
		}
		data.size();
	}
	
	@Override
	public void onNewToken (String pushToken) {
		// Saved before requestPushToken runs, because it reads the token back from preferences.
		AppUtils.putPref("NOTIF_TOKEN", pushToken);
		super.onNewToken (pushToken);
		requestPushToken ();
	}

	public void ensureNotificationChannel () {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			String channelId = "default";
			String description = "Channel DEFTER";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel = new NotificationChannel(channelId, description, importance);
			mChannel.setDescription("DEFTER Channel");
			mChannel.setLightColor(Settings.channelLightColor);
			mChannel.enableVibration(true);
			notificationManager.createNotificationChannel(mChannel);
		}
	}
	
}
