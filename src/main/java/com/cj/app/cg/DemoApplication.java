/*
 * Application subclass that publishes itself through the static applicationContext and
 * getInstance, but only in a process whose name resolves to an installed application. It also
 * returns the saved user name and password from the default preferences, caching each one after
 * its first non-null read.
 */
package com.cj.app.cg;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.Iterator;
import java.util.List;

/**
 * Demo Class Application
 * 
 */
public class DemoApplication extends Application {

	private static final String PREF_PWD = "pwd";
	public static Context applicationContext;
	private static DemoApplication instance;
	public final String PREF_USERNAME = "username";

	// login user name
	private String userName = null;
	// login password
	private String password = null;


	@Override
	public void onCreate() {
	  super.onCreate();
	  int pid = android.os.Process.myPid();
	  String processAppName = getAppName(pid);
	  // In a process whose name is not a package name, getAppName returns null and this exits
	  // early, so applicationContext and getInstance stay null in that process.
	  if (processAppName ==null ||processAppName.equals("")) {
	    return;
	  }
		applicationContext = this;
		instance = this;
	 
	}
		
	public static DemoApplication getInstance() {
		return instance;
	}

	/**
	 * Walks the running processes to find the one with this pid. getApplicationInfo throws
	 * NameNotFoundException when the process name is not an installed package name, for example
	 * one with a ":suffix"; that exception is swallowed and the loop moves on, so the result stays
	 * null.
	 */
	private String getAppName(int pID) {
	  String processName = null;
	  ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
	  List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
	  Iterator<ActivityManager.RunningAppProcessInfo> i = processes.iterator();
	  PackageManager pm = this.getPackageManager();
	    while (i.hasNext()) {
	          ActivityManager.RunningAppProcessInfo info = i.next();
	          try {
	        	  if (info.pid == pID) {
	        		  pm.getApplicationLabel(pm.getApplicationInfo(info.processName, PackageManager.GET_META_DATA));
				processName = info.processName;
	        	  	return processName;
	        	  }
	          } catch (Exception e) {
	          }
	    }
	    return processName;
	  }

  /**
   * Reads the "username" key once and keeps the value; while the key is absent the value stays
   * null and is read again on each call, and once it is cached later changes in preferences are
   * not seen.
   */
  public String getUserName() {
      if (userName == null) {
    	  userName = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(PREF_USERNAME, null);
      }
      return userName;
  }

  public String getPassword() {
      if (password == null) {
          password = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(PREF_PWD, null);
      }
      return password;
  }
}
