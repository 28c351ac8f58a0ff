/*
 * tick reposts itself every 1000 ms on the handler, so each broadcast is sent from the handler's
 * thread queue. The ticking flag makes any later start a no-op. onDestroy removes the pending
 * tick, which ends the chain.
 */
package com.cj.app.cg.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * While started, broadcasts "Service-Activity" once a second (one ticker, however often it is
 * started); the home page counts its flash sale down by it.
 */
public class TimeService extends Service {
	Handler handler = new Handler();
	boolean ticking;
	Runnable tick = new Runnable() {
		public void run() {
			sendBroadcast(new Intent("Service-Activity"));
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!ticking) {
			ticking = true;
			handler.postDelayed(tick, 1000);
		}
		// START_STICKY asks the system to restart the service if it is killed; a restarted
		// instance starts ticking again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(tick);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
