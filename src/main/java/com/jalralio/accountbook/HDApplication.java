package com.jalralio.accountbook;

import com.jalralio.accountbook.api.db.HDAppDB;

import app.util.AccountSession;
import app.util.Analytics;

import android.app.Application;

/**
 * The application class named in the manifest. BaseActivity restarts to the start screen while
 * {@link #instance} is not set.
 */
public class HDApplication extends Application {

	public static HDApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first. BaseActivity checks it to decide whether to restart to the start screen.
		instance = this;

		HDAppDB.initialize(this);
		Analytics.initFlurry(this);
		AccountSession.applyDarkModeTheme();
	}
}
