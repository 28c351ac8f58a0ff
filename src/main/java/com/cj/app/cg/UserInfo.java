/*
 * Shows the signed-in member's profile (nickname, real name, sex, mobile, address) and lets the
 * user edit the real name, sex and address, change the password or log out. Each server request
 * fills the shared params map and starts a commonThread. That thread posts the map through
 * DataService.AjaxPost, stores the parsed reply in ret and sends mHandler a message whose code is
 * params' what. The handler runs on the UI thread, closes the progress dialog and, for code 1,
 * renders ret through DrawInfo. Edits made in other screens come back through onActivityResult
 * under request codes 1 and 2.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.adapter.PopCategoryAdapter;
import com.cj.app.cg.adapter.ZZTestAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.MyDialog;
import com.cj.app.cg.lib.ToastView;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.AsyncImageLoad;
import com.cj.app.cg.util.Common;
import com.cj.app.cg.util.Sys_Config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends Activity implements View.OnClickListener{

	Boolean canClick=true;
	/**
	 * Request fields for the next commonThread run. The worker reads this field when it runs, so
	 * each request replaces it with a new map before starting the thread. method2 is the endpoint
	 * query and what becomes the handler message code.
	 */
	HashMap<String, String> params=new HashMap<String, String>();
	HashMap<String, String> object_params;//存储参数
	Context context;
	/**
	 * ret holds the last parsed server reply, written on the worker thread and read by the
	 * handler; addr_ret is the receiver address sent to MyAddrDetail and replaced by what it
	 * returns.
	 */
	JSONObject ret,user_ret,addr_ret,extra_json;
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	String method="",key="",action,id,other_id;
	ZZTestAdapter adapter;
	JSONArray res;
	ImageView return_btn;
	AsyncImageLoad asyncImageLoad;
	LayoutInflater inflater;
	TextView nickname,truename,sex,tel,address_info_tv,page_name;
	MyDialog mydialog,my_dialog;
	/**
	 * Read from preferences in onCreate and empty when absent; role_id "1" hides the address row
	 * in DrawInfo.
	 */
	String user_id,role_id;
	Intent intent;
	int page=1;
	float screen_width,screen_height;
	ProgressDialog dialog;
	
	PopCategoryAdapter pop_adapter;
	ToastView loading_toast;
	
	/**
	 * The two choices for the picker in setSex: val is sent as member_sex, and cat_name is matched
	 * against the sex label to preselect an entry.
	 */
	String sJson="[{'cat_name':'男','val':'1'},{'cat_name':'女','val':'2'}]";//静态json值,生成分类用
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);
		screen_width = Sys_Config.getScreenWidth(this);
		screen_height = Sys_Config.getScreenHeight(this);
		intent = getIntent();
		inflater = getLayoutInflater();
    	context=this;
    	// Same preference file as ZZMoBanThread; its key entry is sent with each member request as
    	// the session key.
    	pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
    	editor = pre.edit();
    	user_id = pre.getString("user_id","");
    	role_id = pre.getString("role_id","");
    	
    	page_name = (TextView)findViewById(R.id.page_name);
    	page_name.setText("用户信息");
    	nickname = (TextView)findViewById(R.id.nickname);
    	truename = (TextView)findViewById(R.id.truename);
    	tel = (TextView)findViewById(R.id.tel);
    	sex = (TextView)findViewById(R.id.sex);
    	address_info_tv = (TextView)findViewById(R.id.address_info_tv);
    	// Not cancelable by the user; mHandler cancels it when the reply or an error arrives.
    	dialog = ProgressDialog.show(context, "","请稍候....",true,false);
    	
    	params=new HashMap<String, String>();
    	// Code 1 makes the handler call DrawInfo once ret is set.
    	params.put("what", "1");
    	params.put("method2", "act=member_index");
    	params.put("key", pre.getString("key", ""));
    	new Thread(new commonThread()).start();
        
    	pop_adapter=new PopCategoryAdapter(this);
    	
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause(){
		// AnimationUtil.setLayout stores a transition before startActivity, and it is applied here
		// as this screen leaves, then cleared so it runs only once; a zero in either value means
		// no transition is pending.
		if(AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0){
			super.overridePendingTransition(AnimationUtil.ANIM_IN,AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		// Copies the shown sex label into UserCenter's static field, so a change just made in
		// setSex is carried over to that screen.
		UserCenter.sex = (String)sex.getText();
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// resultCode is not checked: any return that carries a data intent is applied, and a
		// return without data leaves the views as they were.
		if(data!= null){
			switch(requestCode){
			case 1:
				// Request 1 comes from setTrueName; MyPost returns the new name in the val extra.
				truename.setText(data.getStringExtra("val"));
				break;
			case 2:
				Bundle b = data.getExtras();
				try {
					// Request 2 comes from setAddressInfo. The returned JSON replaces addr_ret, so
					// the next setAddressInfo call passes the edited address; malformed JSON is
					// only logged.
					addr_ret =  new JSONObject(b.getString("strJson"));
					address_info_tv.setText(addr_ret.optString("address"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onBackPressed(){
		// super.onBackPressed already finishes the activity; the next lines add the slide-back
		// transition.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	
	public void return_back(View v){
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	
	public void DrawInfo(){
		// Expects a reply shaped {"datas":{"member_info":{...}}}; when member_info is missing,
		// datas.error is shown as a toast and no field is filled.
		user_ret = ret.optJSONObject("datas").optJSONObject("member_info");
		if(user_ret == null){
			Toast.makeText(context, ret.optJSONObject("datas").optString("error"), Toast.LENGTH_SHORT).show();
			return;
		}
		// A member without a saved address has no reciver_info; addr_ret stays null for MyAddrDetail.
		addr_ret = user_ret.optJSONObject("reciver_info");
		
		address_info_tv.setText(addr_ret == null ? "" : addr_ret.optString("address"));
		nickname.setText(user_ret.optString("member_name"));
		truename.setText(user_ret.optString("member_truename"));
		sex.setText(user_ret.optString("member_sex"));
		tel.setText(user_ret.optString("member_mobile"));
		
		if(role_id.equals("1")){//角色为1时隐藏地址
			((LinearLayout)findViewById(R.id.address_lin)).setVisibility(LinearLayout.GONE);
		}
	
	}
	
	public void DrawList(){
		
		for(int i=0;i<res.length();i++){
			JSONObject item = res.optJSONObject(i);
			adapter.addObject(item);
		}
		
	}
	
	
	/**
	 * Builds a paged request, with curpage from page and the page size from Sys_Config.pageSize.
	 * what must be numeric text because the worker parses it as an int; anything else sends the
	 * handler code 0.
	 */
	public void startListThread(String what){
		params=new HashMap<String, String>();
    	params.put("what", what);
    	params.put("curpage", String.valueOf(page));
    	params.put("page", String.valueOf(Sys_Config.pageSize));
    	params.put("method2", "act=goods&op=lovegoods_list");
		
    	new Thread(new commonThread()).start();
	}
	
	/**
	 * Passes MyPost the endpoint, field name and current value; the edited name comes back under
	 * request 1.
	 */
	public void setTrueName(View v){
		Intent intent = new Intent(this,MyPost.class);
		intent.putExtra("page_name", "修改姓名");
		intent.putExtra("method", "act=member_index&op=member_edit");
		intent.putExtra("key", "member_truename");
		intent.putExtra("val", truename.getText());
		startActivityForResult(intent,1);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	public void setSex(final View v){
		// Clears the previous entries so reopening the picker does not list the options twice.
		pop_adapter.emptyList();
		View dialog_view = inflater.inflate(R.layout.list_dialog, null);
		((TextView)dialog_view.findViewById(R.id.list_dlg_title)).setText("请选择性别");
		ListView dialog_list = (ListView)dialog_view.findViewById(R.id.dialoglist);
		dialog_list.setAdapter(pop_adapter);
		
		JSONArray cate_list = null;
		try {
				cate_list = new JSONArray(sJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		for(int i=0;i<cate_list.length();i++){
			JSONObject item = cate_list.optJSONObject(i);
			// Preselects the option whose name equals the shown sex label; an empty label
			// preselects nothing.
			if(item.optString("cat_name").equals(sex.getText())){
				pop_adapter.setSelected(i);
			}
			pop_adapter.addObject(item);
		}
		my_dialog = new MyDialog(this);
		// Dialog width is the screen width minus 40 dp, converted to pixels.
		int pop_width_width = (int)screen_width -  Sys_Config.dip2px(context, 40.0);
		
		my_dialog.initDialog(dialog_view, pop_width_width, 0);
		dialog_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				final JSONObject json = pop_adapter.getItem(position).get("json");
				pop_adapter.setSelected(position);
				dialog = ProgressDialog.show(context, "","请稍候....",true,false);
				((TextView)((ViewGroup) v).getChildAt(1)).setText(json.optString("cat_name"));
				
				params=new HashMap<String, String>();
		    	// With code 2 the handler only closes the progress dialog and does not inspect the
		    	// reply. For example, picking 女 sends member_sex=2.
		    	params.put("what", "2");
		    	params.put("member_sex",json.optString("val"));
		    	params.put("method2", "act=member_index&op=member_edit");
		    	params.put("key", pre.getString("key", ""));
		    	new Thread(new commonThread()).start();
				my_dialog.closeDialog();
			}
			
		});
	}
	
	public void setAddressInfo(View v){
		intent = new Intent(context,MyAddrDetail.class);
		// String.valueOf turns a null addr_ret into the text "null", which is what a member with
		// no reciver_info passes on.
		intent.putExtra("addr_ret", String.valueOf(addr_ret));
		AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
		startActivityForResult(intent,2);
	}
	
	public void ChangePwd(View v){
		intent = new Intent(context,ChangePassword.class);
		AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
		startActivity(intent);
	}
	
	public void loginOut(View v){
		final View dialog_view = getLayoutInflater().inflate(R.layout.alert_dialog,null);
		TextView title = (TextView)dialog_view.findViewById(R.id.title);
		TextView content = (TextView)dialog_view.findViewById(R.id.content);
		content.setText("确定注销当前账号吗?");
		Button btn_ok = (Button)dialog_view.findViewById(R.id.btn_ok);
		Button btn_cancel = (Button)dialog_view.findViewById(R.id.btn_cancel);
		mydialog = new MyDialog(this);
		
		int pop_height = (int) (screen_height/3);
		int pop_width_width = (int) screen_width - Sys_Config.dip2px(context, 40.0);
		
		mydialog.initDialog(dialog_view, pop_width_width, 0);
		btn_ok.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mydialog.closeDialog();
				
		    	// The logout step runs before Login is opened, and this screen finishes afterwards
		    	// so Back does not return to the profile.
		    	Common.loginOut(context);
		    	Toast.makeText(context, "已注销账号", Toast.LENGTH_SHORT).show();
				
				intent = new Intent(context,Login.class);
				AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
				startActivity(intent);
				finish();
			}
			
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mydialog.closeDialog();
			}
			
		});
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title:
			intent = new Intent(context,WebInfo.class);
			// Opens WebInfo with the content of the element at index 3 of res.
			intent.putExtra("web_data", res.optJSONObject(3).optString("content"));
			AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
			startActivity(intent);
			
			break;
		}
	}
	
	
	/**
	 * Created on the UI thread, so the views and dialogs are touched here rather than in
	 * commonThread.
	 */
	Handler mHandler=new Handler(){
 		
		public void handleMessage(Message msg){
			switch(msg.what){
			// Code 0 stands for a failed post, an unparsable reply or a non-numeric what.
			case 0:
				dialog.cancel();
				canClick=true;
				Toast.makeText(context, "接口返回数据格式出错", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				dialog.cancel();
				DrawInfo();
				break;
			case 2:
				dialog.cancel();
				break;
			}
	    }
	};
	
    /**
     * Any exception from the post, from parsing the reply as a JSON object or from parsing what is
     * caught and becomes message 0. The reply reaches the handler only through the ret field.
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
