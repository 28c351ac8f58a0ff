/*
 * Edits one text field of the user's profile and sends it to the server. The intent supplies the
 * endpoint (method), the field name (key), its current value (val) and the title. For the
 * "signature" field, a watcher keeps a live count of the characters left out of 30 and trims input
 * past that limit. Submit posts only the "member_truename" field, on a worker thread whose reply
 * reaches mHandler on the main thread. On success the new text goes back to the caller with result
 * code 2 and the screen closes; on failure the dialog just closes.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.adapter.ZZTestAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.MyDialog;
import com.cj.app.cg.service.DataService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPost extends Activity implements View.OnClickListener{
	
	String val,key,method;
	TextView page_name,sub_btn,content_num;
	ImageView return_btn;
	EditText content_et;
	JSONObject ret;
	JSONArray list_data,res;
	ProgressDialog dialog;
	ZZTestAdapter adapter;	
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	String user_id;
	Intent intent;
	HashMap<String, String> params = new HashMap<String, String>();
	MyDialog mydialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.my_post);       
        intent = getIntent();
        // key also serves as the request parameter name for the edited text in onClick.
        method = intent.getStringExtra("method");
        key = intent.getStringExtra("key");
        val = intent.getStringExtra("val");
    	pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor = pre.edit();	
		user_id = pre.getString("user_id", "");       
        intent = getIntent();
        
        page_name  = (TextView)findViewById(R.id.page_name);
        page_name.setText(intent.getStringExtra("page_name"));        
        return_btn = (ImageView)findViewById(R.id.return_btn);        
        sub_btn = (TextView)findViewById(R.id.sub_btn);
        
        return_btn.setVisibility(View.VISIBLE);
        sub_btn.setVisibility(View.VISIBLE);
        
        sub_btn.setOnClickListener(this);
        
        content_num  = (TextView)findViewById(R.id.content_num);
        content_et = (EditText)findViewById(R.id.my_content_et);
        // Without a key extra, the field starts empty and no counter or limit is attached.
        if(key!=null){
	        content_et.setText(val);
	        
	        if(key.equals("signature")){
	        	// The counter shows the characters remaining, e.g. a 24-character value shows 6.
	        	content_num.setText(String.valueOf(30-content_et.getText().length()));
	        	content_et.addTextChangedListener(new TextWatcher() {
	        	    private CharSequence temp;//设置监听前的文本  
	        	    private boolean isEdit=true;  
	        	    private int selectionStart ;  
	        	    private int selectionEnd ;  
		        	@Override
		        	public void beforeTextChanged(CharSequence s, int start, int count,
		        			int after) {
		                temp = s;    
		        	}
		        	
		        	
		        	@Override
		        	public void onTextChanged(CharSequence s, int start, int before, int count) {
		        	}
		        	
		        	@Override
		        	public void afterTextChanged(Editable s) {
		        	    /** 得到光标开始和结束位置 ,超过最大数后记录刚超出的数字索引进行控制 */     
		        	            selectionStart = content_et.getSelectionStart();    
		        	            selectionEnd = content_et.getSelectionEnd();  
		        	    content_num.setText(String.valueOf(30-temp.length()));		        	       
			        	// Past 30, the counter is pinned to 0 and the character just before the
			        	// cursor is removed. Typing a 31st character at the end leaves
			        	// selectionStart at 31, so s.delete(30, 31) drops it.
			        	if(temp.length() > 30){
			        		content_num.setText("0");
							Toast.makeText(MyPost.this, "昵称最大长度为30个字符", Toast.LENGTH_SHORT).show();							
	                        s.delete(selectionStart - 1,selectionEnd);  
	                        // 删除一个字符后光标前移一位
	                        int tempSelection = selectionStart - 1;  
	                        // setText puts the cursor back at the start, so it is restored to one
	                        // before its old place. setText also runs this watcher again, but the
	                        // text is then 30 long, so nothing more is trimmed.
	                        content_et.setText(s);  
	                        content_et.setSelection(tempSelection);
			        	}
		        	}
	        	});  
	        }
        }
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
		super.finish(); 			
 		super.overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);	
 	}
	
	public void return_back(View v) {		
		super.finish(); 			
 		super.overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);		 					
	}
	
	public void DrawList(){		
		for(int i=0;i<list_data.length();i++){			
			JSONObject item = list_data.optJSONObject(i);
			adapter.addObject(item); 
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sub_btn:
				// Only member_truename is sent; with any other key the button does nothing. The
				// length must be 2 to 8 characters inclusive, so 1 or 9 characters only show the
				// toast.
				if(key.equals("member_truename")){					
					if(content_et.getText().toString().length() >= 2 && content_et.getText().toString().length() <= 8){
						params = new HashMap<String, String>();
						// The edited text goes under the field name from the intent and the stored
						// "key" preference under "key"; what 1 routes the reply to the success
						// branch.
						params.put(key, content_et.getText().toString());
						params.put("key", pre.getString("key", ""));
						params.put("method", method);
						params.put("what", "1");
						dialog = ProgressDialog.show(MyPost.this, "", "请稍后....", true, false);
						new Thread(new commonThread()).start();  
					}else
						Toast.makeText(MyPost.this, "真实姓名长度2-5位", Toast.LENGTH_SHORT).show();
					
					
				}									
				break;
			default:
				break;
		}
	}
	
	class commonThread implements Runnable {	
		public void run() {
			try {				
				// A network failure, or a reply that does not parse as a JSON object, is reported
				// as what 0.
				ret = new JSONObject(DataService.AjaxPost(params,params.get("method")));	
				Message message = new Message();
				message.what =Integer.parseInt(params.get("what"));
				mHandler.sendMessage(message);
			} catch (Exception e) {
				Log.v("a","aaaaaaaaaaaaaaae"+e);
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}	

	}
	
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:									
					// Failure only closes the dialog, so the text stays for another try.
					dialog.cancel();
					break;
				case 1:	
					dialog.cancel();
					// Any reply that parses as a JSON object counts as success here, and its
					// contents are not read. The submitted text is returned under "val" with
					// result code 2.
					Intent in = new Intent();
					in.putExtra("val", content_et.getText().toString());					
					MyPost.this.setResult(2, in);
					MyPost.this.finish();	
					MyPost.this.overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
					break;
			}
		}

	};
}
