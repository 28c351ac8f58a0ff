/*
 * Lists the third-level categories under the gc_id passed in the launching Intent. Each row opens
 * GoodList for that category. onCreate shows a progress dialog and starts a worker that posts the
 * request and stores the reply in ret. The handler closes the dialog and either draws the rows or
 * shows an error toast. The content box is narrowed to leave a strip of space, and tapping that
 * strip closes the screen.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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

public class FenLeiThird extends Activity implements View.OnClickListener{
	TextView page_name;
	Intent intent;
	ToastView loading_toast;
	Handler mHandler;
	JSONArray res;
	JSONObject ret;
	Boolean canClick = true;
	String user_id;
	HashMap<String, String> params = new HashMap<String, String>();
	
	String gc_id;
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
	String other_id,gc_name;
	LinearLayout third_type_lin;
	ScrollView scroll_view;
	RelativeLayout head_layout;
	int half_box_width;
	LinearLayout half_box_lin;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fenlei_third); 
		
		head_layout = (RelativeLayout) findViewById(R.id.head_layout);
		head_layout.setVisibility(View.GONE);
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.GONE);
		intent = this.getIntent();
		screen_width = Sys_Config.getScreenWidth(FenLeiThird.this);
		context = this;
		
		// The box is the screen width minus the pixel value of 101.3 dip. For example, on a
		// 1080-pixel screen where that converts to 304, the box is 776 pixels wide.
		half_box_width = (int)(screen_width - Sys_Config.dip2px(context, 101.3));
		gc_id = intent.getStringExtra("gc_id");
		inflater = this.getLayoutInflater();
		pre = context.getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id", "");
		
		half_box_lin = (LinearLayout) findViewById(R.id.half_box_lin);
		half_box_lin.getLayoutParams().width = half_box_width;
		
		page_name = (TextView) findViewById(R.id.page_name);
		third_type_lin = (LinearLayout) findViewById(R.id.third_type_lin);
		
		// Both cases cancel the dialog, which onCreate creates before the thread starts, so it
		// exists by the time any message arrives.
		mHandler = new Handler() { 
			public void handleMessage(Message msg) {
				switch (msg.what) { 
				case 0:
					dialog.cancel();
					Toast.makeText(context, "接口返回数据格式出错", Toast.LENGTH_SHORT).show();
					break;
				case 1: 
					dialog.cancel();
					DrawList();
					break;	
				} 
				super.handleMessage(msg); 
			} 
		}; 
		
		scroll_view = (ScrollView) findViewById(R.id.scroll_view);
		
		params = new HashMap<String, String>();
		params.put("method2", "act=goods_class");
		params.put("what", "1");
		// gc_id comes from the Intent that FenLei builds, and it selects which class's children
		// the server returns.
		params.put("gc_id", gc_id);
		dialog = ProgressDialog.show(this,"" ,"请稍候....",true,false);
		new Thread(new commonThread()).start();
		
		space_lin = (LinearLayout) findViewById(R.id.space_lin);
		// space_lin is the area left beside the narrowed box, and onClick finishes the activity
		// when it is tapped.
		space_lin.setOnClickListener(this);
	}
	@Override
	public void onResume() {
		super.onResume();
		
	}
	@Override
    public void onPause() {
		if (AnimationUtil.ANIM_IN!=0 && AnimationUtil.ANIM_OUT!=0){ 
    		FenLeiThird.super.overridePendingTransition(AnimationUtil.ANIM_IN,AnimationUtil.ANIM_OUT);
    		AnimationUtil.clear();
    	}
        super.onPause();
    }
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	} 
	public void return_back(View v){
		finish();
	}
	LinearLayout space_lin;
	public void DrawList(){
		// Replaces ret with its "datas" child, so this method can only read a given reply once.
		ret = ret.optJSONObject("datas");
		res = ret == null ? null : ret.optJSONArray("class_list");
		// A reply without "datas" or without "class_list" shows the same message as a failed
		// request and draws no rows.
		if(res == null){
			Toast.makeText(context, "接口返回数据格式出错", Toast.LENGTH_SHORT).show();
			return;
		}
		for(int i = 0; i < res.length(); i++){
			final JSONObject item = res.optJSONObject(i);
			View view;
			LinearLayout type_lin;
			view = inflater.inflate(R.layout.fenlei_third_adapter, null);
			type_lin = (LinearLayout) view.findViewById(R.id.type_lin);
			
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(item.optString("gc_name"));
			
			type_lin.setTag(item);
			// Rows are only appended here and never cleared, so a second reply would add its rows
			// below the first set.
			type_lin.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					JSONObject temp = (JSONObject) v.getTag();
					intent = new Intent(context, GoodList.class);
					intent.putExtra("gc_id", temp.optString("gc_id"));
					// Stores the push-left animation pair; this activity's onPause applies it as
					// GoodList starts and then clears it.
					AnimationUtil.setLayout(R.anim.push_left_in,R.anim.push_left_out);
					startActivity(intent); 
				}
		    });
			
			third_type_lin.addView(view);
		}
	}
	
	public void startListThread(String what){
		params = new HashMap<String, String>();
		params.put("what", what);
		params.put("page", String.valueOf(page));
		params.put("user_id", "12");
		params.put("method", "dynamic/list");
		new Thread(new commonThread()).start();
	}
	/**
	 * Posts params with "method2" as the second argument and sends the "what" value from params.
	 * Any exception sends 0, which cancels the dialog and shows the error toast.
	 */
	class commonThread implements Runnable{
		public void run(){
			try{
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
			// Reads "content" from the entry at index 3 of res.
			intent.putExtra("web_data",res.optJSONObject(3).optString("content"));
			AnimationUtil.setLayout(R.anim.push_left_in,R.anim.push_left_out);
			startActivity(intent); 
			break;
		case R.id.space_lin:
			finish();
			break;
		}
	}

}
