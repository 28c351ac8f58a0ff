/*
 * Signs a user in: sub_login checks the two fields, fills params and starts loginThread, which
 * posts them to the login action through DataService and hands the parsed reply to mHandler on the
 * main thread. ret is written by the worker and read by the handler only after the message
 * arrives. On success the member fields go into the shared preferences file that MainActivityTab
 * and MessageBoard also read, and the screen closes; on failure it stays open with a toast.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.adapter.ZZTestAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.ToastView;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.service.GeTuiReceiver;
import com.cj.app.cg.util.AnimationUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Login extends Activity{
	
	JSONArray list_data;
	
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	
	 ProgressDialog dialog;
	 
	 Context context;
	 
	 /**
	  * Rebuilt on every submit in sub_login and read by loginThread, so it must be filled before
	  * the thread starts.
	  */
	 HashMap<String,String> params;
	 
	 /**
	  * Holds the whole reply after the worker parses it; the handler then replaces it with its
	  * datas object.
	  */
	 JSONObject ret;
	 EditText mobile;
	 EditText password;
	 ImageView return_btn;
	 TextView page_name;
	 Intent intent;
	
	 ZZTestAdapter adapter;
	 ToastView loading_toast;
	
    protected void onCreate(Bundle savedInstanceState) {
    	ExitApplication.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        context=this;
        
        return_btn = (ImageView) findViewById(R.id.return_btn);
        
        return_btn.setVisibility(View.VISIBLE);
        
        page_name = (TextView) findViewById(R.id.page_name);
        page_name.setText("登录");
        
        // MainActivityTab and MessageBoard open the same file name and read the role_id, user_id
        // and key stored here on success.
        pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
        editor = pre.edit();
        
        mobile = (EditText)findViewById(R.id.mobile);
        password = (EditText)findViewById(R.id.password);
    }
    
    Boolean canClick = true;
    
    @Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	    // A result with no data intent is ignored; result code 1 from the screen started in
	    // register() closes Login as well.
	    if(data != null) {
	    	 switch (resultCode) {
	          case 1:  
	    		  	finish();  
	          break;  
	          default:
	        	  break;
	         }
	    }
	        super.onActivityResult(requestCode, resultCode, data);  
	}  
    
    public void onResume() {
        super.onResume();
    }
    
    @Override    
    public void onPause() {  
    	// Applies the transition pair left in AnimationUtil only when both ids are set, then
    	// clears it so it is used once.
    	if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) {
			super.overridePendingTransition(AnimationUtil.ANIM_IN,AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
    	super.onPause();  
    }  
    
    public void onBackPressed() {
    	super.onBackPressed();
    	finish();
    }
    
    public void return_back(View v){
    	finish();
    }
    
    public void sub_login(View v){
    	params = new HashMap<String, String>();
    	
    	String s_mobile = mobile.getText().toString();
    	String s_password = password.getText().toString();
    	// Username is checked before password, so at most one toast shows, and no request starts
    	// while either field is empty.
    	if(s_mobile.equals("")){
    		Toast.makeText(this,"请输入手机号码或用户名", Toast.LENGTH_SHORT).show();
    	}else if(s_password.equals("")){
    		Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
    	}else{
    		
    		params.put("password", s_password);
    		
    		// shortcut names map to fixed test accounts
    		if(s_mobile.equals("user")){
    			params.put("username", "13900000001");
    		}else if(s_mobile.equals("shop")){
    			params.put("username", "13900000002");
    		}else{
    			params.put("username", s_mobile);
    		}
    		
    		params.put("client", "android");
    		params.put("getui_id", GeTuiReceiver.getui_id);
    		
    		 // The user can't cancel it (last argument false); only the handler dismisses it, on
    		 // either outcome.
    		 dialog = ProgressDialog.show(context,"","请稍候....",true,false);
    		 new Thread(new loginThread()).start();
    	}
    }
    
    public void forget_password(View v){
    	Intent intent = new Intent(this,FindPassword.class);
    	startActivity(intent);
    	overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
    
    public void register(View v){
    	Intent intent = new Intent(this,Register.class);
    	startActivityForResult(intent,1);
    	overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
    
    class loginThread implements Runnable{
		 public void run(){
			 try {
				 // Any failure here, network or a reply that isn't a JSON object, is reported as
				 // what 0 instead of 1.
				 ret = new JSONObject(DataService.AjaxPost(params, "act=login"));
				 
				 Message message = new Message();
				 message.what = 1;
				 mHandler.sendMessage(message);
			 } catch (Exception e) {
				 Message message = new Message();
				 message.what = 0;
				 mHandler.sendMessage(message);
				 e.printStackTrace();
			 }
		 }
	}
    
    /**
     * Created with the activity on the main thread, so its messages are handled there and may
     * touch views.
     */
    Handler mHandler = new Handler(){
    	@Override	
		public void handleMessage(Message msg){
			switch(msg.what){
				case 0:
					dialog.cancel();
					Toast.makeText(context, "接口出错", Toast.LENGTH_SHORT).show();
				break;
				case 1:
					dialog.cancel();
					
					ret = ret.optJSONObject("datas");
					
					// optString gives "" for a missing error key too, so success means no error
					// text at all.
					if(ret.optString("error").equals("")){
						
						ShoppingCart.doResume = true;
						UserCenter.doResume = true;
						
						editor.putString("user_id",ret.optString("member_id"));
						editor.putString("key",ret.optString("key"));
						
						editor.putString("username", ret.optString("username"));
						editor.putString("store_id",ret.optString("store_id"));
						
						editor.putString("role_id",ret.optString("role_id"));
						editor.putString("is_caigou",ret.optString("is_caigou"));
						// commit writes synchronously, so the values are stored before finish()
						// returns control to the screen underneath.
						editor.commit();
						
						dialog.cancel();
						Toast.makeText(Login.this,"登录成功",Toast.LENGTH_LONG).show();
						finish();
					}else{
						Toast.makeText(Login.this,"用户名或密码错误",Toast.LENGTH_LONG).show();
					}
				break;	
				}
			}	
     };
    
    
}
