/*
 * Registers one MyLifecycleHandler for activity lifecycle callbacks when the application starts.
 */
package jp.dorvotro.ptot_core;

import android.app.Application;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		registerActivityLifecycleCallbacks(new MyLifecycleHandler());
	}
}
