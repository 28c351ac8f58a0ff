/*
 * Lets a signed-in member change their password: sub_register checks the old, new and repeated
 * entries, then posts them with the stored member key to the server on a background thread. The
 * worker keeps the parsed reply in ret and signals mHandler on the main thread, what=1 for a
 * parsed reply and 0 for any failure. The handler always closes the progress dialog, then shows
 * the server's message or reports success and closes the screen with the slide-back animation.
 */
package com.cj.app.cg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.adapter.ZZTestAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.service.DataService;

import java.util.HashMap;

import org.json.JSONObject;

public class ChangePassword extends Activity {

	Context context;
	TextView page_name;
	SharedPreferences pre;
	SharedPreferences.Editor editor;//将sharedPreferences变成可编辑
	EditText mobile,nickname,password,password_again,old_password;
	String checkcode;
	HashMap<String, String> params;//参数
	JSONObject ret;
	ProgressDialog dialog;
	ZZTestAdapter adapter;
	
	long first_send_time=0,second_send_time=0;
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chage_password);
		context=this;
		//顶部标题
		page_name= (TextView) findViewById(R.id.page_name);
		page_name.setText("修改密码");
		// The same preferences file is read by Chat; the member "key" sent in sub_register comes
		// from it.
		pre= getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor=pre.edit();
		mobile=(EditText) findViewById(R.id.mobile);
		old_password=(EditText) findViewById(R.id.old_password);
		password=(EditText) findViewById(R.id.password);
		password_again=(EditText) findViewById(R.id.password_again);
		params=new HashMap<String, String>();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		super.overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	
	/**
	 * //头部点击返回
	 * @param v
	 */
	public void return_back(View v){
		this.finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	
	/**
	 * Checks run in a fixed order and the first failure shows a toast and returns before any
	 * dialog or thread starts. For example old "abc123" with new "abc12" is rejected for length
	 * before the two new entries are compared. Whitespace-only entries are not trimmed, so six
	 * spaces pass the length check.
	 */
	public void sub_register(View v)
	{
		String strPassword=password.getText().toString();
		String strAgain=password_again.getText().toString();
		String strOld=old_password.getText().toString();
		if(strOld.equals("")){
			Toast.makeText(this, "请输入旧密码", Toast.LENGTH_SHORT).show();return;
		}
		if(strPassword.length()<6){
			Toast.makeText(this, "新密码长度最少6位", Toast.LENGTH_SHORT).show();return;
		}
		if(!strPassword.equals(strAgain)){
			Toast.makeText(this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();return;
		}
		if(strPassword.equals(strOld)){
			Toast.makeText(this, "新密码和旧密码相同，无需更改", Toast.LENGTH_SHORT).show();return;
		}
		
		// A new map is built for each submit, so values from an earlier attempt never carry over.
		params=new HashMap<String, String>();
		params.put("key", pre.getString("key", ""));
		params.put("member_passwd", strPassword);
		params.put("member_old_passwd", strOld);
		// The dialog cannot be cancelled by the user; it stays up until mHandler cancels it in
		// case 0 or 1, which also blocks a second submit meanwhile.
		dialog = ProgressDialog.show(this, "", "请稍后....", true,false);
		new Thread(new changePasswordThread()).start();
		
	}
	
	
	/**
	 * Runs off the main thread. Network errors and unparsable replies both end in the catch and
	 * post what=0; only a reply that parses as JSON posts what=1.
	 */
	class changePasswordThread implements Runnable{
		public void run(){
			try{
				String str=DataService.AjaxPost(params,"act=member_index&op=member_edit");
				ret=new JSONObject(str);
				Message msg = new Message();
				msg.what = 1;
				mHandler.sendMessage(msg);
			}catch(Exception e){
				mHandler.sendEmptyMessage(0);
				e.printStackTrace();
			}
		}
	}
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				dialog.cancel();
				Toast.makeText(context, "接口返回数据格式出错", Toast.LENGTH_SHORT).show();
				break;
			case 1:
			{
				dialog.cancel();
 				// The reply's result sits under "datas". Any non-empty "msg" in it is shown as the
 				// server's error and the screen stays open; an empty or absent msg counts as
 				// success.
 				ret=ret.optJSONObject("datas");
				String error=ret.optString("msg");
				if(error!=null && ! error.equals("")){
					Toast.makeText(context,error, Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(context, "密码修改成功", Toast.LENGTH_LONG).show();
					finish();
					overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
				}
			}	
			break;
		}
		}
	};
}
