/*
 * Shows the order-success screen and sets its title. Closing the screen, by the return button, the
 * back key or gotoCod, plays the back-left animation. seeOrderDetail opens OrderList and closes
 * this screen. The push animation it stores in the static AnimationUtil fields is applied in
 * onPause, then cleared.
 */
package com.cj.app.cg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.util.AnimationUtil;

public class OrderSuccess extends Activity {
	TextView page_name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);// 加入到销毁全局管理
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_success);
		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("订单成功");
		
				getIntent();
			
	}

	public void return_back(View v) {
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void seeOrderDetail(View v) {
		// Only records the animation pair; it takes effect in onPause when this screen is left,
		// after finish has been called.
		AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
		startActivity(new Intent(this, OrderList.class));
		finish();
	}

	/**
	 * Acts the same as the return button: the screen closes with the back-left animation.
	 */
	public void gotoCod(View v) {
		return_back(v);
	}
	@Override
	protected void onPause() {
		// 如已设定跳转动画，则应用该动画并清除
		if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) {
			// Both ids must be nonzero. The fields are shared static state, so a pair set by any
			// screen is used up by whichever pauses first.
			super.overridePendingTransition(AnimationUtil.ANIM_IN,
					AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
	}
}
