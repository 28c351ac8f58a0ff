/*
 * Feedback form: the user types text, taps the submit button, and the text is posted with the
 * stored login key from a worker thread. The worker parses the reply into ret and sends code 2 to
 * mHandler on success, or code 0 on any exception. The handler closes the progress dialog, then
 * either shows the server's error and keeps the form, or thanks the user and closes the screen.
 */
package com.cj.app.cg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.adapter.ZZTestAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.MyDialog;
import com.cj.app.cg.lib.ToastView;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.AsyncImageLoad;
import com.cj.app.cg.util.Sys_Config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedBack extends Activity implements View.OnClickListener {

	Context context;
	Intent intent;
	TextView page_name, sub_btn;
	Boolean canClick = true;
	HashMap<String, String> params = new HashMap<String, String>();
	HashMap<String, String> object_params;
	String method = "", other_id, id;
	LayoutInflater inflater;
	EditText content_et;

	SharedPreferences pre;
	SharedPreferences.Editor editor;
	String user_id, key = "", action;
	JSONArray res;
	JSONObject extra_json,ret;
	AsyncImageLoad asyncImageLoad;
	ZZTestAdapter adapter;
	int page = 1;
	float screen_width, screen_height;
	MyDialog mydialog;
	ToastView loading_toast;
	ProgressDialog dialog;
	ImageView return_btn;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_back);

		intent = getIntent();
		inflater = getLayoutInflater();
		context = this;
		pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id", "");

		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("意见反馈");
		
		// The header's text button is turned into this screen's submit button and routed to
		// onClick.
		sub_btn = (TextView) findViewById(R.id.sub_btn);
		sub_btn.setText("提交");
		sub_btn.setVisibility(View.VISIBLE);
		sub_btn.setOnClickListener(this);

		
		content_et  = (EditText)findViewById(R.id.content_et);

	 
	}

	public void onResume() {
		super.onResume();
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		// Any exception in the worker ends here; the typed text stays in the box, so the user can
		// submit again.
		if (msg.what == 0 ){
			canClick = true;
			if (dialog != null) {
				dialog.cancel();
			}
			Toast.makeText(context, "接口返回数据格式出错", Toast.LENGTH_SHORT).show();
		}else if(msg.what==2){
			// The dialog was created in onClick before the thread started, so it is present when
			// code 2 arrives.
			dialog.cancel();
			// A refusal, e.g. an expired key, keeps the screen and its text.
			if(!ret.optJSONObject("datas").optString("error").equals("")){
				Toast.makeText(context, ret.optJSONObject("datas").optString("error"), Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(context, "发表成功,感谢您的宝贵建议.", Toast.LENGTH_LONG).show();
			
			finish();
			overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
		
		}
				
		}

	};

	@Override
	public void onPause() {
		if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) {
			super.overridePendingTransition(AnimationUtil.ANIM_IN,
					AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
	}

	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	public void return_back(View v) {
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	public void DrawList() {
		for (int i = 0; i < res.length(); i++) {
			JSONObject item = res.optJSONObject(i);
			adapter.addObject(item);
		}

	}
 
	
	public void startListThread(String what) {
		params = new HashMap<String, String>();

		params.put("what", what);
		params.put("curpage", String.valueOf(page));
		params.put("page", String.valueOf(Sys_Config.pageSize));
		params.put("method2", "act=goods&op=lovegoods_list");
		new Thread(new commonThread()).start();
	}

 
	

	/**
	 * Always parses the reply as a JSON object into ret, which the code-2 branch of the handler
	 * reads for datas.error.
	 */
	class commonThread implements Runnable {

 
		public void run() {
			try { 
				
					 ret  = new JSONObject(DataService.AjaxPost(params,params.get("method2")));
					 
				 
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


	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.title:
				intent = new Intent(context,WebInfo.class);
				intent.putExtra("web_data", res.optJSONObject(3).optString("content"));
				AnimationUtil.setLayout(R.anim.push_left_in,R.anim.push_left_out);
				startActivity(intent);
				break;		 
			case R.id.sub_btn:
				String content = content_et.getText().toString();
				// String.length counts UTF-16 units, so six Chinese characters pass, while "hello"
				// (five) shows the toast and sends nothing.
				if(content.length()<6){
					Toast.makeText(context, "至少填写6个字", Toast.LENGTH_SHORT).show();
					
					break;
				}
				 // The dialog is indeterminate and cannot be cancelled, which blocks a second tap
				 // on submit while the request runs.
				 dialog = ProgressDialog.show(context, "", "请稍候....", true,false);
				 // A new map is built so the worker sends only this submission's fields; "what"
				 // set to "2" selects the handler's result branch.
				 params = new HashMap<String, String>();

					params.put("what", "2");
					params.put("key", pre.getString("key", ""));
					params.put("content", content);
					params.put("method2", "act=advice&op=advice_add");
					
					
					new Thread(new commonThread()).start();
				break;
			 
		
		}
	}
	 
}
