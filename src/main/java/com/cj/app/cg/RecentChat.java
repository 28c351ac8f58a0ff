/*
 * Lists the user's recent chat conversations and reloads them on every resume and on each
 * new-message broadcast. InitActivity posts the request with the stored user_id from a background
 * thread, which stores the reply in ret and messages mHandler; the handler closes the progress
 * dialog and, on success, DrawList builds a fresh adapter from datas.chat_recentlist. The
 * broadcast receiver is registered in onCreate and unregistered in onDestroy. Tapping a row opens
 * either the message centre or a chat with that member, depending on the row's message_type.
 */
package com.cj.app.cg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cj.app.cg.adapter.RecentChatAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.MyDialog;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.service.GeTuiReceiver;
import com.cj.app.cg.util.AnimationUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentChat extends Activity{ 
	
	Context context;
	ListView listView;
	SharedPreferences pre;	
	SharedPreferences.Editor editor;
	HashMap<String, String> params = new HashMap<String, String>();
	ProgressDialog  dialog;
	JSONObject ret;
	JSONArray res;
	JSONArray list_data;
	Intent intent;
	String user_id;
	String method = "";
	MyDialog mydialog;
	ImageView return_btn;
	TextView page_name;
	/**
	 * Public and static, so it can be reached without an instance; each DrawList call replaces it.
	 */
	public static RecentChatAdapter adapter;
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent_chat);	
		// The shared counters and current sender id held in GeTuiReceiver are reset to zero and
		// empty when this screen is created.
		GeTuiReceiver.no_read_man_count = 0;
		GeTuiReceiver.msg_count = 0;
		GeTuiReceiver.cur_from_uid = "";
		context = this;
		pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id", "");
		page_name = (TextView)findViewById(R.id.page_name);
		page_name.setText("我的消息");
		return_btn = (ImageView)findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);
		listView = (ListView)findViewById(R.id.listView);
		// Shown once at creation, indeterminate and not cancelable by the user; later reloads call
		// cancel again on the already closed dialog.
		dialog = ProgressDialog.show(this, "", "请稍后....", true,false);
		IntentFilter intentFilter = new IntentFilter("com.cj.app.cg.broadcast.new_msg");           
    	registerReceiver(broadcastReceiver,intentFilter);
	}
	@Override
	public void onResume(){
		// Reloading on every resume means returning from a chat or the message centre shows a
		// fresh list.
		InitActivity();
		super.onResume();
	}
	public void onDestroy(){
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}

	public void InitActivity(){
		// A new map on each call; "what" = "1" routes the reply to DrawList.
		params = new HashMap<String, String>();
		params.put("what","1");
		params.put("from_member_id",user_id);
		
		params.put("method","act=member_chat&op=chat_recentlist");
		new Thread(new commonThread()).start();
	}
	@Override
	public void onPause(){
		if(AnimationUtil.ANIM_IN !=0 && AnimationUtil.ANIM_OUT !=0){
			super.overridePendingTransition(AnimationUtil.ANIM_IN,AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
	}
	@Override
	public void onBackPressed(){
    	super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.back_left_in,R.anim.back_left_out);	
	}
	public void return_back(View view){
		finish();
		overridePendingTransition(R.anim.back_left_in,R.anim.back_left_out);	
	}
	
	
	
	
	
	
	
	
	
  //抽取JSON绘制函数
  public void DrawList(){ 
	res = ret.optJSONObject("datas").optJSONArray("chat_recentlist");
	// An absent list becomes an empty array, so the adapter shows no rows instead of receiving
	// null.
	if(res == null){
		res = new JSONArray();
	}
	// A new adapter and click listener are set on each reload; the listener reads the res field
	// when clicked, which matches the data the adapter was built from.
	adapter	= new RecentChatAdapter(this,res);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {	
			 String other_id = res.optJSONObject(position).optJSONObject("member_info").optString("member_id");
			 String message_type = res.optJSONObject(position).optString("message_type");
			 // The badge is hidden on the tapped row at once; the server-side state is seen again
			 // on the next reload.
			 view.findViewById(R.id.msg_num).setVisibility(View.GONE);
			 // Type "1" opens the message centre with no extras; any other type opens a chat with
			 // the member's id and name.
			 if(message_type.equals("1")){
				 intent = new Intent(RecentChat.this,MessageCenter.class);
				 AnimationUtil.setLayout(R.anim.push_left_in,R.anim.push_left_out);
				 startActivity(intent);
			 }
			 else{
				 intent =new Intent(context, Chat.class);
				 intent.putExtra("friendId",other_id);
				 intent.putExtra("nickname",res.optJSONObject(position).optJSONObject("member_info").optString("member_name"));
				 AnimationUtil.setLayout(R.anim.push_left_in,R.anim.push_left_out);
				 startActivity(intent);
			 }
			
		}
	});
  }

  
  
  /********************************************************************
   *                           事件处理
   ********************************************************************/
  
  

  public Handler mHandler = new Handler() {
	public void handleMessage(Message msg) {
		switch (msg.what){
		// A failed request only closes the dialog, leaving any previously drawn list unchanged.
		case 0:
			dialog.cancel();
			break;
		case 1:
			dialog.cancel();
			DrawList();
			break;
		}
	}
  };
  
	class commonThread implements Runnable {  
        public void run() {  
            try {  
            	ret = new JSONObject(DataService.AjaxPost(params, params.get("method")));            	
            	Message msg = new Message();  
            	// The code comes from the "what" parameter, so a successful reply reaches the
            	// DrawList branch; any exception sends 0 instead.
            	msg.what =  Integer.parseInt(params.get("what")); 
            	mHandler.sendMessage(msg);  
            } catch (Exception e) { 
            	Message msg = new Message();  
            	msg.what =  0; 
            	mHandler.sendMessage(msg);  
            	e.printStackTrace(); 
            }
        }         
	}
	
	
	
	
	
	 /********************************************************************
	   *                           广播事件处理
	   ********************************************************************/
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {       
        @Override
        public void onReceive(Context context, Intent intent) {     
        	// Each new-message broadcast triggers a full reload of the conversation list.
        	InitActivity();
        }
    };  
}
