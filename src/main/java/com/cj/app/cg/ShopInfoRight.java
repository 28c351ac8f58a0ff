/*
 * Shows a store's logo and name and a tappable list of its categories. Both come from JSON strings
 * passed in the launching Intent as "store_data" and "cate_data". onCreate parses the two extras,
 * then DrawDetail fills the header and calls DrawList, which inflates one row per category into
 * third_type_lin. Tapping a row leaves its stc_id in ShopInfo's static fields and closes the
 * screen, and so does tapping space_lin. A background path (startListThread, commonThread,
 * mHandler) shares params and ret and passes a numeric what code that selects the handler case.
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
import org.json.JSONException;
import org.json.JSONObject;

public class ShopInfoRight extends Activity implements View.OnClickListener{
	Context context;
	LayoutInflater inflater;
	Intent intent;
	float screen_width,screen_height;
	LinearLayout half_box_lin,third_type_lin;
	int half_box_width;
	String id,other_id,action,user_id;
	RelativeLayout head_layout;
	ProgressDialog dialog;
	ToastView loading_toast;
	SharedPreferences.Editor editor;
	SharedPreferences pre;
	JSONArray res,goods_list,cate_data;
	JSONObject ret,extra_json,store_data;
	HashMap<String,String> object_params;
	AsyncImageLoad asyncImageLoad;
	ZZTestAdapter adapter;
	TextView page_name;
	ImageView return_btn;
	String gc_id,gc_name;
	MyDialog mydialog;
	Boolean canClick = true;
	HashMap<String, String>  params = new HashMap<String, String>();
	String method = "";
	int page = 1;
	ScrollView scroll_view;
	LinearLayout space_lin;
	/**
	 * Runs on the main thread that created the activity, so it can touch views; what 1 dismisses
	 * the progress dialog and calls DrawList again.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				dialog.cancel();
				DrawList();
				break;
			};
		}
	};	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_info_right);
		intent = getIntent();
		screen_width = Sys_Config.getScreenWidth(this);
		context = this;
		// Gives the half box the screen width minus 101.3 dp; if dip2px gives 304 on a 1080 px
		// screen, the box is 776 px wide.
		half_box_width = (int)(screen_width-Sys_Config.dip2px(context, 101.3));
		gc_id = intent.getStringExtra("gc_id");
		inflater = getLayoutInflater();
		pre = getSharedPreferences("com_cj_qhyb_pref",Context.MODE_PRIVATE);
		editor = pre.edit();
		user_id = pre.getString("user_id","");
		half_box_lin = (LinearLayout)findViewById(R.id.half_box_lin);
		half_box_lin.getLayoutParams().width = half_box_width;
		page_name = (TextView)findViewById(R.id.page_name);
		third_type_lin = (LinearLayout)findViewById(R.id.third_type_lin);
		scroll_view = (ScrollView)findViewById(R.id.scroll_view);
		
		// Both extras must hold valid JSON, because DrawDetail and DrawList read store_data and
		// cate_data right after; on a parse error the trace is printed and the field stays null.
		try {
			store_data = new JSONObject(intent.getStringExtra("store_data"));
			cate_data = new JSONArray(intent.getStringExtra("cate_data"));
		} catch (JSONException e) {
			 
			e.printStackTrace();
		}
		DrawDetail();
		space_lin = (LinearLayout)findViewById(R.id.space_lin);
		space_lin.setOnClickListener(this);
	}
	@Override 
	public void onResume(){
		super.onResume();
	}
	@Override
	public void onPause(){
		// Plays the transition that onClick set through AnimationUtil.setLayout, then clears it so
		// it is used only once; nothing runs unless both ids are nonzero.
		if(AnimationUtil.ANIM_IN!=0&&AnimationUtil.ANIM_OUT!=0){
    		super.overridePendingTransition(AnimationUtil.ANIM_IN, AnimationUtil.ANIM_OUT);
    		AnimationUtil.clear();
	    }
        super.onPause();
	}
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		finish();		
	}
	public void return_back(View v){
		finish();
	}
	public void DrawDetail(){
		ImageView shopimage = (ImageView)findViewById(R.id.shopimage);
		asyncImageLoad = new AsyncImageLoad(shopimage);
		String img = store_data.optString("store_label");
		// An empty store_label skips loading, so the ImageView keeps whatever the layout gives it.
		if(!img.equals("")){
			asyncImageLoad.loadImage(img);
		}
		TextView shopname = (TextView)findViewById(R.id.shopname);
		shopname.setText(store_data.optString("store_name"));
		DrawList();
	}
	public void DrawList(){
		// res shares the category array, and onClick reads its entries.
		res = cate_data;
		for(int i=0;i<res.length();i++){
			JSONObject item = res.optJSONObject(i);
			View view = inflater.inflate(R.layout.fenlei_third_adapter, null);
			LinearLayout type_lin = (LinearLayout)view.findViewById(R.id.type_lin);
			
			TextView title = (TextView)view.findViewById(R.id.title);
			title.setText(item.optString("stc_name"));
			// The row's own JSON item rides on the view, so the click listener reads stc_id from
			// the clicked view, not from the loop variable.
			type_lin.setTag(item);
			type_lin.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					// hand the chosen category back to ShopInfo and close
					String stc_id = ((JSONObject)v.getTag()).optString("stc_id");
					ShopInfo.doResume = true;
					ShopInfo.stc_id = stc_id;
					finish();
				}
			}); 
			third_type_lin.addView(view);
		}
	}
	/**
	 * Fills a fresh params map with the what code, the current page and the route, then runs
	 * commonThread on a new thread; the handler later sees what as the message code.
	 */
	public void startListThread(String what){
		params = new HashMap<String, String>();
		params.put("what", what);
		params.put("page", String.valueOf(page));
		params.put("user_id","12");
		params.put("method", "dynamic/list");
		
		new Thread(new commonThread()).start();
	}
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title:
			// Opens WebInfo with the "content" field of the entry at index 3 of res, with a
			// push-left transition that onPause applies.
			intent = new Intent(context,WebInfo.class);
			intent.putExtra("web_data",res.optJSONObject(3).optString("content"));
			AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
			startActivity(intent);
			break;
		case R.id.space_lin:
			finish();
			break;
		}
	}
	/**
	 * Posts params to DataService.AjaxPost using the route in "method2" and parses the reply into
	 * ret. It then sends the what code from params to mHandler. Any exception, from the network,
	 * the JSON parse or the integer parse, sends what 0 instead, which has no case in mHandler.
	 */
	class commonThread implements Runnable {
		public void run(){
			try {
				ret = new JSONObject(DataService.AjaxPost(params,params.get("method2")));
				Message message = new Message();
				message.what = Integer.parseInt(params.get("what"));
				mHandler.sendMessage(message); 				
			} catch (Exception e){
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}
}
