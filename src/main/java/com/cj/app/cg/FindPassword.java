/*
 * Resets a password in two steps: an SMS verification code, then the new password. send_yzm checks
 * the number and a 60-second limit, makes a random four-digit code and posts it with the number to
 * the SMS endpoint. sub_register compares the entered code with that stored code on the device,
 * checks the two passwords and posts the number with the new password. Both workers write the
 * shared ret and report to one handler: 0 for a failure, 1 for the reset reply and 2 for the SMS
 * reply.
 */
package com.cj.app.cg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.adapter.ZZTestAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.Common;
import com.cj.app.cg.util.MyHttpService;
import com.cj.app.cg.util.Sys_Config;

import java.security.SecureRandom;
import java.util.HashMap;

import org.json.JSONObject;

public class FindPassword extends Activity{
	TextView page_name;
	Handler mHandler;
	JSONObject ret;
	HashMap<String, String> params;
	
	ZZTestAdapter adapter;
	SharedPreferences  pre;
	SharedPreferences.Editor editor;
	
	EditText mobile,nickname,yzm,password,password_again;
	MyCount mc;
	TextView code_btn;
	/**
	 * checkcode holds the code from the latest send and stays null until a send happens.
	 */
	String checkcode;
	ProgressDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_password); 
		
		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("找回密码");
		pre = this.getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor = pre.edit();
		
		mobile = (EditText) findViewById(R.id.mobile);
		yzm = (EditText) findViewById(R.id.yzm);
		password = (EditText) findViewById(R.id.password);
		password_again = (EditText) findViewById(R.id.password_again);
		params = new HashMap<String, String>();
		
		code_btn = (TextView) findViewById(R.id.code_btn);
		mHandler = new Handler() { 
			public void handleMessage(Message msg) {
				switch (msg.what) { 
				case 0:
					dialog.cancel();
					Toast.makeText(FindPassword.this, "接口返回数据格式出错", Toast.LENGTH_SHORT).show();
					break;
				case 1: 
					dialog.cancel();
					// A reset reply with status "0" shows the server message and keeps the form
					// open; any other status shows the message and closes the screen.
					ret = ret.optJSONObject("datas");
					if(ret.optString("status").equals("0")){
						Toast.makeText(FindPassword.this, ret.optString("msg"), Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(FindPassword.this, ret.optString("msg"), Toast.LENGTH_SHORT).show();
						finish();
						overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
					}
					break;
				case 2: 
					dialog.cancel();
					// The SMS gateway refuses, e.g., a number that has no account.
					if(!ret.optJSONObject("datas").optString("error").equals("")){
						first_send_time = 0;
						Toast.makeText(FindPassword.this, ret.optJSONObject("datas").optString("error"), Toast.LENGTH_SHORT).show();
						break;
					}
					Toast.makeText(FindPassword.this, "验证码已发送到您填写的手机上，请查收，短信发送有短暂延迟", Toast.LENGTH_LONG).show();
					// Counts down 60000 ms in 1000 ms steps, matching the 60-second limit that
					// send_yzm enforces.
					mc = new MyCount(60000, 1000);
					mc.start();
					break;	
				} 
				super.handleMessage(msg); 
			} 
		}; 
		
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
    public void onPause() {
        super.onPause();
    }
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	} 
	public void return_back(View v){
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
		
	}

	public void sub_register(View v){
		String s_mobile = mobile.getText().toString();
		String s_password = password.getText().toString();
		String s_password_again = password_again.getText().toString();
		if(!Common.isMobileNum(s_mobile)){
			Toast.makeText(FindPassword.this, "未填写手机号或格式不正确", Toast.LENGTH_SHORT).show();
			return;
		}else{
			// Before any send, checkcode is null, so equals fails and every code is rejected; the
			// empty check rejects a blank field.
			if(!yzm.getText().toString().equals(checkcode) || yzm.getText().toString().equals("")){
				Toast.makeText(FindPassword.this, "验证码错误", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// For example, "12345" has length 5 and is rejected, while "123456" passes.
		if(s_password.length() < 6){
			Toast.makeText(FindPassword.this, "密码长度最少6位", Toast.LENGTH_SHORT).show();
			return;
		}
		if(!s_password.equals(s_password_again)){
			Toast.makeText(FindPassword.this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
			return;
		}
		params = new HashMap<String, String>();
		params.put("mobile", s_mobile);
		params.put("new_password", s_password);
		dialog = ProgressDialog.show(this,"" ,"请稍后....",true,false);
		new Thread(new changePasswordThread()).start();
	}
	 /**
	  * Updates only the button label; send_yzm's timestamp check, not this timer, is what blocks
	  * early sends.
	  */
	 class MyCount extends CountDownTimer{
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onFinish() {
            code_btn.setText("发送验证码");
        }
        @Override
        public void onTick(long millisUntilFinished) {
        	// Shows whole seconds left, rounded down; for example, 42500 ms left gives 42.
        	code_btn.setText(millisUntilFinished/1000+"秒后再次发送");
        }
    }
    /**
     * first_send_time is when the last accepted send started, and 0 means no send is counting
     * against the limit.
     */
    long first_send_time = 0,second_send_time = 0;
    public void send_yzm(View v){
 		String s_mobile = mobile.getText().toString();
 		if(!Common.isMobileNum(s_mobile)){
 			Toast.makeText(FindPassword.this, "未填写手机号或格式不正确", Toast.LENGTH_SHORT).show();
 			return;
 		}
 		long time = System.currentTimeMillis();
 		second_send_time = time;
 		// For example, a send at 10,000 ms followed by a try at 55,000 ms gives 45 seconds, which
 		// is under 60, so the try is refused. A try at 71,000 ms gives 61 and goes ahead.
 		if((second_send_time - first_send_time)/1000 < 60 && first_send_time != 0){
 			Toast.makeText(FindPassword.this, "发送太频繁了,1分钟内只能发送一次哦", Toast.LENGTH_SHORT).show();
 			return;
 		}
 		first_send_time = time;
 		// four-digit code, sent by SMS and checked locally in sub_register
 		checkcode = String.valueOf(new SecureRandom().nextInt(9000) + 1000);
 		params = new HashMap<String, String>();
 		params.put("phonenum", s_mobile);
 		// nextInt(9000) returns 0 to 8999, so adding 1000 keeps the code in the range 1000 to
 		// 9999.
 		params.put("msg", checkcode);
 		params.put("type", "2");
 		dialog = ProgressDialog.show(FindPassword.this, "", "正在发送短信获取验证码....", true, false);
 		new Thread(new getYZMThread()).start();
    }
	
		
	/**
	 * Posts the mobile number and new password to the forget_passwd action and reports 1; any
	 * failure reports 0.
	 */
	class changePasswordThread implements Runnable{
		public void run(){
			try{
				ret = new JSONObject(DataService.AjaxPost(params,
						"act=login&op=forget_passwd"));
				
				Message message = new Message();
				message.what = 1;
				mHandler.sendMessage(message);
			}
			catch (Exception e){
				mHandler.sendEmptyMessage(0);
				e.printStackTrace();
			}
		}
	}
	class getYZMThread implements Runnable{
		public void run(){
			try{
				// Posts straight to the myapi URL through MyHttpService, turns the returned bytes
				// into a String and parses it as JSON, then reports 2.
				ret = new JSONObject(new String(MyHttpService.dopost(Sys_Config.web_root+"mobile/index.php?act=myapi", params)));
				Message message = new Message();
				message.what = 2; 
				mHandler.sendMessage(message);
			}
			catch (Exception e){
				// Nothing was sent, so a new code may be asked for at once.
				first_send_time = 0;
				mHandler.sendEmptyMessage(0);
				e.printStackTrace();
			}
		}
	}
	
	
	
}
