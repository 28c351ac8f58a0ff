/*
 * Full-screen image gallery with a row of page dots, used in three ways chosen by the "action"
 * extra. With no action it fetches a post's pictures for "sayid" on a worker thread. With
 * "GuidePage" it shows three built-in guide images and moves to Login after the third. With any
 * other action it shows the single image passed in "image_url". Each path puts a JSONArray of
 * {image_url} objects into res, and DrawList feeds them to GalleryAdapter. The network path hands
 * the array to mHandler with the what code taken from params.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.adapter.GalleryAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.MyDialog;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.Sys_Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//app入口介绍界面
public class GuidePage extends Activity {
	Gallery gallery;
	JSONObject ret;
	/**
	 * Request parameters for commonThreadArray; its "what" entry becomes the message code that the
	 * handler switches on.
	 */
	HashMap<String, String> params = new HashMap<String, String>();
	JSONArray res;
	GalleryAdapter adapter;
	ProgressDialog dialog;
	String method = "";
	float screen_width, screen_height;
	LinearLayout dot_lin;
	List<View> dots;
	int oldPosition = 0;
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	String user_id, action;
	HashMap<String, String> object_params;// 操作参数
	MyDialog mydialog;
	Boolean ifJump = false;
	TextView page_name;
	Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor = pre.edit();
		// Marks the guide as seen on every opening of this screen, whatever the action; commit
		// writes it to the preference file before continuing.
		editor.putString("guide", "has_guide");
		editor.commit();// 需要提交生效的数据
		user_id = pre.getString("user_id", "");
		intent = getIntent();
		action = intent.getStringExtra("action");
		String sayid = intent.getStringExtra("sayid");
		screen_width = Sys_Config.getScreenWidth(this);
		screen_height = Sys_Config.getScreenHeight(this);
		dot_lin = (LinearLayout) findViewById(R.id.gallery_dot_lin);
		// Hides the whole dot row; DrawList only toggles the dots inside it, one per image.
		dot_lin.setVisibility(View.GONE);
		dots = new ArrayList<View>();
		// 小圆点可以根据需要改变出现的个数
		dots.add(findViewById(R.id.v_dot1));
		dots.add(findViewById(R.id.v_dot2));
		dots.add(findViewById(R.id.v_dot3));
		dots.add(findViewById(R.id.v_dot4));
		dots.add(findViewById(R.id.v_dot5));
		dots.add(findViewById(R.id.v_dot6));
		dots.add(findViewById(R.id.v_dot7));
		dots.add(findViewById(R.id.v_dot8));
		dots.add(findViewById(R.id.v_dot9));
		adapter = new GalleryAdapter(GuidePage.this, screen_width);
		// Only the first-run guide shows built-in pictures; a post's pictures and a single image
		// are loaded from the server.
		if ("GuidePage".equals(action)) adapter.setImageType("local_image");
		adapter.ifFullScreen(true, screen_height);
		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Resets the previously selected dot and highlights the new one; oldPosition
				// starts at 0 to match the gallery's first item.
				dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
				dots.get(position).setBackgroundResource(R.drawable.dot_focused);
				oldPosition = position;
				// Only the first-run guide jumps on its third image. It waits 500 ms, then
				// finishes this page.
				if (position == 2 && "GuidePage".equals(action)) { // 如果是最后一张，跳转到登录页面
					Handler mHandler = new Handler();
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(GuidePage.this,
									Login.class);
							startActivity(intent);
							overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
							GuidePage.this.finish();
						}
					}, 500);

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Dialog.show comes after the thread starts; this is fine because the handler's messages
		// run on the main thread only after onCreate returns, by which time dialog is assigned.
		if (action == null) {
			params = new HashMap<String, String>();
			// "1" makes the worker's success message reach case 1, which calls DrawList.
			params.put("what", "1");
			params.put("sayid", sayid);
			params.put("method", "friendquan_api/getShuoShuoPics/");
			new Thread(new commonThreadArray()).start();
			dialog = ProgressDialog.show(GuidePage.this, "", "请稍后....", true,false);
		} else if (action.equals("GuidePage")) {// 从引导页动来执行的，显示默认的引导图片
			try {
				// Stores drawable resource ids as image_url strings; the adapter was set to
				// "local_image" above so it treats them as local resources.
				res = new JSONArray("[{'image_url':'" + R.drawable.guide1 + "'},{'image_url':'" + R.drawable.guide2
						+ "'},{'image_url':'" + R.drawable.guide3 + "'}]");
				DrawList();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {// 替换成展示大图
			try {
				// The URL is placed inside a single-quoted JSON literal; a URL containing a single
				// quote fails to parse and the catch leaves the gallery empty.
				res = new JSONArray("[{'image_url':'"+ intent.getStringExtra("image_url") + "'}]");
				DrawList();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void onResume() {
		super.onResume();

	}

	public void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		GuidePage.this.finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	public void return_back(View v) {
		GuidePage.this.finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Closes the loading dialog when one exists and shows a toast saying the reply was
				// not in the expected format.
				if (dialog != null) dialog.cancel();
				Toast.makeText(GuidePage.this, "接口返回数据格式出错", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				DrawList();
				break;
			default:
				break;
			}
		}
	};

	public void DrawList() {
		// Only the no-action path opened the dialog, so only that path closes it here.
		if (action == null) {
			dialog.cancel();
		}
		// Makes dot i visible and appends image i to the adapter, so the gallery shows the images
		// in the same order as res.
		for (int i = 0; i < res.length(); i++) {
			dots.get(i).setVisibility(View.VISIBLE);
			JSONObject item = res.optJSONObject(i);
			adapter.addObject(item);
		}
	}

	class commonThread implements Runnable {
		@Override
		public void run() {
			try {
				ret = new JSONObject(DataService.AjaxPost(object_params,object_params.get("method")));
				Message message = new Message();
				message.what = Integer.parseInt(object_params.get("what"));
				mHandler.sendMessage(message);
			} catch (Exception e) {
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}

	class commonThreadArray implements Runnable {
		@Override
		public void run() {
			try {
				// The worker thread writes res and then sends the message, so DrawList reads the
				// fetched array on the main thread.
				res = new JSONArray(DataService.AjaxPost(params,params.get("method")));
				Message message = new Message();
				message.what = Integer.parseInt(params.get("what"));
				mHandler.sendMessage(message);
			} catch (Exception e) {
				// A failure sends what 0, which closes the dialog.
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}
}
