/*
 * Shows the installed versionName with a v in front and opens ChangePassword from the password
 * row, but only for a logged-in member; otherwise Common.CheckIfLogin opens Login instead.
 */
package com.cj.app.cg;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.Common;

/**
 * Settings: the app's version and the way to change the password.
 */
public class Settings extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		((TextView) findViewById(R.id.page_name)).setText("设置");
		// If the app's own package is not found, the version field keeps whatever the layout set.
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.version_num)).setText("v" + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		findViewById(R.id.password_lin).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.password_lin && Common.CheckIfLogin(this)) {
			// The animation is stored in AnimationUtil and applied in onPause, once the new screen
			// starts covering this one.
			AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
			startActivity(new Intent(this, ChangePassword.class));
		}
	}

	@Override
	public void onPause() {
		// Both ids must be set. Clearing them afterwards stops a later pause that starts no screen
		// from replaying them.
		if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) {
			overridePendingTransition(AnimationUtil.ANIM_IN, AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
	}

	public void return_back(View v) {
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
}
