/*
 * Runs the registration screen: the user asks for an SMS code, fills in the form, and submits it.
 * Each action writes its request into the shared params map and starts a worker thread. The worker
 * stores the parsed reply in ret and posts a message code to mHandler, which reads ret on the main
 * thread. On success the handler saves the session into shared preferences and finishes. send_yzm
 * must have run before sub_register can pass, because sub_register checks the typed code against
 * the checkcode that send_yzm generated.
 */
package com.cj.app.cg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.adapter.ZZTestAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.service.GeTuiReceiver;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.Common;
import com.cj.app.cg.util.MyHttpService;
import com.cj.app.cg.util.Sys_Config;

import java.security.SecureRandom;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Register extends Activity {
	Context context;
	EditText mobile, nickname, password, password_again, yzm;

	/**
	 * Each action replaces this map before starting its worker, and the worker reads it after it
	 * starts, so two actions running close together read whichever map was written last.
	 */
	HashMap<String, String> params;
	ZZTestAdapter adapter;
	/**
	 * Written by worker threads before they post a message; mHandler reads it and replaces it with
	 * its "datas" child.
	 */
	JSONObject ret;
	JSONArray ret_protocal;
	ProgressDialog dialog;
	SharedPreferences.Editor editor;
	SharedPreferences pre;
	Intent intent;
	TextView code_btn;
	/**
	 * checkcode stays null until the first send, and equals(null) is false, so sub_register
	 * rejects every code until send_yzm has run.
	 */
	String error_str, checkcode;

	TextView page_name;
	ImageView return_btn;

	/**
	 * A value of 0 means there was no recent send; the failure paths reset it to 0 so the user can
	 * ask again at once.
	 */
	long first_send_time = 0;// 第一次发送时间
	long second_send_time = 0;// 第二次发送时间
	MyCount mc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered with ExitApplication before super.onCreate, presumably so the app-wide exit
		// helper can close this screen too.
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register);

		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);

		context = this;
		// ---- 页面头部标题的设置----

		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("注册");

		// ---- 页面头部标题的设置----
		// 获取程序全局性变量操作类
		pre = getSharedPreferences("com_cj_qhyb_pref", MODE_PRIVATE);
		editor = pre.edit();

		mobile = (EditText) findViewById(R.id.mobile);
		nickname = (EditText) findViewById(R.id.nickname);
		yzm = (EditText) findViewById(R.id.yzm);
		code_btn = (TextView) findViewById(R.id.code_btn);
		password = (EditText) findViewById(R.id.password);
		password_again = (EditText) findViewById(R.id.password_again);

		params = new HashMap<String, String>();
		// Fetches the protocol into ret_protocal; this thread posts no message, so the screen
		// never waits for it.
		new Thread(new getProtocalThread()).start();
	}

	@Override
	public void onResume() {

		super.onResume();// Always call the superclass method first
	}

	@Override
	public void onPause() {
		// 切换页面动画
		if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) {
			// Plays the transition stored by AnimationUtil.setLayout before a startActivity call,
			// then clears it so it applies to one transition only.
			super.overridePendingTransition(AnimationUtil.ANIM_IN,
					AnimationUtil.ANIM_OUT);
			// 跳转成功后重置动画
			AnimationUtil.clear();
		}

		super.onPause();// Always call the superclass method first
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Register.this.finish();
		Register.this.overridePendingTransition(R.anim.back_left_in,
				R.anim.back_left_out);
	}

	public void return_back(View v) {
		Register.this.finish();
		Register.this.overridePendingTransition(R.anim.back_left_in,
				R.anim.back_left_out);
	}

	// 显示帮助(用户协议)
	public void SeeProtocal(View v) {
		params = new HashMap<String, String>();
		// commonThread uses "method2" as the request path and turns "what" into message code 3,
		// which case 3 handles by opening the agreement page.
		params.put("method2", "act=login&op=agreement");
		params.put("what", "3");
		dialog = ProgressDialog.show(this, "", "请稍候....", true, false);
		new Thread(new commonThread()).start();
	}

	// 提交注册
	public void sub_register(View v) {

		String s_mobile = mobile.getText().toString();
		String s_nickname = nickname.getText().toString();
		String s_password = password.getText().toString();
		String s_password_again = password_again.getText().toString();

		if (!Common.isMobileNum(s_mobile)) {
			Toast.makeText(Register.this, "未填写手机号或格式不正确", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// Rejects input that differs from the last generated code. The empty check also rejects an
		// empty entry.
		if (!yzm.getText().toString().equals(checkcode)
				|| yzm.getText().toString().equals("")) {
			Toast.makeText(Register.this, "验证码错误", Toast.LENGTH_SHORT).show();
			return;
		}

		// Both bounds are inclusive: "ab" passes, and a nine-character name is rejected.
		if (s_nickname.length() < 2 || s_nickname.length() > 8) {
			Toast.makeText(Register.this, "用户名长度2-8位", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (s_password.length() < 6) {
			Toast.makeText(Register.this, "密码长度最少6位", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (!s_password.equals(s_password_again)) {
			Toast.makeText(Register.this, "两次密码输入不一致", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		params = new HashMap<String, String>();
		params.put("member_mobile", s_mobile);
		params.put("what", "1");
		params.put("username", s_nickname);
		params.put("password", s_password);
		params.put("client", "android");
		// The push client id is read from a static field on GeTuiReceiver.
		params.put("getui_id", GeTuiReceiver.getui_id);

		dialog = ProgressDialog.show(Register.this, "", "正在注册....",
				true, false);
		new Thread(new registerThread()).start();
	}

	public void send_yzm(View v) {
		String s_mobile = mobile.getText().toString();
		if (!Common.isMobileNum(s_mobile)) {
			Toast.makeText(Register.this, "未填写手机号或格式不正确", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		long time = System.currentTimeMillis();
		second_send_time = time;

		// Example: a first send at 100000 ms and a retry at 130000 ms give 30 s, which is under
		// 60, so the retry is refused; a retry at 161000 ms gives 61 s and is allowed. Integer
		// division truncates, so 59.9 s counts as 59.
		if ((second_send_time - first_send_time) / 1000 < 60
				&& first_send_time != 0) {
			Toast.makeText(Register.this, "发送太频繁了,1分钟内只能发送一次哦",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// The time is recorded before the request goes out; getYZMThread and case 2 set it back to
		// 0 if sending fails.
		first_send_time = time;

		// 四位验证码 1000-9999
		checkcode = String.valueOf(new SecureRandom().nextInt(9000) + 1000);
		params = new HashMap<String, String>();
		params.put("phonenum", s_mobile);
		params.put("msg", checkcode);
		params.put("type", "0");
		dialog = ProgressDialog.show(Register.this, "", "正在发送短信获取验证码....",
				true, false);
		new Thread(new getYZMThread()).start();
	}

	/**
	 * Replaces the shared params with an empty map before posting. Failures are only printed.
	 */
	class getProtocalThread implements Runnable {
		@Override
		public void run() {
			String json;
			try {
				params = new HashMap<String, String>();

				json = DataService.AjaxPost(params, "mobile_active/getProtocal/");
				ret_protocal = new JSONArray(json);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts code 1 whenever the reply parses as JSON, even if the server reports an error; the
	 * handler inspects "error". A network or parse failure posts 0.
	 */
	class registerThread implements Runnable {

		@Override
		public void run() {
			String json;
			try {
				json = DataService.AjaxPost(params, "act=login&op=register");
				ret = new JSONObject(json);
				Message message = new Message();
				message.what = 1;
				mHandler.sendMessage(message);
			} catch (Exception e) {
				mHandler.sendEmptyMessage(0);
				e.printStackTrace();
			}
		}
	}

	class getYZMThread implements Runnable {

		@Override
		public void run() {
			try {

				// Sends directly to web_root plus the API path through MyHttpService rather than
				// DataService, and parses the response text as JSON.
				ret = new JSONObject(new String(MyHttpService.dopost(Sys_Config.web_root
						+ "mobile/index.php?act=myapi", params)));
				Message message = new Message();
				message.what = 2;
				mHandler.sendMessage(message);

			} catch (Exception e) {
				// Nothing was sent, so a new code may be asked for at once.
				first_send_time = 0;
				mHandler.sendEmptyMessage(0);
				e.printStackTrace();
			}
		}
	}

	/**
	 * A generic request. The path comes from "method2" and the message code from "what"; a missing
	 * or non-numeric "what" throws and ends up as code 0.
	 */
	class commonThread implements Runnable {

		@Override
		public void run() {
			String json;
			try {
				json = DataService.AjaxPost(params, params.get("method2"));
				ret = new JSONObject(json);
				Message message = new Message();
				message.what = Integer.parseInt(params.get("what"));
				mHandler.sendMessage(message);
			} catch (Exception e) {
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}

	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			code_btn.setText("发送验证码");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// With a remaining time of 45500 ms the button reads 45 seconds; integer division
			// truncates.
			code_btn.setText(millisUntilFinished / 1000 + "秒后再次发送");
		}
	}

	/**
	 * Created as a field of the activity on the main thread, so handleMessage runs there and can
	 * touch views.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				dialog.cancel();
				Toast.makeText(context, "接口返回数据格式出错", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				dialog.cancel();
				// The error is read before ret is replaced by its "datas" child; the member fields
				// below are then read from that child.
				String error = ret.optJSONObject("datas").optString("error");
				ret = ret.optJSONObject("datas");
				if (error == null || error.equals("")) {
					// Flags that tell the shopping cart and user center screens to reload when
					// they are next shown.
					ShoppingCart.doResume = true;
					UserCenter.doResume = true;
					editor.putString("user_id", ret.optString("member_id"));
					editor.putString("key", ret.optString("key"));
					editor.putString("username", ret.optString("username"));
					editor.putString("role_id", ret.optString("role_id"));
					// commit writes synchronously, so the session is saved before finish().
					editor.commit();
					dialog.cancel();
					Toast.makeText(context, "恭喜你，注册成功", Toast.LENGTH_LONG)
							.show();
					intent = new Intent();
					// Result code 1 tells the caller that registration succeeded.
					setResult(1, intent);
					finish();
				} else
					Toast.makeText(context, error, Toast.LENGTH_LONG).show();
				break;
			case 2:
				dialog.cancel();
				ret = ret.optJSONObject("datas");
				error_str = ret.optString("error");
				if (error_str.equals("")) {
					Toast.makeText(Register.this,
							"验证码已发送到您填写的手机上，请查收，短信发送可能有短暂延迟请耐心等待",
							Toast.LENGTH_LONG).show();
					// The 60-second countdown matches the one-minute limit in send_yzm.
					mc = new MyCount(60000, 1000);
					mc.start();
				} else {
					// A server-side failure clears the limit so the user can request a code again
					// right away.
					first_send_time = 0;
					Toast.makeText(context, error_str, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case 3:
				dialog.cancel();
				Intent intent = new Intent(context, WebActivity.class);
				intent.putExtra("html", ret.optJSONObject("datas")
						.optString("doc_content"));
				intent.putExtra("page_name", "用户协议");
				// Set before startActivity so this activity's onPause plays the push animation.
				AnimationUtil.setLayout(R.anim.push_left_in,
						R.anim.push_left_out);

				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};
}
