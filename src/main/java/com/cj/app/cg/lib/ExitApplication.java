/*
 * A lazily created singleton; getInstance is synchronized so that only one instance is made.
 * Screens add themselves in onCreate and stay listed until exit, which finishes each one and then
 * empties the list.
 */
package com.cj.app.cg.lib;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps every open screen, so that leaving the app closes them all.
 */
public class ExitApplication {
	private static ExitApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	private ExitApplication() {
	}

	public static synchronized ExitApplication getInstance() {
		if (instance == null) {
			instance = new ExitApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/** Finishes every registered screen and the tab shell that holds the tab screens. */
	public void exit() {
		for (Activity activity : activityList) {
			if (activity.getParent() != null) {
				activity.getParent().finish();
			}
			activity.finish();
		}
		// Emptying the list lets screens opened afterwards start a fresh list.
		activityList.clear();
	}
}
