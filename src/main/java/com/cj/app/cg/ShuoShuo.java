/*
 * Shows a paged feed of posts, either friends' posts or one user's own, under a header with that
 * user's nickname, portrait and cover, and lets the viewer like and comment. Pull-to-refresh
 * callbacks reset or advance page, build params and start a commonThread. That thread posts to
 * DataService on a background thread and sends its reply to mHandler with the request's "what"
 * code. On the UI thread the handler stores the reply in ret and calls DrawList, DrawUser or a
 * result branch. A header page (what 1) then asks for user info (what 4), and a comment goes from
 * pinlun_btn through comment_btn and addComment to case 8.
 */
package com.cj.app.cg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.adapter.ZZTestAdapter;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.MyDialog;
import com.cj.app.cg.lib.PullToRefreshView;
import com.cj.app.cg.lib.PullToRefreshView.OnFooterRefreshListener;
import com.cj.app.cg.lib.PullToRefreshView.OnHeaderRefreshListener;
import com.cj.app.cg.lib.ToastView;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.AsyncImageLoad;
import com.cj.app.cg.util.Sys_Config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShuoShuo extends  Activity implements OnHeaderRefreshListener,OnClickListener,OnFooterRefreshListener{
	TranslateAnimation mShowAnimation;
	TranslateAnimation mHideAnimation;
	
	/**
	 * The current request's arguments. Each request builds a fresh map before its thread starts,
	 * because commonThread captures this reference when it is constructed.
	 */
	HashMap<String,String> params = new HashMap<String,String>();
	HashMap<String,String> object_params;
	/**
	 * The reply DrawList, DrawUser and handler cases 3 and 8 read. A what 0 message carries no
	 * obj, so the previous reply stays here.
	 */
	JSONObject ret;
	ProgressDialog dialog;
	MyDialog mydialog;
	AsyncImageLoad img_load;
	Intent intent;
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	PullToRefreshView mPullToRefreshView;
	Context context;
	LayoutInflater inflater;
	View shuoshuo_item;
	View shuoshuo_item_img;
	View shuoshuo_comment_item;
	LinearLayout shuoshuo_lin;
	ListView listView;
	ZZTestAdapter adapter;
	JSONArray res_shuoshuo,list_data;
	TextView page_name,nickname;
	String method="";
	String action;
	
	ImageView return_btn,shuoshuo_btn,portrait,shuoshuo_cover;
	
	float screen_width;
	double item_img_width,shuoshuo_cover_height;
	
	String other_id,to_uid,comment_content,sayid;
	String user_id;
	EditText comment_et;
	ImageView comment_btn;
	LinearLayout comment_pop_box;
	/**
	 * String form of the tapped post's row index, parsed back in DrawOneShuoShuoComment.
	 */
	String shuoshuo_select_tag;
	
	/**
	 * 1-based page. Header refresh resets it to 1 and footer refresh increments it. DrawList
	 * clears the list only when it is 1.
	 */
	int page = 1;
	
	/**
	 * True while the comment box is shown. comment_btn does nothing unless it is set.
	 */
	Boolean pop_flag = false;
	/**
	 * Lets only one like request run at a time. A click clears it, and handler case 3 or case 0
	 * sets it again.
	 */
	Boolean ifCanZan = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shuoshuo);
		context = this;
		screen_width = Sys_Config.getScreenWidth(this);
		pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor = pre.edit();
		// An empty string means nobody is logged in, which onClick checks before commenting.
		user_id = pre.getString("user_id", "");
		
		intent = getIntent();
		other_id = intent.getStringExtra("other_id");
		action = intent.getStringExtra("action");
		
		page_name = (TextView)findViewById(R.id.page_name);
		// A missing action becomes "", so the equals calls here and in startShuoShuoThread have a
		// receiver.
		if(action==null){
			action = "";
		}
		if(action.equals("hydt")){
			page_name.setText("好友动态");
		}else{
			if(other_id.equals(user_id)){
				page_name.setText("WO的动态");
			}else{
				page_name.setText("TA的动态");
			}
		}
		
		Typeface typeFace =Typeface.createFromAsset(getAssets(),"fonts/head_font.OTF"); 
		page_name.setTypeface(typeFace);
		
		return_btn = (ImageView)findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);
		shuoshuo_btn = (ImageView)findViewById(R.id.shuoshuo_btn);
		
		if(user_id.equals(other_id)){
			shuoshuo_btn.setVisibility(View.VISIBLE);
		}
		//控制发表动态  隐藏掉先
		shuoshuo_btn.setVisibility(View.GONE);
		
		nickname = (TextView)findViewById(R.id.nickname);
		portrait = (ImageView)findViewById(R.id.shuoshuo_portrait);
		
		shuoshuo_cover = (ImageView)findViewById(R.id.shuoshuo_cover);
		
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		PullToRefreshView.ifFooterLoading = true;
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		
		shuoshuo_lin = (LinearLayout)findViewById(R.id.shuoshuo_lin);
		inflater = getLayoutInflater();
		// Thumbnail side in px: the screen width less 66dp of margins, split three ways. For
		// example, a 1080 px screen where dip2px gives 198 yields (1080-198)/3 = 294.
		item_img_width = (screen_width-Sys_Config.dip2px(this, 66))/3;
		
		// Cover height at a 1.72 width-to-height ratio. For example, 1080/1.72 ≈ 627.9, which
		// becomes 627 when cast to int later.
		shuoshuo_cover_height = screen_width/1.72;
		
		comment_pop_box = (LinearLayout)findViewById(R.id.comment_pop_box);
		// The animations slide the comment box from pop_height below its place up into it, and
		// back down.
		int pop_height = Sys_Config.dip2px(this, 62);
		mShowAnimation = new TranslateAnimation(0, 0, pop_height, 0);
		mHideAnimation = new TranslateAnimation(0, 0, 0, pop_height);
		mShowAnimation.setDuration(300);// 将动画持续时间设置为0.3s
        mHideAnimation.setDuration(300);
        mShowAnimation.setFillAfter(true);// 将动画效果设置为画面停留在最后一帧。
        mHideAnimation.setFillAfter(true);
        
		comment_et = (EditText)findViewById(R.id.comment_et);
		comment_btn = (ImageView)findViewById(R.id.comment_btn);
		comment_btn.setOnClickListener(this);
		
		// Asks the pull view for a header refresh, as onActivityResult also does after a post is
		// added.
		mPullToRefreshView.headerRefreshing();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	public void onPause() {
		// AnimationUtil holds a one-shot transition pair. It is applied only when both ids are
		// set, then cleared so the next pause does not reuse it.
		if((AnimationUtil.ANIM_IN==0) || (AnimationUtil.ANIM_OUT==0)){
			
		}else{
			super.overridePendingTransition(AnimationUtil.ANIM_IN, AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
	}
	
	
	public void onDestroy() {
		setContentView(R.layout.image_list);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
	     super.onBackPressed();
	     finish();
	     overridePendingTransition(R.anim.back_left_in,R.anim.back_left_out);
	}
	
	/**
	 * Takes a View so it can serve as a layout click handler. It closes the page with the same
	 * back slide as onBackPressed.
	 */
	public void return_back(View v){
		finish();
		overridePendingTransition(R.anim.back_left_in,R.anim.back_left_out);
	}
	
	/**
	 * These codes match the what values sent with each request: 0 ends both refresh indicators,
	 * re-enables liking and closes the comment dialog after a failure, 1 is a header page, 2 is a footer page, 3 is a like result, 4 is user info,
	 * 5 is a delete, and 8 is a comment result.
	 */
	Handler mHandler = new Handler() {		
		@Override
		public void handleMessage(Message msg) {
			// Each request's own reply, so a like and a list load do not read each other's.
			if(msg.obj != null) ret = (JSONObject) msg.obj;
			// Each what comes from the "what" entry of the params that started the request, or is
			// 0 when a request failed.
			switch(msg.what){
				case 0:
					mPullToRefreshView.onHeaderRefreshComplete();
					mPullToRefreshView.onFooterRefreshComplete();
					// A failed like may be tried again, and a failed comment lets go of its dialog.
					ifCanZan = true;
					if(dialog != null) dialog.cancel();
				break;
				// page is 1 here, so DrawList clears old rows first.
				case 1:
					mPullToRefreshView.onHeaderRefreshComplete();
					DrawList();
					// 头部用户信息: asked once the page is in, so the two requests never share params
					params = new HashMap<String,String>();
					params.put("what", "4");
					params.put("otherId", other_id);
					params.put("method2", "weibo/userinfo.htm");
					new Thread(new commonThread()).start();
				break;
				case 2:
					mPullToRefreshView.onFooterRefreshComplete();
					DrawList();
				break;
				case 3:
					ifCanZan = true;
					// The like text was flipped at click time, so the reply only supplies the
					// "tips" message.
					Toast.makeText(ShuoShuo.this, ret.optString("tips"), Toast.LENGTH_SHORT).show();
				break;
				case 4:
					DrawUser();
				break;
				case 5:
					Toast.makeText(ShuoShuo.this, "图文分享删除成功", Toast.LENGTH_SHORT).show();
				break;
				case 8:
					// The progress dialog was shown in onClick just before addComment started.
					dialog.cancel();
					// Only "0" counts as failure. Any other value, including a missing key read as
					// "", appends the comment locally.
					if(ret.optString("success").equals("0")){
						Toast.makeText(ShuoShuo.this, ret.optString("reason"), Toast.LENGTH_SHORT).show();
					}else{
						// comment_et is read here before it is cleared below, so this call must
						// stay first.
						DrawOneShuoShuoComment(comment_et.getText().toString());
						Toast.makeText(ShuoShuo.this, "评论发表成功", Toast.LENGTH_SHORT).show();
					}
					pop_flag = false;
					comment_et.setText("");
					comment_pop_box.setVisibility(View.GONE);
				break;
			}
		}
	};
	
	/**
	 * Turns ret's "result" array into one inflated row per post and appends the rows to
	 * shuoshuo_lin. Later pages go after earlier ones.
	 */
	public void DrawList(){
		
		if(page==1){
			shuoshuo_lin.removeAllViews();
		}
		
		res_shuoshuo = ret.optJSONArray("result");
		//单条微博循环
		for(int i=0;i<res_shuoshuo.length();i++){
			final JSONObject item = res_shuoshuo.optJSONObject(i);
			
			shuoshuo_item = inflater.inflate(R.layout.shuoshuo_item, null);
			
			// The tag is the row's place in shuoshuo_lin, on every page. DrawOneShuoShuoComment
			// parses it back and uses it as the child index in shuoshuo_lin.
			int row = shuoshuo_lin.getChildCount();
			shuoshuo_item.setTag(row);
			
			ImageView portrait = (ImageView)shuoshuo_item.findViewById(R.id.shuoshuo_protrait);
			TextView nickname = (TextView)shuoshuo_item.findViewById(R.id.title);
			TextView level_tv = (TextView)shuoshuo_item.findViewById(R.id.level);
			TextView content_tv = (TextView)shuoshuo_item.findViewById(R.id.content);
			
			//头像，昵称
			img_load = new AsyncImageLoad(this,portrait);
			img_load.loadImage(Sys_Config.web_root+item.optString("userImage"));
			nickname.setText(item.optString("nickName"));
			content_tv.setText(item.optString("content"));
			
			// 图片: three a row, each opening the post's pictures
			JSONArray pics = item.optJSONArray("pics");
			int[] pic_rows = {R.id.pic_lin1, R.id.pic_lin2, R.id.pic_lin3};
			// At most nine pictures. p/3 picks the row: pictures 0–2 go to pic_lin1, 3–5 to
			// pic_lin2 and 6–8 to pic_lin3. Inflating against pic_row gives the view LayoutParams
			// to size.
			for(int p=0;pics!=null && p<pics.length() && p<9;p++){
				LinearLayout pic_row = (LinearLayout)shuoshuo_item.findViewById(pic_rows[p/3]);
				shuoshuo_item_img = inflater.inflate(R.layout.shuoshuo_item_img, pic_row, false);
				shuoshuo_item_img.getLayoutParams().width = (int)item_img_width;
				shuoshuo_item_img.getLayoutParams().height = (int)item_img_width;
				img_load = new AsyncImageLoad(this,(ImageView)shuoshuo_item_img);
				img_load.loadImage(Sys_Config.web_root+pics.optString(p));
				shuoshuo_item_img.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// Each picture opens MyGallery with the post id, not with the picture's
						// position.
						Intent intent = new Intent(ShuoShuo.this,MyGallery.class);
						intent.putExtra("sayid", item.optString("id"));
						startActivity(intent);
					}
				});
				pic_row.addView(shuoshuo_item_img);
			}
			
			TextView pinlun_btn = (TextView)shuoshuo_item.findViewById(R.id.pinlun_btn);
			TextView zan_btn = (TextView)shuoshuo_item.findViewById(R.id.zan_btn);
			TextView del_btn = (TextView)shuoshuo_item.findViewById(R.id.del_btn);
			del_btn.setTag(row);
			pinlun_btn.setTag(row);
			user_id.equals(other_id);
			
			//赞评论部分的总容器
			LinearLayout zan_comment_lin = (LinearLayout)shuoshuo_item.findViewById(R.id.zan_comment_lin);
			LinearLayout layout = (LinearLayout)shuoshuo_item.findViewById(R.id.zan_lin);
			//评论部分
			LinearLayout comment_lin = (LinearLayout)shuoshuo_item.findViewById(R.id.comment_lin);
			View zan_sep = (View)shuoshuo_item.findViewById(R.id.zan_sep);
			
			JSONArray zan_arr = item.optJSONArray("zanlist");
			JSONArray comment_arr = item.optJSONArray("commentlist");
			// Marks the button "已赞" when the logged-in user's id is in zanlist. Otherwise it keeps
			// its layout text.
			for(int z=0;z<zan_arr.length();z++){
				if(zan_arr.optJSONObject(z).optString("userId").equals(user_id)){
					zan_btn.setText("已赞");
				}
			}
			
			// A post with comments shows them: "A 回复 B：text", or "A：text".
			if(comment_arr.length()>0){
				
				// The like-and-comment block shows only when the post has comments.
				zan_comment_lin.setVisibility(View.VISIBLE);
				comment_lin.setVisibility(View.VISIBLE);
				
				//评论部分循环
				for(int k=0;k<comment_arr.length();k++){
					JSONObject comment = comment_arr.optJSONObject(k);
					shuoshuo_comment_item = inflater.inflate(R.layout.shuoshuo_comment_item, null);
					TextView comment_men1_tv = (TextView)shuoshuo_comment_item.findViewById(R.id.comment_men1);
					TextView comment_men2_tv = (TextView)shuoshuo_comment_item.findViewById(R.id.comment_men2);
					TextView huifu_tv = (TextView)shuoshuo_comment_item.findViewById(R.id.huifu);
					TextView comment_content_tv = (TextView)shuoshuo_comment_item.findViewById(R.id.comment_content);
					comment_men1_tv.setText(comment.optString("nickName"));
					comment_men2_tv.setText(comment.optString("toNickName"));
					// optString gives "" for a missing toNickName, so such a comment also hides
					// "回复" and the second name.
					huifu_tv.setVisibility(comment.optString("toNickName").equals("") ? View.GONE : View.VISIBLE);
					comment_men2_tv.setVisibility(huifu_tv.getVisibility());
					comment_content_tv.setText("："+comment.optString("content"));
					
					comment_lin.addView(shuoshuo_comment_item);
				}
				
			}else{
				zan_comment_lin.setVisibility(View.GONE);
			}
			
			
			pinlun_btn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// The tag is the row's Integer index and is kept as a string until
					// DrawOneShuoShuoComment parses it.
					shuoshuo_select_tag = String.valueOf(v.getTag());
					to_uid = "";
					sayid = item.optString("id");
					
					// One shared box serves every post. A tap on another post's button while it is
					// open hides it, yet sayid and the tag still move to that post.
					if(!pop_flag){
						comment_pop_box.setVisibility(View.VISIBLE);
						pop_flag = true;
					}else{
						pop_flag = false;
						comment_pop_box.setVisibility(View.GONE);
					}
				}
				
			});
			
			zan_btn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(ifCanZan){
						ifCanZan = false;
						// The text flips before the request is sent. Cases 3 and 0 only reopen the
						// gate and leave this text as set.
						if(((TextView)v).getText().equals("赞")){
							((TextView)v).setText("已赞");
						}else{
							((TextView)v).setText("赞");
						}
						
						// A fresh map, so the commonThread built below captures this like's
						// values.
						params = new HashMap<String,String>();
						params.put("method2", "weibo/appraise.htm");
						params.put("what", "3");
						params.put("weiboId", item.optString("id"));
						params.put("userId", user_id);
						
						new Thread(new commonThread()).start();
					}
				}
			});
			
			shuoshuo_lin.addView(shuoshuo_item);
		}
	}
	
	/**
	 * Fills the header from the user-info reply. The cover is loaded and sized only when its value
	 * is neither empty nor "null", which optString returns for a JSON null.
	 */
	public void DrawUser(){
		nickname.setText(ret.optString("nickname"));
		String s_portrait = ret.optString("thumb");
		if(!s_portrait.equals("")){
			img_load = new AsyncImageLoad(portrait);
			img_load.loadImage(Sys_Config.web_root+s_portrait);
		}
		
		String s_shuoshuo_cover = ret.optString("shuoshuo_cover");
		if(!s_shuoshuo_cover.equals("") && !s_shuoshuo_cover.equals("null")){
			img_load = new AsyncImageLoad(shuoshuo_cover);
			img_load.loadImage(Sys_Config.web_root+s_shuoshuo_cover);
			shuoshuo_cover.getLayoutParams().width = (int)screen_width;
			shuoshuo_cover.getLayoutParams().height = (int)shuoshuo_cover_height;
		}
	}


	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Runs on the UI thread after one second, so page changes happen on the same thread as the
		// handler.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				page = 1;
				startShuoShuoThread("1");
			}
		}, 1000);

	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				page++;
				startShuoShuoThread("2");
			}
		}, 1000);
		
	}
	
	/**
	 * what "1" or "2" routes the reply to handler case 1 or 2. method is "friend" for the friend
	 * feed and "own" for the viewer's page, and is left out otherwise.
	 */
	public void startShuoShuoThread(String what){
		params = new HashMap<String,String>();
		params.put("what", what);
		params.put("pageNo", String.valueOf(page));
		params.put("pageSize", String.valueOf(Sys_Config.pageSize));
		params.put("userId", user_id);
		if(action.equals("hydt")){
			params.put("method", "friend");
		}else{
			if(user_id.equals(other_id)){
				params.put("method", "own");
			}
		}
		params.put("method2","weibo/list.htm");
		new Thread(new commonThread()).start();
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The two switches are independent. Result code 1 from the cover picker reloads the cover
		// saved in prefs under "shuoshuo_cover", and request code 2, from AddShuoShuo, reloads the
		// list.
		switch(resultCode){
			case 1:
				ToastView toast = new ToastView(ShuoShuo.this, "我的动态封面更新成功");
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
				AsyncImageLoad asyncImageLoad = new AsyncImageLoad(shuoshuo_cover);
				asyncImageLoad.loadImage(Sys_Config.web_root+pre.getString("shuoshuo_cover", ""));
				shuoshuo_cover.getLayoutParams().width = (int)screen_width;
				shuoshuo_cover.getLayoutParams().height = (int)shuoshuo_cover_height;
			break;
		}
		switch(requestCode){
			case 2:
				mPullToRefreshView.headerRefreshing();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onClick(View v){
		switch(v.getId()){
			case R.id.comment_btn:
				if(pop_flag){
					if(user_id.equals("")){
						Toast.makeText(ShuoShuo.this, "您还未登录呢", Toast.LENGTH_SHORT).show();
					}else{
						comment_content = comment_et.getText().toString();
						// length() counts UTF-16 units, so three Chinese characters pass.
						if(comment_content.length()<3){
							Toast.makeText(ShuoShuo.this, "评论内容最少3个字", Toast.LENGTH_SHORT).show();
						}else{
							//隐藏软键盘
							InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);  
							inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
							// The dialog cannot be cancelled by the user. Handler case 8 or case 0
							// closes it.
							dialog = ProgressDialog.show(ShuoShuo.this, "", "请稍后....", true, false);
							new Thread(new addComment()).start();
						}
					}
				}
			break;
		}
	}
	
	/**
	 * Only the owner may change the cover. select_pic_operate is saved before the picker starts,
	 * and its result returns through onActivityResult with request code 1.
	 */
	public void changeCover(View v){
		if(user_id.equals(other_id)){
			Intent intent = new Intent(ShuoShuo.this,SelectPicActivity.class);
			editor.putString("select_pic_operate", "change_shuoshuo_cover");
			editor.commit();
			startActivityForResult(intent, 1);
		}else{
			Toast.makeText(ShuoShuo.this, "您正在查看他人的动态哦", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Request code 2 makes onActivityResult reload the list on return.
	 */
	public void addShuoShuo(View v){
		Intent intent = new Intent(ShuoShuo.this,AddShuoShuo.class);
		startActivityForResult(intent, 2);
		overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
	}
	
	/**
	 * Posts params to the path in "method2", parses a JSONObject and sends it with what parsed
	 * from "what". Any exception, whether network, parse or a missing what, sends what 0 with no
	 * obj.
	 */
	class commonThread implements Runnable { 
		// The map that was current when this request was made; later requests build their own.
		HashMap<String,String> params = ShuoShuo.this.params;
		public void run() {
			try { 
				JSONObject ret = new JSONObject(DataService.AjaxPost(params,params.get("method2")));
				Message message = new Message();
				message.obj = ret;
				message.what = Integer.parseInt(params.get("what")); 
				mHandler.sendMessage(message);
			} catch (Exception e) {
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
				e.printStackTrace(); 
			}; 
		}; 
	};
	
	/**
	 * Parses the reply as an array into res_shuoshuo and sends no obj, so the handler's ret is
	 * unchanged.
	 */
	class commonThreadArray implements Runnable { 
		public void run() {
			try { 
				res_shuoshuo = new JSONArray(DataService.AjaxPost(ShuoShuo.this.params,params.get("method2")));
				Message message = new Message();
				message.what = Integer.parseInt(params.get("what")); 
				mHandler.sendMessage(message);
			} catch (Exception e) {
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
				e.printStackTrace(); 
			}; 
		}; 
	};
	
	/**
	 * Sends the comment for sayid with comment_content. Both were set on the UI thread before the
	 * thread started. The reply goes to case 8, and a failure goes to case 0, which closes the
	 * dialog but leaves the box open.
	 */
	class addComment implements Runnable { 
		public void run() {
			try { 
				
				HashMap<String,String> params = new HashMap<String,String>();
				params.put("userId", user_id);
				params.put("weiboId", sayid);
				params.put("content", comment_content);
				
				JSONObject ret = new JSONObject(DataService.AjaxPost(params,"/weibo/comment.htm"));
				
				Message message = new Message();
				message.what = 8; 
				message.obj = ret;
				mHandler.sendMessage(message);
			} catch (Exception e) {
				mHandler.sendEmptyMessage(0);
				e.printStackTrace(); 
			}; 
		}; 
	};
	
	/**
	 * Appends the just-sent comment under the selected post, named by the stored username. The
	 * parsed tag works as a child index because rows are only appended, and the list is cleared
	 * only on page 1.
	 */
	public void DrawOneShuoShuoComment(String comment_content){
		shuoshuo_comment_item = inflater.inflate(R.layout.shuoshuo_comment_item, null);
		TextView comment_men1_tv = (TextView)shuoshuo_comment_item.findViewById(R.id.comment_men1);
		TextView comment_content_tv = (TextView)shuoshuo_comment_item.findViewById(R.id.comment_content);
		
		comment_men1_tv.setText(pre.getString("username", ""));
		comment_content_tv.setText("："+comment_content);
		
		LinearLayout comment_lin = (LinearLayout)shuoshuo_lin.getChildAt(Integer.parseInt(shuoshuo_select_tag)).findViewById(R.id.comment_lin);
		View zan_comment_lin__= shuoshuo_lin.getChildAt(Integer.parseInt(shuoshuo_select_tag)).findViewById(R.id.zan_comment_lin);
		zan_comment_lin__.setVisibility(View.VISIBLE);
		
		comment_lin.setVisibility(View.VISIBLE);
		comment_lin.addView(shuoshuo_comment_item);
	}
}
