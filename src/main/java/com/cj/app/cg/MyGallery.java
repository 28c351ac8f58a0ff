/*
 * Shows a swipeable gallery of pictures with a row of nine indicator dots that follows the
 * selected picture. With no "action" extra, onCreate posts the sayid extra to the picture endpoint
 * on a worker thread; with one, it wraps the single image_url extra into a one-item array. Either
 * way the pictures end up in res, and DrawList feeds them to the adapter and sets which dots are
 * visible. The worker thread never touches views: it stores res and posts a message to mHandler,
 * which runs DrawList or an error toast on the main thread.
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

public class MyGallery extends Activity{	
	HashMap<String, String> params = new HashMap<String, String>();
	ProgressDialog dialog;	
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	String user_id,action;
	Intent intent;
	JSONObject ret;
	HashMap<String, String> object_params;	
	TextView page_name;
	JSONArray res;
	MyDialog mydialog;	
	String method = "";
	Gallery gallery;
	GalleryAdapter adapter;
	/**
	 * Indicator dots in layout order; dot i marks picture i, so only positions 0 to 8 have a dot.
	 */
	List<View> dots;  
    /**
     * Index of the dot currently painted as focused; the selection listener repaints it as normal
     * before moving the focus.
     */
    int oldPosition = 0;  
    float screen_width;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ExitApplication.getInstance().addActivity(this);        
    	super.onCreate(savedInstanceState);     
        setContentView(R.layout.gallery);
        pre = getSharedPreferences("com_cj_app.cg_pref", Context.MODE_PRIVATE);
		editor = pre.edit();		
		user_id = pre.getString("user_id", "");				
		intent = this.getIntent();
		action = intent.getStringExtra("action");
		String sayid = intent.getStringExtra("sayid");
		screen_width = Sys_Config.getScreenWidth(this);

		dots = new ArrayList<View>();  
        dots.add(findViewById(R.id.v_dot1));  
        dots.add(findViewById(R.id.v_dot2));  
        dots.add(findViewById(R.id.v_dot3));  
        dots.add(findViewById(R.id.v_dot4));
        dots.add(findViewById(R.id.v_dot5)); 
        dots.add(findViewById(R.id.v_dot6));
        dots.add(findViewById(R.id.v_dot7));  
        dots.add(findViewById(R.id.v_dot8));  
        dots.add(findViewById(R.id.v_dot9));
        adapter = new GalleryAdapter(this,screen_width);
        
		gallery = (Gallery)findViewById(R.id.gallery);
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 
            // Moves the highlight, e.g. going from picture 0 to picture 2 paints dot 0 normal and
            // dot 2 focused, then stores 2 in oldPosition.
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {    
                // 设置当前点状态  
                dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);  
                dots.get(position).setBackgroundResource(R.drawable.dot_focused);  
                oldPosition = position;
                
            }
            
            public void onNothingSelected(AdapterView<?> parent) {  
            }  
        }); 
		// The progress dialog is shown after the thread starts, and this still works because
		// mHandler is bound to the main thread and only handles the reply once onCreate has
		// returned, by which time dialog is assigned.
		if(action == null){
			params = new HashMap<String, String>();
			params.put("what", "1");
			params.put("sayid", sayid);
			params.put("method", "friendquan_api/getShuoShuoPics/");
			new Thread(new commonThreadArray()).start();  
				
			dialog = ProgressDialog.show(MyGallery.this, "", "请稍后....", true, false);
		}else{
			try {
				// org.json accepts single-quoted strings, so this yields a one-element array
				// holding the image_url extra, which is drawn with one dot.
				res = new JSONArray("[{'image_url':'"+intent.getStringExtra("image_url")+"'}]");
				DrawList();
			} catch (JSONException e) {
				e.printStackTrace();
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
	
	/**
	 * Only the server path opened a progress dialog, so it is closed only when action is null.
	 * Each item then goes into the adapter with its dot shown, and every dot at or past the item
	 * count is hidden; with 3 pictures, dots 0 to 2 stay and dots 3 to 8 are gone.
	 */
	public void DrawList(){		
		if(action == null)
			dialog.cancel();	
		for(int i=0; i < res.length(); i++){	
			dots.get(i).setVisibility(View.VISIBLE);		
			JSONObject item = res.optJSONObject(i);
			adapter.addObject(item);
		}
		for(int i = 0; i<9;i++){
			if(i>=res.length())
				dots.get(i).setVisibility(View.GONE);					
		}
		
		
	}
	
	
	class commonThread implements Runnable {	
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
	

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Closes the dialog if one was opened and reports a data-format error; the gallery
				// stays empty.
				case 0:
					if (dialog != null) dialog.cancel();
					Toast.makeText(MyGallery.this, "接口返回数据格式出错", Toast.LENGTH_SHORT).show();
					break;
				case 1:											
						DrawList();		    			
					break;
			}
		}

	};
	
	
	
	
	class commonThreadArray implements Runnable {
		public void run() {
			try {			
				// A network failure, or a reply that is not a JSON array, lands in the catch and
				// reports what 0; otherwise what comes from params, "1" here, which routes to
				// DrawList.
				res = new JSONArray(DataService.AjaxPost(params,params.get("method")));	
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
