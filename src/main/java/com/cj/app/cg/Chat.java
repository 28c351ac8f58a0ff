/*
 * Shows a chat thread between the member and one friend, with an optional goods card passed in
 * through the intent. onCreate and pull-down load the whole history with msgDetailThread. While
 * the screen is resumed, a timer polls every five seconds with moreMsg for messages after max_id,
 * but only after a first load has set ifTimer. Worker threads put each reply into the static
 * letter_list and post a code to mHandler, which appends it to the adapter on the main thread.
 * Outgoing messages are shown at once by sendLetterLocal and then posted by addMsgThread.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.adapter.ChatListAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.PullToRefreshView;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.service.GeTuiReceiver;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.AsyncImageLoad;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat extends Activity implements PullToRefreshView.OnHeaderRefreshListener, View.OnClickListener {

	Context context;
	TextView page_name;
	public SharedPreferences pre;
	public SharedPreferences.Editor editor;//将sharedPreferences变成可编辑
	
	String nickname,friendId,post_content;
	PullToRefreshView mPullToRefreshView;
	ListView listView;
	ChatListAdapter letter_adapter;//适配器
	/**
	 * Holds only the latest batch from either loader, not the whole thread. DrawList appends it to
	 * the adapter, so each batch must be drawn before the next reply overwrites it.
	 */
	public static JSONArray letter_list=null;
	public static JSONArray more_list=null;
	EditText letter_content_et;
	ProgressDialog dialog;//提醒序列框	
	
	HashMap<String, String> params;//参数
	JSONObject ret;
	
	String user_id;
	int page=1;
	View loadingView;
	ProgressBar load_ico;
	TextView load_text;
	LinearLayout footer_load_layout;
	AsyncImageLoad asyncImageLoad;
	
	Intent intent;
	
	ImageView image,return_btn,post_btn;
	TextView title,price;
	
	JSONObject goods_json;
	LinearLayout goods_info_lin;
	
	String goods_siteurl;
	String goods_id;
	
	int max_id=0;
	
	/**
	 * True only between onResume and onPause; being public and static, other classes can read it.
	 */
	public static Boolean ifInChat=false;//检测是否在聊天轨迹中
	
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		context=this;
		// Opening the chat clears the unread counters and the current sender kept in
		// GeTuiReceiver's static fields.
		GeTuiReceiver.no_read_man_count=0;
		GeTuiReceiver.msg_count=0;
		GeTuiReceiver.cur_from_uid="";
		pre= getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor=pre.edit();
		user_id=pre.getString("user_id", "");
		Intent intent=getIntent();
		goods_siteurl=intent.getStringExtra("goods_siteurl");
		friendId=intent.getStringExtra("friendId");//好友编号
		nickname=intent.getStringExtra("nickname");//好友昵称

		image=(ImageView) findViewById(R.id.image);
		title=(TextView) findViewById(R.id.title);
		price=(TextView) findViewById(R.id.price);
		// If the goods JSON fails to parse, goods_json stays null and the goods card is hidden
		// below.
		if(intent.getStringExtra("goods_json")!=null)
			try {
				goods_json=new JSONObject(intent.getStringExtra("goods_json"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		goods_info_lin=(LinearLayout) findViewById(R.id.goods_info_lin);
		if(goods_json==null){
			goods_info_lin.setVisibility(View.GONE);
		}else{
			asyncImageLoad = new AsyncImageLoad(image);
			asyncImageLoad.loadImage(goods_json.optString("goods_image"));
			title.setText(goods_json.optString("goods_name"));
			price.setText("¥"+goods_json.optString("goods_price"));
		}

		return_btn=(ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);
		//顶部标题
		page_name= (TextView) findViewById(R.id.page_name);
		page_name.setText(nickname);
		letter_content_et=(EditText) findViewById(R.id.letter_content_et);
		//下拉刷新和上拉加载更多布局
		mPullToRefreshView = (PullToRefreshView)findViewById(R.id.main_pull_refresh_view);
		PullToRefreshView.ifFooterLoading=false;
		//listview
		listView = (ListView)findViewById(R.id.letterListView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//跳转到商品的页面
				JSONObject json = letter_adapter.getItem(position);
				String temp=json.optString("message_body");
				// A message whose body contains "goods_id=" opens that goods page. For
				// "...?goods_id=42" temps[1] is "42". Bodies without the marker give one piece and
				// are ignored.
				String[] temps=temp.split("goods_id=");
				
				if(temps!=null && temps.length>1){
					Intent intent = new Intent(context,GoodInfo.class);
					intent.putExtra("goods_id",temps[1]);
					AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
					startActivity(intent);
				}
			}
		});
		letter_adapter=new ChatListAdapter(this,user_id);
		listView.setAdapter(letter_adapter);//为listview设置适配器
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		// Closed by mHandler case 0 or 1 once the first history load ends.
		dialog = ProgressDialog.show(this, "", "请稍后....", true,false);
		new Thread(new msgDetailThread()).start();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ifInChat=true;
		// onPause cancels the timer, so each return to the chat polls again with a new one.
		timer=new Timer(true);
		// The daemon timer first fires after 1 s, then every 5 s. It delegates to the shared field
		// task, which does nothing until ifTimer is true.
		timer.schedule(new TimerTask() {
			public void run() {
				task.run();
			}
		}, 1000, 5000);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Another screen opened from here sets the animation pair through AnimationUtil.setLayout.
		// It is applied once here and cleared so it is not reused.
		if(AnimationUtil.ANIM_IN!=0 && AnimationUtil.ANIM_OUT!=0){
			super.overridePendingTransition(AnimationUtil.ANIM_IN, AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		ifInChat=false;
		timer.cancel();
	}
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0://连接失败或失败
				// Polling is enabled even after a failed load, so the timer can still fetch new
				// messages.
				ifTimer=true;
				dialog.cancel();
				mPullToRefreshView.onFooterRefreshComplete();//关闭摇动刷新
			break;
			case 1://获取聊天轨迹
				mPullToRefreshView.onHeaderRefreshComplete();
				dialog.cancel();
				// A full reload replaces the list, while case 3 appends a polled batch without
				// clearing.
				letter_adapter.Clear();
				DrawList();
				break;
			case 2://发送私信完成
				dialog.cancel();
				break;
			case 3://获取聊天轨迹
				DrawList();
				break;
			case 4://发送私信失败
				Toast.makeText(Chat.this, "消息发送失败，请重试", Toast.LENGTH_SHORT).show();
				break;
		}
		}
	};
        
	/**
	 * 刷新列表
	 */
	public void DrawList(){
		// Each entry in the current batch is appended. An entry that cannot be read is skipped;
		// the rest are still drawn.
		for(int i=0;i<letter_list.length();i++){
			JSONObject json;
			try {
				json = letter_list.getJSONObject(i);
				letter_adapter.addObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Setting the flag here makes polling wait for the first drawn batch. max_id then becomes
		// the last entry's message_id; if the last id is "1057", the next poll asks for messages
		// after 1057. An empty batch leaves max_id unchanged.
		ifTimer=true;
		if(letter_list.length()>0){
			listView.setSelection(letter_adapter.getCount()-1);//设置滚动位置
			String s=letter_list.optJSONObject(letter_list.length()-1).optString("message_id");
			max_id=Integer.parseInt(s);
		}
	}
	
	/**
	 * 下拉刷新
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// After a 1 s delay the whole history is fetched again; its reply goes through case 1,
		// which clears the adapter first.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				page=1;
				new Thread(new msgDetailThread()).start();
			}
		}, 1000);
	}

	@Override
	public void onClick(View v) {
		
	}
	
	/**
	 * //头部点击返回
	 * @param v
	 */
	public void return_back(View v){
		this.finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	
	public void onBackPressed() {
		super.onBackPressed();
        super.overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	
	/**
	 * 发送私信
	 * @param v
	 */
	public void sendLetter(View v){
		post_content=letter_content_et.getText().toString();
		// Only an empty box is rejected; whitespace is sent as typed.
		if(post_content.length()<1){
			Toast.makeText(this, "聊天内容不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		
		goods_id=""; // a typed message carries no goods
		sendLetterLocal();
		
		// The worker reads the post_content and goods_id fields when it runs, not when it is
		// created.
		new Thread(new addMsgThread()).start();
	}
	
	/**
	 * Echoes the outgoing message into the list with today's date, an HH:mm time, the member's id
	 * and portrait. It carries no message_id, so max_id is not changed by it.
	 */
	public void sendLetterLocal(){
			try {
				JSONObject json=new JSONObject();
				Date currentTime = new Date();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd"); 
				SimpleDateFormat time_formatter = new SimpleDateFormat("HH:mm"); 
				json.put("time", formatter.format(currentTime));
				json.put("sendtime", time_formatter.format(currentTime));
				json.put("from_member_id", user_id);
				json.put("message_body", post_content);
				json.put("portrait", pre.getString("portrait", ""));
				letter_adapter.addObject(json);
				letter_content_et.setText("");
				letter_content_et.setHint("请输入聊天内容");
				listView.setSelection(letter_adapter.getCount()-1);//设置滚动位置
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * 附带商品
	 * @param v
	 */
	public void sendGoodLink(View v){
		// Without goods, goods_id keeps its previous value: "" after a typed message, or null if
		// nothing has been sent yet.
		if(goods_json!=null){//如果有商品 则把商品附着上去
			goods_id=goods_json.optString("goods_id");
		}
		// The goods page address is sent as the message body. Tapping it in the list opens the
		// goods page only if the address contains "goods_id=".
		post_content=goods_siteurl;
		sendLetterLocal();
		new Thread(new addMsgThread()).start();
	}
	
	
	/**
	 * Success posts what=2 and failure posts 4, which shows a toast. The local echo stays in the
	 * list either way.
	 */
	class addMsgThread implements Runnable{
		public void run(){
			try{
				params=new HashMap<String, String>();
				params.put("to_member_id", friendId);
				params.put("msg_content", post_content);
				params.put("goods_id", goods_id);
				params.put("from_member_id", user_id);
				String str=DataService.AjaxPost(params,"act=member_chat&op=chat_add");
				ret=new JSONObject(str);
				Message msg = new Message();
				msg.what = 2;
				mHandler.sendMessage(msg);
			
			}catch(Exception e){
				mHandler.sendEmptyMessage(4);
				e.printStackTrace();
			}
		}
	}

	/**
	 * One TimerTask instance is shared by every timer created in onResume. Each tick starts a new
	 * thread, so polls can overlap if replies are slow.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			if(!ifTimer)return;
			new Thread(new moreMsg()).start();
		}
	};
	
	Timer timer;
	Boolean ifTimer=false;
	
	class msgDetailThread implements Runnable{
		public void run(){
			try{
				params=new HashMap<String, String>();
				// The member is sent as to_member_id and the friend as from_member_id; moreMsg
				// uses the same pair.
				params.put("to_member_id", user_id);
				params.put("from_member_id", friendId);
				String str=DataService.AjaxPost(params,"act=member_chat&op=chat_list");
				letter_list=new JSONObject(str).optJSONObject("datas").optJSONArray("chat_list");
				Message msg = new Message();
				msg.what = 1;
				mHandler.sendMessage(msg);
			
			}catch(Exception e){
				Message msg = new Message();
				msg.what = 0;
				mHandler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A failed poll posts nothing; the next tick simply tries again.
	 */
	class moreMsg implements Runnable{
		public void run(){
			try{
				params=new HashMap<String, String>();
				params.put("to_member_id", user_id);
				params.put("from_member_id", friendId);
				params.put("max_id", String.valueOf(max_id));
				String str=DataService.AjaxPost(params,"act=member_chat&op=chat_more");
				// The new batch overwrites letter_list, and case 3 appends it to the messages
				// already shown.
				letter_list=new JSONObject(str).optJSONObject("datas").optJSONArray("chat_list");
				Message msg = new Message();
				msg.what = 3;
				mHandler.sendMessage(msg);
			
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
