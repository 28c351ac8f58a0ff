/*
 * An activity titled 关于我们 that can load a page of list data from the server on a background
 * thread. startListThread fills params with paging fields, the session key and the endpoint, then
 * starts a commonThread. That thread posts the request, stores the parsed reply in ret and
 * messages mHandler with params' what as the code. The handler handles only code 0, with an error
 * toast. DrawList copies the reply's datas.data_list into the adapter and res, and onClick uses
 * res to open the entry at index 3 in WebInfo.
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

public class ZZMoBanThread extends Activity implements View.OnClickListener{

	Boolean canClick=true;
	/**
	 * Request fields read by commonThread when it runs, so they must be set before the thread
	 * starts; method2 is the endpoint query and what the message code.
	 */
	HashMap<String, String> params=new HashMap<String, String>();
	HashMap<String, String> object_params;//存储参数
	Context context;
	JSONObject ret,extra_json;
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	String method="",key="",action,id,other_id;
	ZZTestAdapter adapter;
	JSONArray res;
	ImageView return_btn;
	AsyncImageLoad asyncImageLoad;
	LayoutInflater inflater;
	TextView page_name;
	MyDialog mydialog;
	String user_id;
	Intent intent;
	int page=1;
	float screen_width,screen_height;
	ProgressDialog dialog;
	ToastView loading_toast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test);
		intent = getIntent();
		// A missing action extra becomes an empty string, so action is not null after onCreate.
		action = intent.getStringExtra("action");
		if(action==null){action="";}
		inflater = getLayoutInflater();
    	context=this;
    	pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
    	editor = pre.edit();
    	user_id = pre.getString("user_id","");
    	page_name = (TextView)findViewById(R.id.page_name);
    	page_name.setText("关于我们");
    	
    	
    	
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause(){
		// Applies a transition stored by AnimationUtil.setLayout before startActivity, then clears
		// it so it runs only once.
		if(AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0){
			super.overridePendingTransition(AnimationUtil.ANIM_IN,AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
	}
	
	public void onBackPressed(){
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	
	public void return_back(View v){
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	
	
	public void DrawList(){
		// Expects {"datas":{"data_list":[...]}}; a missing list becomes an empty array, so nothing
		// is added and res is not left null.
		res = ret.optJSONObject("datas").optJSONArray("data_list");
		if(res==null){
			res = new JSONArray();
		}
		for(int i=0;i<res.length();i++){
			JSONObject item = res.optJSONObject(i);
			adapter.addObject(item);
		}
		
	}
	 
	
	/**
	 * what must be numeric text because the worker parses it as an int. page gives curpage, and
	 * Sys_Config.pageSize gives the page size.
	 */
	public void startListThread(String what){
		params=new HashMap<String, String>();
    	params.put("what", what);
    	params.put("curpage", String.valueOf(page));
    	params.put("page", String.valueOf(Sys_Config.pageSize));
    	params.put("method2", "act=goods&op=lovegoods_list");
    	params.put("key", pre.getString("key", ""));
		
    	new Thread(new commonThread()).start();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title:
			intent = new Intent(context,WebInfo.class);
			// Reads the element at index 3 of res, the fourth loaded entry.
			intent.putExtra("web_data", res.optJSONObject(3).optString("content"));
			AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
			startActivity(intent);
			
			
			break;
		}
	}

	/**
	 * Created on the UI thread, so the toast is shown there and not from the worker.
	 */
	Handler mHandler=new Handler(){
 		
		public void handleMessage(Message msg){
			
			switch(msg.what){
			case 0:
				canClick=true;
				Toast.makeText(context, "接口返回数据格式出错", Toast.LENGTH_SHORT).show();
				break;
			}
	    }
	};
	
    /**
     * Any failure in the post, in parsing the reply or in parsing what sends code 0; otherwise the
     * reply is left in ret for the handler side.
     */
    class commonThread implements Runnable{

		@Override
		public void run() {
			
			try {
				ret = new JSONObject(DataService.AjaxPost(params, params.get("method2"))); 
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

}
