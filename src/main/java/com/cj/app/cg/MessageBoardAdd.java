/*
 * Lets a signed-in user post a message-board entry. The submit button checks the text, shows a
 * blocking progress dialog and starts commonThread, which posts the form off the main thread. The
 * worker stores the parsed reply in the shared ret field and signals mHandler with the what code
 * copied from params: 0 for a failed post or unparsable reply, 2 for a submit. A reply with no
 * datas.error closes the screen with a slide-back animation; otherwise the screen stays and keeps
 * the typed text.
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

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageBoardAdd extends Activity implements View.OnClickListener {

	Intent intent;
	SharedPreferences pre;
	ProgressDialog dialog;
	TextView page_name, sub_btn;
	ImageView return_btn;
	LayoutInflater inflater;
	SharedPreferences.Editor editor;
	Context context;
	ZZTestAdapter adapter;
	JSONObject ret, extra_json;
	String user_id, other_id, id;
	AsyncImageLoad asyncImageLoad;
	float screen_width, screen_height;
	MyDialog mydialog;
	ToastView loading_toast;
	EditText content_et;
	Boolean canClick = true;
	HashMap<String, String> params = new HashMap<String, String>(),
			object_params;
	String method = "", key = "", action;
	int page = 1;
	JSONArray res;

	/**
	 * Reads user_id from the private preferences file that the other shown screens also use, and
	 * reuses the feedback layout with its title, submit button and hint relabelled for a message.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_back);

		intent = getIntent();
		inflater = getLayoutInflater();
		context = this;
		pre = this.getSharedPreferences("com_cj_qhyb_pref",
				Context.MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id", "");

		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("发布留言");
		sub_btn = (TextView) findViewById(R.id.sub_btn);
		sub_btn.setText("提交");
		sub_btn.setVisibility(View.VISIBLE);
		sub_btn.setOnClickListener(this);
		content_et = (EditText) findViewById(R.id.content_et);
		content_et.setHint("请填写留言内容");

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		// The transition pair from AnimationUtil is applied only when both ids are non-zero, and
		// AnimationUtil.clear() is then called before the pause completes.
		if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) {
			super.overridePendingTransition(AnimationUtil.ANIM_IN,
					AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		MessageBoardAdd.this.overridePendingTransition(R.anim.back_left_in,
				R.anim.back_left_out);
	}

	/**
	 * Closes without posting, using the same back_left animation pair as onBackPressed.
	 */
	public void return_back(View v) {
		finish();
		MessageBoardAdd.this.overridePendingTransition(R.anim.back_left_in,
				R.anim.back_left_out);
	}

	public void DrawList() {
		JSONObject item;
		for (int i = 0; i < res.length(); i++) {
			item = res.optJSONObject(i);
			adapter.addObject(item);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sub_btn:
			String content = content_et.getText().toString();
			// String.length counts UTF-16 units, so five Chinese characters (length 5) are refused
			// and six pass; spaces count toward the six as well.
			if (content.length() < 6) {
				Toast.makeText(context, "至少填写6个字", Toast.LENGTH_SHORT).show();
			} else {
				// The dialog is not cancelable, so it stays up until mHandler cancels it in case 0
				// or 2.
				dialog = ProgressDialog.show(context, "", "请稍候....", true, false);
				// params is rebuilt for each submit: "what" = 2 selects the handler branch,
				// "method2" carries the endpoint string given to DataService.AjaxPost, and the
				// stored key goes along with the content.
				params = new HashMap<String, String>();
				params.put("what", "2");
				params.put("key", pre.getString("key", ""));
				params.put("content", content);
				params.put("method2", "act=advice&op=leaves_add");
				new Thread(new commonThread()).start();
			}
			break;
		}
	}

	// Posts params and reports the "what" code to the handler (0 on failure)
	class commonThread implements Runnable {
		public void run() {
			Message message;
			try {
				String re = DataService.AjaxPost(params, params.get("method2"));
				// ret is set before the message is sent, so the handler reads this reply; a body
				// that is not JSON throws and takes the what 0 path instead.
				ret = new JSONObject(re);
				message = new Message();
				message.what = Integer.parseInt(params.get("what"));
				mHandler.sendMessage(message);
			} catch (Exception e) {
				message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch the dialog and toasts, which the worker thread must not.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				canClick = true;
				if (dialog != null) dialog.cancel();
				Toast.makeText(context, "接口返回数据格式出错", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				// An absent error key reads as "" through optString and counts as success.
				dialog.cancel();
				// A refusal, e.g. an expired key, keeps the screen and its text.
				if (!ret.optJSONObject("datas").optString("error").equals("")) {
					canClick = true;
					Toast.makeText(context, ret.optJSONObject("datas").optString("error"), Toast.LENGTH_SHORT).show();
					break;
				}
				Toast.makeText(context, "留言发表成功.", Toast.LENGTH_LONG).show();
				finish();
				MessageBoardAdd.this.overridePendingTransition(
						R.anim.back_left_in, R.anim.back_left_out);
				break;
			default:
				break;
			}
		}
	};

}
