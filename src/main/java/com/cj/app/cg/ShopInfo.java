/*
 * Shows one shop's header details and a two-column grid of its goods, with three sort tabs,
 * pull-to-refresh and paging. onCreate starts a shop_detail request on commonThread, and its reply
 * reaches mHandler as what=1. That case draws the header and then starts the first goods request
 * through startListThread, whose replies come back as what=2 and are laid out by DrawList. Both
 * worker threads write the shared ret field and mHandler reads it on the UI thread, so each reply
 * must be used before the next request overwrites it. Failures post what=0, and the favorite
 * toggle uses what=3.
 */
package com.cj.app.cg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.PullToRefreshView;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.AsyncImageLoad;
import com.cj.app.cg.util.Common;
import com.cj.app.cg.util.Sys_Config;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens for its own header pulls, footer pulls and clicks on the tabs and header button.
 */
public class ShopInfo extends Activity implements PullToRefreshView.OnHeaderRefreshListener,View.OnClickListener,PullToRefreshView.OnFooterRefreshListener {
	Context context;
	
	Intent intent;

	SharedPreferences pre;
	SharedPreferences.Editor editor;
	
	String action,other_id,user_id,shop_id;
	ProgressDialog dialog;
	PullToRefreshView mPullToRefreshView;
	LayoutInflater inflater;
	HashMap<String, String> params,goods_params;
	/**
	 * Chooses whether commonThread parses the reply into ret ("object") or into res (anything
	 * else).
	 */
	String ret_type = "object";
	JSONArray res,cate_data;
	/**
	 * ret holds the last parsed reply; DrawDetail replaces it with its own "datas" child.
	 */
	JSONObject ret,store_data;
	
	View view;
	/**
	 * One-based page sent as curpage; a tab change, a header refresh or a flagged resume resets it
	 * to 1.
	 */
	int page = 1;
	
	/**
	 * Derived in onCreate, e.g. on a 1080px screen where 26dip is 78px and 12dip is 36px, each
	 * column is (1080-78)/2 = 501px and each square image is 501-36 = 465px.
	 */
	double list_width,list_img_width,list_img_height;

	LinearLayout content_box,content_left_box,content_left,content_right;
	TextView page_name,collect_tv;
	/**
	 * Static and public so other screens can set the category filter; every goods request sends
	 * it, and a header refresh clears it.
	 */
	public static String stc_id = "";
	ImageView return_btn,head_right_btn;
	/**
	 * When another screen sets this, the next onResume reloads page 1 of the goods once and clears
	 * it.
	 */
	public static Boolean doResume = false;
	
	LinearLayout mTabImg,tab1,tab2,tab3,tab4;
	ScrollView scroll_view;
	float screen_width;
	String catid = "";
	private int zero = 0;

	/**
	 * one, two and three are the indicator's x offsets for tab positions; oldIndex becomes 1 when
	 * the already active tab is clicked again, which skips the slide.
	 */
	int one,two,three,oldIndex = 0,slide_width;
	/**
	 * Index of the active tab, 0 to 2.
	 */
	private int currIndex = 0;
	Animation animation = null;
	/**
	 * Sort key sent as "key"; the tabs set "0", "1" or "2", while a header refresh sets "".
	 */
	String key = "0";
	
	AsyncImageLoad asyncImageLoad;
	 
