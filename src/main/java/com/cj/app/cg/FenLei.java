/*
 * Shows a two-level product category browser: top-level classes in a left column and the
 * sub-classes of the selected class in a right column. onCreate starts a worker that posts the
 * params map and stores the parsed reply in ret. The handler then draws the column named by the
 * "what" value carried in params. DrawList also starts the request for the first class, so both
 * columns fill without a tap. Tapping a left row reloads the right column, and tapping a right row
 * opens FenLeiThird for that sub-class.
 */
package com.cj.app.cg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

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

public class FenLei extends Activity implements View.OnClickListener{
	TextView page_name;
	Intent intent;
	ToastView loading_toast;
	Handler mHandler;
	/**
	 * res holds the current class_list array and ret holds the latest reply; commonThread writes
	 * ret off the main thread and the Draw methods read it on the main thread.
	 */
	JSONArray res;
	JSONObject ret;
	Boolean canClick = true;
	String user_id;
	/**
	 * commonThread reads this field when it runs, so each request assigns a fresh map here before
	 * starting its thread.
	 */
	HashMap<String, String> params = new HashMap<String, String>();
	
	String method = "";
	int page = 1;
	AsyncImageLoad asyncImageLoad;
	ZZTestAdapter adapter;
	SharedPreferences  pre;
	SharedPreferences.Editor editor;
	float screen_width,screen_height;
	LayoutInflater inflater;
	ImageView return_btn;
	Context context;
	String id,action;
	JSONObject extra_json;
	MyDialog mydialog;
	ProgressDialog dialog;
	HashMap<String, String> object_params;
	String other_id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fenlei); 
		
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.GONE);
		intent = this.getIntent();
		inflater = this.getLayoutInflater();
		context = this;
		pre = context.getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id", "");
		
		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("分类");
		
		left_type_lin = (LinearLayout) findViewById(R.id.left_type_lin);
		right_type_lin = (LinearLayout) findViewById(R.id.right_type_lin);
		// The handler runs on the main thread, which is where the views may be changed: what 1
		// draws the left column and 2 the right. Any other value, including the 0 sent for a
		// failed request, has no case and changes nothing on screen.
		mHandler = new Handler() { 
			public void handleMessage(Message msg) {
				switch (msg.what) { 
				case 1: 
					DrawList();
					break;	
				case 2: 
					DrawRightList();
					break;	
				} 
				super.handleMessage(msg); 
			} 
		}; 
		
		scroll_view = (ScrollView) findViewById(R.id.scroll_view);
		
		// The first request carries no gc_id and asks for the top-level classes; it uses what 1,
		// so the reply goes to DrawList.
		params = new HashMap<String, String>();
		params.put("method2", "act=goods_class");
		params.put("what", "1");
		new Thread(new commonThread()).start();
	}
	@Override
	public void onResume() {
		super.onResume();
		
		
	}
	@Override
    public void onPause() {
		if (AnimationUtil.ANIM_IN!=0 && AnimationUtil.ANIM_OUT!=0){ 
    		FenLei.super.overridePendingTransition(AnimationUtil.ANIM_IN,AnimationUtil.ANIM_OUT);
    		AnimationUtil.clear();
    	}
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
	LinearLayout left_type_lin,right_type_lin;
	ScrollView scroll_view;
	public void DrawList(){
		// Replaces ret with its "datas" child, so the raw reply is no longer held after this line.
		ret = ret.optJSONObject("datas");
		res = ret == null ? null : ret.optJSONArray("class_list");
		// Without classes there is nothing to list and no first class to open.
		if(res == null || res.length() == 0){
			return;
		}
		
		// Starts loading the first class's sub-classes at once, matching the highlight given to
		// row 0 below.
		params = new HashMap<String, String>();
		params.put("method2", "act=goods_class");
		params.put("gc_id", res.optJSONObject(0).optString("gc_id"));
		params.put("what", "2");
		new Thread(new commonThread()).start();
		
		
		for(int i = 0; i < res.length(); i++){
			final JSONObject item = res.optJSONObject(i);
			View view;
			LinearLayout type_lin;
			view = inflater.inflate(R.layout.fenlei_left_adapter, null);
			type_lin = (LinearLayout) view.findViewById(R.id.type_lin);
			if(i == 0){
				type_lin.setBackgroundResource(R.drawable.left_list_bg2);
			}
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(item.optString("gc_name"));
			
			type_lin.setTag(item);
			type_lin.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					JSONObject temp = (JSONObject) v.getTag();
					// Resets every left row to grey before the tapped row gets the highlight, so
					// only one row is ever marked.
					for(int j = 0; j < left_type_lin.getChildCount(); j++){
						left_type_lin.getChildAt(j).setBackgroundColor(Color.parseColor("#E5E5E5"));
					}
					v.setBackgroundResource(R.drawable.left_list_bg2);
					
					params = new HashMap<String, String>();
					params.put("method2", "act=goods_class");
					params.put("gc_id", temp.optString("gc_id"));
					params.put("what", "2");
					new Thread(new commonThread()).start();
				}
		    });
			left_type_lin.addView(view);
		}
	}
	public void DrawRightList(){
		// Each reply with what 2 lands here, and a reply without "datas" leaves the right column
		// as it was.
		ret = ret.optJSONObject("datas");
		if(ret == null){
			return;
		}
		res = ret.optJSONArray("class_list");
		// 66.6 dip converted to pixels and used as both width and height below, which gives every
		// thumbnail the same square size.
		int img_width = (int)(Sys_Config.dip2px(context, 66.6));
		
		// Clears the previously selected class's rows before the new ones are added.
		right_type_lin.removeAllViews();
		
		// A missing list is treated as empty, so the column just stays cleared.
		if(res == null){
			res = new JSONArray();
		}
		for(int i = 0; i < res.length(); i++){
			final JSONObject item = res.optJSONObject(i);
			View view;
			LinearLayout type_lin;
			view = inflater.inflate(R.layout.fenlei_second_adapter, null);
			type_lin = (LinearLayout) view.findViewById(R.id.type_lin);
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(item.optString("gc_name"));
			TextView brief = (TextView) view.findViewById(R.id.brief);
			brief.setText(item.optString("text"));
			
			ImageView image = (ImageView) view.findViewById(R.id.image);
			// Each row gets its own loader bound to its own ImageView, so the images load into the
			// right rows.
			AsyncImageLoad asyncImageLoad = new AsyncImageLoad(image);
			asyncImageLoad.loadImage(item.optString("image"));
			image.getLayoutParams().width = img_width;
			image.getLayoutParams().height = img_width;
			
			
			type_lin.setTag(item);
			// Passes both gc_id and gc_name; FenLeiThird reads gc_id to fetch the next level.
			type_lin.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					JSONObject temp = (JSONObject) v.getTag();
					intent = new Intent(context, FenLeiThird.class);
					intent.putExtra("gc_id", temp.optString("gc_id"));
					intent.putExtra("gc_name", temp.optString("gc_name"));
					startActivity(intent);
				}
		    });
			
			
			right_type_lin.addView(view);
		}
	}
	
	/**
	 * Builds a request from what, page, user_id and method and starts commonThread; the what value
	 * chooses the handler case that receives the reply.
	 */
	public void startListThread(String what){
		params = new HashMap<String, String>();
		params.put("what", what);
		params.put("page", String.valueOf(page));
		params.put("user_id", "12");
		params.put("method", "dynamic/list");
		new Thread(new commonThread()).start();
	}
	class commonThread implements Runnable{
		public void run(){
			try{
				// The "method2" entry is passed as the second argument to AjaxPost, and the reply
				// text must parse as a JSON object.
				ret = new JSONObject(DataService.AjaxPost(params,params.get("method2")));
				Message message = new Message();
				message.what = Integer.parseInt(params.get("what")); 
				mHandler.sendMessage(message);
			}
			catch (Exception e){
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}
	
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.title:
			intent = new Intent(context, WebInfo.class);  
			// Takes the "content" of the entry at index 3 of the current res array.
			intent.putExtra("web_data",res.optJSONObject(3).optString("content"));
			AnimationUtil.setLayout(R.anim.push_left_in,R.anim.push_left_out);
			startActivity(intent); 
			break;
		}
	}

}
