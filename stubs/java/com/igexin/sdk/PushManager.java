/*
 * Stand-in for the Getui push SDK, which is not available here. Like the push service, it hands
 * the app a client id: initialize() broadcasts action 10002 with "clientid" to the app's receiver
 * (intent action "com.igexin.sdk.action." + package name). Pushed messages are broadcasts with
 * action 10001 and a "payload", sent by whoever plays the push service in a run.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
	private static PushManager instance;

	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	/** Gives this install one client id for good and hands it to the app. */
	public boolean initialize(Context context) {
		SharedPreferences pre = context.getSharedPreferences("igexin_stub", Context.MODE_PRIVATE);
		String clientid = pre.getString("clientid", "");
		if (clientid.equals("")) {
			clientid = UUID.randomUUID().toString().replace("-", "");
			pre.edit().putString("clientid", clientid).commit();
		}
		Intent intent = new Intent("com.igexin.sdk.action." + context.getPackageName());
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", 10002);
		intent.putExtra("clientid", clientid);
		context.sendBroadcast(intent);
		return true;
	}
}