	/**
	 * Built during construction, so messages are handled on the main thread, where views may be
	 * touched.
	 */
	Handler mHandler = new Handler(){          
        @Override  
        public void handleMessage(Message msg) {    
            switch( msg.what ){
            case 0:
            	// On failure the first-page grid is cleared so items from the previous tab or sort
            	// do not stay on screen.
            	if(dialog != null) dialog.cancel();
            	mPullToRefreshView.onHeaderRefreshComplete();        
                mPullToRefreshView.onFooterRefreshComplete();
            	if(page == 1){
            		content_left.removeAllViews();
            		content_right.removeAllViews();
            	}
            	break;
            case 1:
            	// DrawDetail must run before the goods request starts, because getGoodsThread
            	// overwrites ret.
            	DrawDetail();
            	startListThread("2");
            	break;
            case 2:
            	dialog.cancel();
            	mPullToRefreshView.onHeaderRefreshComplete();        
                mPullToRefreshView.onFooterRefreshComplete();
            	DrawList();
            	break;
            case 3:
                dialog.cancel();
            	// ret here is the whole favorites reply; has_collect "1" means the shop is now
            	// collected.
            	if(ret.optJSONObject("datas").optString("has_collect").equals("1")){
            		Toast.makeText(context, "收藏成功", Toast.LENGTH_SHORT).show();
            		collect_tv.setText("取消收藏");
            	}else{
            		Toast.makeText(context, "已经取消收藏", Toast.LENGTH_SHORT).show();
            		collect_tv.setText("收藏");
            	}
            	break;
            }
        }          
    };  
	/**
	 * NewApi is suppressed for the setBackground call below.
	 */
	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_info);
		context = this;
		intent = this.getIntent();
		action = intent.getStringExtra("action");
		if(action == null){
			action = "";
		}
		shop_id = intent.getStringExtra("shop_id");
		stc_id = ""; // a category picked in another shop does not apply here
		pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
		editor = pre.edit();
		// An empty user_id is sent as member_id when no one is logged in.
		user_id = pre.getString("user_id","");
		page_name = (TextView) findViewById(R.id.page_name);
		page_name.setText("店铺详情");
		collect_tv = (TextView) findViewById(R.id.collect_tv);
		return_btn = (ImageView) findViewById(R.id.return_btn);
		return_btn.setVisibility(View.VISIBLE);
		
		head_right_btn = (ImageView) findViewById(R.id.head_right_btn);
		head_right_btn.setVisibility(View.VISIBLE);
		head_right_btn.setBackground(getResources().getDrawable(R.drawable.head_shop_btn_style));
		head_right_btn.setOnClickListener(this);
		
		inflater = this.getLayoutInflater();
		screen_width = Sys_Config.getScreenWidth(this);
		
		tab1 = (LinearLayout) findViewById(R.id.tab1);
		tab2 = (LinearLayout) findViewById(R.id.tab2);
		tab3 = (LinearLayout) findViewById(R.id.tab3);
		
		tab1.setOnClickListener(this);
		tab2.setOnClickListener(this);
		tab3.setOnClickListener(this);
		
		mTabImg = (LinearLayout )findViewById(R.id.img_tab_now); 
		// The indicator takes a third of the screen minus 20dip, e.g. (1080-60)/3 = 340px, so
		// one=340 and two=680.
		slide_width =  (int)((screen_width-Sys_Config.dip2px(context, 20))/3);
		mTabImg.getLayoutParams().width = slide_width;
		one = slide_width; 
		two = one * 2; 
		three = one * 3; 
		
		scroll_view = (ScrollView) findViewById(R.id.scroll_view);
		content_box = (LinearLayout) findViewById(R.id.content_box);
		content_left_box = (LinearLayout) findViewById(R.id.content_left_box);
		content_left = (LinearLayout) findViewById(R.id.content_left);
		content_right = (LinearLayout) findViewById(R.id.content_right);
		
		//手机宽度 - 左右margin与padding 再除以2
		list_width = (screen_width - Sys_Config.dip2px(this,26))/2;
		//图片上下左右的margin+padding = 12dip
		list_img_width = list_width - Sys_Config.dip2px(this,12);
		//宽度与高度的比列为 1:1
		list_img_height = (list_img_width / 1);
		
		content_left_box.getLayoutParams().width =  (int)list_width;
		content_right.getLayoutParams().width =  (int)list_width;
		
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		PullToRefreshView.ifFooterLoading = true;
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        
        // Not cancelable by the user; mHandler closes it when a reply or failure arrives.
        dialog = ProgressDialog.show(this, "", "请稍候....", true, false);
        params = new HashMap<String, String>();
		params.put("what", "1");
		params.put("method", "act=shop&op=shop_detail");
		params.put("store_id", shop_id);
		params.put("member_id", user_id);
		// The detail request is the first step of the chain; the goods list waits for its reply.
		new Thread(new commonThread()).start();
	}
	
	@Override
	public void onResume(){
		if(doResume == true){
			doResume = false;
			dialog = ProgressDialog.show(this, "", "请稍候....", true, false);
			page = 1;
			startListThread("2");
		}
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// Applies a transition stored through AnimationUtil.setLayout before an outgoing
		// startActivity, then clears it so it is used once.
		if(AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0){
			super.overridePendingTransition(AnimationUtil.ANIM_IN, AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	
	/**
	 * Has the View-parameter signature that android:onClick handlers need.
	 */
	public void return_back(View v){
		this.finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
	
	/**
	 * Only sets the "cancel collect" label when has_collect is "1"; otherwise the layout's text
	 * stays. The address joins area_info and store_address with no separator.
	 */
	public void DrawDetail(){
		ret = ret.optJSONObject("datas");
		if(ret.optString("has_collect").equals("1")){
			collect_tv.setText("取消收藏");
		}
		store_data = ret.optJSONObject("store_info");
		cate_data = ret.optJSONArray("cate_list");
		ImageView shopimage = (ImageView) findViewById(R.id.shopimage);
		asyncImageLoad = new AsyncImageLoad(shopimage);
		String img = store_data.optString("store_label");
		if(!img.equals("")){
			asyncImageLoad.loadImage(img);
		}
		TextView shopname = (TextView) findViewById(R.id.shopname);
		TextView shop_address = (TextView) findViewById(R.id.shop_address);
		shopname.setText(store_data.optString("store_name"));
		shop_address.setText(store_data.optString("area_info")+store_data.optString("store_address"));
	}
	
	/**
	 * Items alternate by index, e.g. five items put 0, 2 and 4 in the left column and 1 and 3 in
	 * the right; the index restarts on each page, so every page begins on the left.
	 */
	public void DrawList(){
		if(page == 1){
			content_left.removeAllViews();
			content_right.removeAllViews();
		}
		res = ret.optJSONObject("datas").optJSONArray("goods_list");
		// A reply without goods_list adds nothing instead of failing.
		if(res == null){
			res = new JSONArray();
		}
		for(int i = 0,len = res.length();i<len;i++){
			final JSONObject item = res.optJSONObject(i);
			view = inflater.inflate(R.layout.good_list_adapter_grid, null);
			// The item is kept as the tag so the shared click handler can read back its goods_id.
			view.setTag(item);
			
			ImageView image = (ImageView) view.findViewById(R.id.image);
			TextView title = (TextView) view.findViewById(R.id.title);
			
			//设置宽度，高度，重新定位内容
			RelativeLayout image_rel = (RelativeLayout) view.findViewById(R.id.image_rel);
			image_rel.getLayoutParams().width = (int) list_img_width;
			image.getLayoutParams().width = (int) list_img_width;
			image.getLayoutParams().height = (int) list_img_height;
	        
			// A separate loader per image lets each cell load its picture independently.
			AsyncImageLoad img_load = new AsyncImageLoad(this,image);
			img_load.loadImage(item.optString("goods_image_url"));
			
			title.setText(item.optString("goods_name"));
			TextView price = (TextView) view.findViewById(R.id.price);
			price.setText("价格:¥"+item.optString("goods_price"));	
			
			if(i % 2 == 0){
				content_left.addView(view);
			}else{
				content_right.addView(view);
			}
			view.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					JSONObject item = (JSONObject) v.getTag();
					intent = new Intent(context,GoodInfo.class);
					intent.putExtra("goods_id", item.optString("goods_id"));
					AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Builds a fresh parameter map each call; "page" carries the page size and "curpage" the page
	 * number, and what chooses the handler case.
	 */
	public void startListThread(String what){
		goods_params = new HashMap<String, String>();
		goods_params.put("what", what);
		goods_params.put("method", "act=shop&op=shopgoods_list");
		goods_params.put("store_id", shop_id);
		goods_params.put("key", key);
		goods_params.put("curpage",String.valueOf(page));
	    goods_params.put("page",String.valueOf(Sys_Config.pageSize));
	    goods_params.put("stc_id", stc_id);
	    new Thread(new getGoodsThread()).start();
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				page = 1;
				key = "";
				stc_id = "";
				tabSelected(1);
				startListThread("2");
			}
		}, 1000);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				page++;
				startListThread("2");
			}
		}, 1000);
	}
	
	/**
	 * Uses the first presales contact's num as a QQ number and opens a chat through the mqqwpa
	 * scheme, but only when the QQ app is installed.
	 */
	public void KefuConsult(View v){
		if(Common.CheckIfLogin(context)){
			Log.v("a", "aaaaaaaaashop_data"+store_data);
			// Without a loaded shop or with an empty contact list there is no one to ask.
			JSONArray kefu_json = store_data == null ? null : store_data.optJSONArray("store_presales");
			if(kefu_json != null && kefu_json.length() > 0){
				if(Common.isAppInstall(context, "com.tencent.mobileqq")){
					String qq = kefu_json.optJSONObject(0).optString("num");
					if(qq.equals("")){
			        	Toast.makeText(context, "该店铺未添加客服", Toast.LENGTH_SHORT).show();
			        }else{
			        	String url = "mqqwpa://im/chat?chat_type=wpa&uin="+qq+"&version=1";
			        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			        }
				}else{
					Toast.makeText(context, "请先安装手机qq", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(context, "该店铺未添加客服", Toast.LENGTH_SHORT).show();
			}
		}
	}
 
	/**
	 * An action extra of "mine" marks the shop as the user's own, so no request is sent; otherwise
	 * the stored login key and shop id go to favoritesstore_add with what=3.
	 */
	public void shopCollect(View v){
		if(Common.CheckIfLogin(context)){
			if(action.equals("mine")){
				Toast.makeText(context, "这是你自己的店铺哦", Toast.LENGTH_LONG).show();
			}else{
				params = new HashMap<String, String>();
				params.put("what", "3");
				params.put("method", "act=member_favorites&op=favoritesstore_add");
				params.put("key", pre.getString("key", ""));
				params.put("fid", shop_id);
				new Thread(new commonThread()).start();
			}
		}
	}
	/**
	 * Reads the shared params field, so it must not start again before the previous run has built
	 * its reply; any network, JSON or number error is reported as what=0.
	 */
	class commonThread implements Runnable{  
        @Override  
        public void run() {  
        	try {
        		if(ret_type.equals("object")){
        			ret = new JSONObject(DataService.AjaxPost(params, params.get("method")));
        		}else{
        			res = new JSONArray(DataService.AjaxPost(params, params.get("method")));
        		}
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
	
	/**
	 * Always parses into ret and reports the what stored in goods_params.
	 */
	class getGoodsThread implements Runnable{  
        @Override  
        public void run() {  
        	try {
    			ret = new JSONObject(DataService.AjaxPost(goods_params, goods_params.get("method")));
        		Message message = new Message();  
				message.what = Integer.parseInt(goods_params.get("what"));
				mHandler.sendMessage(message);
			} catch (Exception e) {
				Message message = new Message();  
				message.what = 0;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
        }
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tab1:
			tabSelected(1);
			if (currIndex == 1) {
			   animation = new TranslateAnimation(one, 0, 0, 0);
			}else if(currIndex == 2){
			   animation = new TranslateAnimation(two, 0, 0, 0);
			}else if(currIndex == 3){
			   animation = new TranslateAnimation(three, 0, 0, 0);
			}
			oldIndex = currIndex == 0?1:0;
			currIndex = 0;
			if (oldIndex==0) {
				animation.setFillAfter(true);
				animation.setDuration(150);
				mTabImg.startAnimation(animation);
			}
			key = "0";
			page = 1;
			dialog = ProgressDialog.show(this, "", "请稍候....", true, false);
			startListThread("2");
			break;
		case R.id.tab2:
			tabSelected(2);
			if (currIndex == 0) {
			   animation = new TranslateAnimation(zero, one, 0, 0);
			}else if(currIndex == 2){
			   animation = new TranslateAnimation(two, one, 0, 0);
			}else if(currIndex == 3){
			   animation = new TranslateAnimation(three, one, 0, 0);
			}
			oldIndex = currIndex == 1?1:0;
			currIndex = 1;
			if (oldIndex == 0) {
				animation.setFillAfter(true);
				animation.setDuration(150);
				mTabImg.startAnimation(animation);
			}
			key = "1";
			page = 1;
			dialog = ProgressDialog.show(this, "", "请稍候....", true, false);
			startListThread("2");
			break;
		case R.id.tab3:
			tabSelected(3);
			if (currIndex == 0) {
			   animation = new TranslateAnimation(zero, two, 0, 0);
			}else if(currIndex == 1){
			   animation = new TranslateAnimation(one, two, 0, 0);
			}else if(currIndex == 3){
			   animation = new TranslateAnimation(three, two, 0, 0);
			}
			oldIndex = currIndex == 2?1:0;
			currIndex = 2;
			if (oldIndex==0) {
				animation.setFillAfter(true);
				animation.setDuration(150);
				mTabImg.startAnimation(animation);
			}
			key = "2";
			page = 1;
			dialog = ProgressDialog.show(this, "", "请稍候....", true, false);
			startListThread("2");
			break;
		// String.valueOf sends "null" for either value if the detail reply has not been drawn yet.
		case R.id.head_right_btn:
			intent = new Intent(context,ShopInfoRight.class);
			intent.putExtra("store_data", String.valueOf(store_data));
			intent.putExtra("cate_data", String.valueOf(cate_data));
			startActivity(intent);
			break;
		}
	}
	
	/**
	 * Resets all three tab labels to black and then colors the chosen one red; a tag outside 1 to
	 * 3 leaves all three black. Each tab's first child is cast to TextView.
	 */
	public void tabSelected(int tag){
		((TextView)tab1.getChildAt(0)).setTextColor(Color.parseColor("#000000"));
		((TextView)tab2.getChildAt(0)).setTextColor(Color.parseColor("#000000"));
		((TextView)tab3.getChildAt(0)).setTextColor(Color.parseColor("#000000"));
		switch(tag){
			case 1:
				((TextView)tab1.getChildAt(0)).setTextColor(Color.parseColor("#DB2927"));
				break;
			case 2:
				((TextView)tab2.getChildAt(0)).setTextColor(Color.parseColor("#DB2927"));
				break;
			case 3:
				((TextView)tab3.getChildAt(0)).setTextColor(Color.parseColor("#DB2927"));
				break;
		}
	}

}
