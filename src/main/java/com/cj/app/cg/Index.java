package com.cj.app.cg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.adapter.FlashAdapter;
import com.cj.app.cg.adapter.ViewModel;
import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.PullToRefreshView;
import com.cj.app.cg.lib.UpdateDialog;
import com.cj.app.cg.service.DataService;
import com.cj.app.cg.service.TimeService;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.AsyncImageLoad;
import com.cj.app.cg.util.Common;
import com.cj.app.cg.util.Sys_Config;
import com.cj.app.erweima.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Index extends Activity implements View.OnClickListener,PullToRefreshView.OnHeaderRefreshListener {

	Context context;
	SharedPreferences pre;
	SharedPreferences.Editor editor;
	private ViewPager viewPager;
	Intent intent;
	String user_id;
	LayoutInflater inflater;
	private List<View> dots;
	float scale;
	LinearLayout dot_list;
	private int currentItem = 0;
	TextView head_search_tv;
    JSONArray flash_data;
    JSONArray flash_under_data;
    JSONObject ret;
    private static final int SDCARDERROR = 0x0f;
    LinearLayout index_head_lin,search_lin;
    TextView head_message_num;
    HashMap<String, String> params,msg_params,update_info;
    EditText head_search;
	ImageView return_btn;
	public static int int_msg_num;
	JSONObject msg_ret;
	LinearLayout qianggou_lin;
	float screen_width;
	FlashAdapter flash_adapter;
	private Dialog mDownloadDialog;
	ProgressBar mProgress;
	private static final int DOWNLOAD = 14;
	private static final int DOWNLOAD_FINISH = 16;
	PullToRefreshView  mPullToRefreshView;
	int remain_time;
    boolean cancelUpdate = false;
    String mSavePath;
    String version_name;
    UpdateDialog update_dialog;
    
    Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
            	mPullToRefreshView.onHeaderRefreshComplete();
				Toast.makeText(context, "接口返回数据格式出错", Toast.LENGTH_SHORT).show();
				break;
			case 1://刷新
            	mPullToRefreshView.onHeaderRefreshComplete();
				try {
					flash_adapter.emptyList();
					DrawIndex();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				viewPager.setCurrentItem(currentItem);
				break;
			case 3:
				int_msg_num = msg.arg1;
				if(int_msg_num>99){
					int_msg_num = 99;
				}
				if(int_msg_num>0){
					head_message_num.setText(String.valueOf(int_msg_num));
					head_message_num.setVisibility(View.VISIBLE);
				}else{
					head_message_num.setVisibility(View.GONE);
				}
				
				break;
			case DOWNLOAD://下载。。
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				installApk();
				break;
			case SDCARDERROR:
				Toast.makeText(context, "sd卡不可写,请稍后尝试", Toast.LENGTH_SHORT).show();
				break;
			case 12:
				update_dialog = new UpdateDialog(context);
				update_dialog.setMessage("最新版本:v1.0.1\n新版本大小:5.3M\n\n更新内容\n1.更新了一些体验上的bug;\n 2.优化网络速度，发布体验变得更好");
				update_dialog.setSelectOkListener(new OnSelectOkListener());
				update_dialog.setSelectCancelListener(new OnSelectCancelListener());
				break;
			}
		}
	};
    private int progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(com.cj.app.cg.R.layout.index);
		context = this;
		screen_width = Sys_Config.getScreenWidth(this);
		scale = screen_width/480;
		pre = getSharedPreferences("com_cj_qhyb_pref", Activity.MODE_PRIVATE);
		editor = pre.edit();
		
		inflater = getLayoutInflater();
		
		user_id = pre.getString("user_id", "");
		return_btn = (ImageView)findViewById(R.id.return_btn);
		return_btn.setVisibility(View.GONE);
		
		head_message_num = (TextView)findViewById(R.id.head_message_num);
		head_message_num.setVisibility(View.GONE);
		
		index_head_lin = (LinearLayout)findViewById(R.id.index_head_lin);
		index_head_lin.setVisibility(View.VISIBLE);
		
		head_search = (EditText)findViewById(R.id.head_search);
		head_search.setVisibility(View.VISIBLE);
		
		search_lin = (LinearLayout)findViewById(R.id.search_lin);
		search_lin.setOnClickListener(this);
		
		head_search_tv = (TextView)findViewById(R.id.head_search_tv);
		dot_list = (LinearLayout)findViewById(R.id.dot_list);
	    dots = new ArrayList<View>();
	    dots.add(findViewById(R.id.v_dot0));
		dots.add(findViewById(R.id.v_dot1));
		dots.add(findViewById(R.id.v_dot2));
		dots.add(findViewById(R.id.v_dot3));
		dots.add(findViewById(R.id.v_dot4));
		
		PullToRefreshView.ifFooterLoading = false;
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.headerRefreshing();
		
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		flash_adapter = new FlashAdapter(this,screen_width,scale*190);
		viewPager.setAdapter(flash_adapter);
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
		
		new Thread(new checkVersionThread()).start();
		
		qianggou_lin = (LinearLayout)findViewById(R.id.qianggou_lin);
		
		receiver = new FromServiceReceiver();
		filter = new IntentFilter();
		filter.addAction(ACTIONServiceTOActivity);
	}
	
	@Override
    public void onResume(){
		super.onResume();
	    registerReceiver(receiver,filter);
	    new Thread(new notReadMsg()).start();
	}
    
    @Override
    public void onPause(){
    	super.onPause();
    	unregisterReceiver(receiver);
    }

    @Override
    protected void onStart() {
    	scheduledExecutorService = Executors
                .newSingleThreadScheduledExecutor();
        scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 4,
                TimeUnit.SECONDS);    
        super.onStart();
    }

    @Override
    protected void onStop() {
        scheduledExecutorService.shutdown();
        super.onStop();
    }
	
    class commonThread implements Runnable {
		@Override
		public void run() {			
			try {
				ret = new JSONObject(
						DataService.AjaxPost(params,params.get("method2"))
				);
				Message message = new Message();
				if(!params.get("what").equals("")){
					message.what = Integer.parseInt(params.get("what"));
				}
				mHandler.sendMessage(message);
			} catch (Exception e) {
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}

	public void DrawIndex() throws JSONException {
		ret = ret.optJSONObject("datas");

		//处理焦点图
		flash_data = ret.optJSONArray("foucus");
        
        for(View dot : dots){
        	dot.setVisibility(View.GONE);
        }
        if(flash_data.length()>=1){
            for(int i=0;i<flash_data.length();i++){
            	if(i<5){
            		dots.get(i).setVisibility(View.VISIBLE);
	                JSONObject item = flash_data.getJSONObject(i);
	                flash_adapter.addObject(item);
            	}
            }      
        }
        dot_list.setVisibility(View.VISIBLE);
        
        //处理抢购
    	int qg_img_width=0;
    	int small_img_width = 0;
    	int big_img_width = 0;
        
        qg_img_width =(int) ((screen_width - Sys_Config.dip2px(context, 26.6))/3);
        small_img_width =(int) ((screen_width - Sys_Config.dip2px(context, 1.2))/3.8);
        big_img_width =(int) (small_img_width*1.8);
        LinearLayout qg_block_lin = (LinearLayout)findViewById(R.id.qg_block_lin);
        if(ret.optJSONArray("xianshi_qg").length()>0){
        	remain_time = ret.optJSONArray("xianshi_qg").optJSONObject(0).optInt("remain_time");
        }
        if(remain_time>0){
        	qianggou_lin.setVisibility(View.VISIBLE);
        }else{
        	qianggou_lin.setVisibility(View.GONE);
        }
        
        Intent intent = new Intent(this,TimeService.class);
        startService(intent);
        
        for(int i=0;i<ret.optJSONArray("xianshi_qg").length();i++){
        	if(i<3){
	        	JSONObject qg_data = ret.optJSONArray("xianshi_qg").optJSONObject(i);
	        	LinearLayout child_lin = (LinearLayout)qg_block_lin.getChildAt(i);
	        	ImageView image = (ImageView)((ViewGroup)child_lin.getChildAt(0)).getChildAt(0);
	        	TextView text1 = (TextView)child_lin.getChildAt(1);
	        	TextView text2 = (TextView)child_lin.getChildAt(2);
	        	text1.setText("¥"+qg_data.optString("goods_price"));
	        	text2.setText(qg_data.optString("xianshi_discount"));
	        	image.setImageResource(R.drawable.about_ico);
	        	AsyncImageLoad asyncImageLoad = new AsyncImageLoad(image);
	    		asyncImageLoad.loadImage(qg_data.optString("image_url"));
	    		image.getLayoutParams().width = qg_img_width;
	    		image.getLayoutParams().height = qg_img_width;
	    		child_lin.setTag(qg_data);
	    		child_lin.setOnClickListener(new View.OnClickListener() { 
					public void onClick(View v) { 
						JSONObject tag = (JSONObject) v.getTag(); 							
				    	Intent intent = new Intent(context,QGList.class);
				    	AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
				    	startActivity(intent);
				    }   
				});
        	}
        }
       
        //新品
        LinearLayout xpsj_block_lin = (LinearLayout)findViewById(R.id.xpsj_block_lin);
        List<ViewModel> xpsj_views = new ArrayList<ViewModel>();
        xpsj_views.add(new ViewModel((ImageView)xpsj_block_lin.getChildAt(0)));
        xpsj_views.add(new ViewModel((ImageView)((ViewGroup)xpsj_block_lin.getChildAt(2)).getChildAt(0)));
        xpsj_views.add(new ViewModel((ImageView)((ViewGroup)xpsj_block_lin.getChildAt(2)).getChildAt(2)));
        xpsj_views.add(new ViewModel((ImageView)((ViewGroup)xpsj_block_lin.getChildAt(4)).getChildAt(0)));
        xpsj_views.add(new ViewModel((ImageView)((ViewGroup)xpsj_block_lin.getChildAt(4)).getChildAt(2)));
        
        for(int i=0;i<xpsj_views.size();i++){
        	JSONObject temp = ret.optJSONArray("new").optJSONObject(i);
        	
        	ImageView image = (ImageView)xpsj_views.get(i).getView1();
        	image.setTag(temp);
        	// A shorter list leaves the places after it empty.
        	image.setVisibility(temp == null ? View.INVISIBLE : View.VISIBLE);
        	if(temp == null) continue;
        	AsyncImageLoad asyncImageLoad = new AsyncImageLoad(image);
    		asyncImageLoad.loadImage(temp.optString("image"));
        	if(i==0){
        		image.getLayoutParams().width = big_img_width;
        		image.getLayoutParams().height = big_img_width;
        	}else{
        		image.getLayoutParams().width = small_img_width;
        		image.getLayoutParams().height = small_img_width;
        	}
        	image.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
				
					JSONObject temp = (JSONObject) v.getTag(); 							
			    	adJump(temp,context);
			    }   
			});
        	
        }
        
        //热门
        LinearLayout hot_block_lin = (LinearLayout)findViewById(R.id.hot_block_lin);
        List<ViewModel> hot_views = new ArrayList<ViewModel>();
        hot_views.add(new ViewModel((ImageView)hot_block_lin.getChildAt(4)));
        hot_views.add(new ViewModel((ImageView)((ViewGroup)hot_block_lin.getChildAt(0)).getChildAt(0)));
        hot_views.add(new ViewModel((ImageView)((ViewGroup)hot_block_lin.getChildAt(0)).getChildAt(2)));
        hot_views.add(new ViewModel((ImageView)((ViewGroup)hot_block_lin.getChildAt(2)).getChildAt(0)));
        hot_views.add(new ViewModel((ImageView)((ViewGroup)hot_block_lin.getChildAt(2)).getChildAt(2)));
        
        for(int i=0;i<hot_views.size();i++){
        	JSONObject temp = ret.optJSONArray("hot").optJSONObject(i);
        	
        	ImageView image = (ImageView)hot_views.get(i).getView1();
        	image.setTag(temp);
        	// A shorter list leaves the places after it empty.
        	image.setVisibility(temp == null ? View.INVISIBLE : View.VISIBLE);
        	if(temp == null) continue;
        	AsyncImageLoad asyncImageLoad = new AsyncImageLoad(image);
    		asyncImageLoad.loadImage(temp.optString("image"));
        	if(i==0){
        		image.getLayoutParams().width = big_img_width;
        		image.getLayoutParams().height = big_img_width;
        	}else{
        		image.getLayoutParams().width = small_img_width;
        		image.getLayoutParams().height = small_img_width;
        	}
        	image.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
				
					JSONObject temp = (JSONObject) v.getTag(); 							
			    	adJump(temp,context);
			    }   
			});
        	
        }
        
       //"精品推荐"
        LinearLayout jptj_block_lin = (LinearLayout)findViewById(R.id.jptj_block_lin);
        List<ViewModel> jptj_views = new ArrayList<ViewModel>();
        jptj_views.add(new ViewModel((ImageView)jptj_block_lin.getChildAt(0)));
        jptj_views.add(new ViewModel((ImageView)((ViewGroup)jptj_block_lin.getChildAt(2)).getChildAt(0)));
        jptj_views.add(new ViewModel((ImageView)((ViewGroup)jptj_block_lin.getChildAt(2)).getChildAt(2)));
        jptj_views.add(new ViewModel((ImageView)((ViewGroup)jptj_block_lin.getChildAt(4)).getChildAt(0)));
        jptj_views.add(new ViewModel((ImageView)((ViewGroup)jptj_block_lin.getChildAt(4)).getChildAt(2)));
        
        for(int i=0;i<jptj_views.size();i++){
        	JSONObject temp = ret.optJSONArray("jingpin").optJSONObject(i);
        	
        	ImageView image = (ImageView)jptj_views.get(i).getView1();
        	image.setTag(temp);
        	// A shorter list leaves the places after it empty.
        	image.setVisibility(temp == null ? View.INVISIBLE : View.VISIBLE);
        	if(temp == null) continue;
        	AsyncImageLoad asyncImageLoad = new AsyncImageLoad(image);
    		asyncImageLoad.loadImage(temp.optString("image"));
        	if(i==0){
        		image.getLayoutParams().width = big_img_width;
        		image.getLayoutParams().height = big_img_width;
        	}else{
        		image.getLayoutParams().width = small_img_width;
        		image.getLayoutParams().height = small_img_width;
        	}
        	image.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
				
					JSONObject temp = (JSONObject) v.getTag(); 							
			    	adJump(temp,context);
			    }   
			});
        	
        }
        
        //处理下方商品推荐
        View my_lin=null;
        LinearLayout recommend_lin = (LinearLayout)findViewById(R.id.recommend_lin);
        recommend_lin.removeAllViews();
        JSONArray goods_recommend = ret.optJSONArray("recommend");
        int len = goods_recommend.length();
        int recommend_img_width = (int) (screen_width - Sys_Config.dip2px(this,54))/2;
        int padding = Sys_Config.dip2px(this,10);
        for(int i=0;i<len;i++){
        	
        	JSONObject tp = goods_recommend.optJSONObject(i);
			View recommend_view = inflater.inflate(R.layout.good_recommend_adapter, null);
			recommend_view.setPadding(0, 0, padding, padding);
			recommend_view.setTag(tp);
			
			ImageView image = (ImageView)recommend_view.findViewById(R.id.image);
			AsyncImageLoad asyncImageLoad = new AsyncImageLoad(image);
    		asyncImageLoad.loadImage(tp.optString("goods_image_url"));
			image.getLayoutParams().height = recommend_img_width;
			image.getLayoutParams().width = recommend_img_width;

			TextView title = (TextView) recommend_view.findViewById(R.id.goods_name);
			title.getLayoutParams().width = recommend_img_width;
			title.setText(tp.optString("goods_name"));
			TextView price = (TextView) recommend_view.findViewById(R.id.price);	
            price.setText("¥"+tp.optString("goods_price"));
            
            recommend_view.setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
				    JSONObject t = (JSONObject) v.getTag(); 
			    	Intent intent = new Intent(context, GoodInfo.class);
					intent.putExtra("goods_id", t.optString("goods_id"));
					AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
					startActivity(intent); 
			    }   
			});
            
            // two recommendations per row
            if(i%2==0){
            	my_lin = inflater.inflate(R.layout.my_linearlayout, null);
            }
            
            ((LinearLayout)my_lin).addView(recommend_view);
			
			if(i%2==0){
			    recommend_lin.addView(my_lin);
			}
        }
        
	    
	}
	public void adJump(JSONObject json,Context context) {
		intent = new Intent(this, GoodInfo.class);
		intent.putExtra("goods_id", json.optString("goods_id"));
		AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
		startActivity(intent);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.search_lin:
				intent = new Intent(this,Search.class);
				intent.putExtra("int_msg_num", int_msg_num);
				AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
				startActivity(intent);
				break;
		}
	}
	public void goUserInfo(View v){
		if(Common.CheckIfLogin(context)){
			intent = new Intent(context,UserInfo.class);
			AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
			startActivity(intent);
		}
	}
	public void goMyGoods(View v){
		if(Common.CheckIfLogin(context)){
			intent = new Intent(context,GoodListMine.class);
			intent.putExtra("action", "my_goods");
			AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
			startActivity(intent);
		}
	}
	public void goCreditExchange(View v){
		if(Common.CheckIfLogin(context)){
			intent = new Intent(context,CreditExchange.class);
			AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
			startActivity(intent);
		}
	}
	public void goOrderList(View v){
		if(Common.CheckIfLogin(context)){
			intent = new Intent(context,OrderList.class);
			AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
			startActivity(intent);
		}
	}
	public void SaoYiSao(View v){
		intent = new Intent(context,CaptureActivity.class);
		startActivity(intent);
	}
	public void goRecentChat(View v){
		intent = new Intent(context,RecentChat.class);
		AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
		startActivity(intent);
	}
	/**
	 * 图片轮播任务
	 * 
	 */
	private class ScrollTask implements Runnable {

		public void run() {
			synchronized (viewPager) {
				if(flash_data == null || flash_data.length() == 0){
					return;
				}
				currentItem = (currentItem + 1) % flash_data.length();
				Message message = new Message();
				message.what = 2;
				mHandler.sendMessage(message);
			}
		}
	}

	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		private int oldPosition = 0;

		public void onPageSelected(int position) {
			currentItem = position;
			dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
			dots.get(position).setBackgroundResource(R.drawable.dot_focused);
			oldPosition = position;
		}

		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				params = new HashMap<String, String>();
				params.put("method2", "act=index");
				params.put("test_id", "test");
				params.put("what", "1");
				new Thread(new commonThread()).start();
			}
		}, 1000);
	}
	
	private ScheduledExecutorService scheduledExecutorService;
	
	
	class notReadMsg implements Runnable{

		@Override
		public void run() {
			try {
				msg_params = new HashMap<String, String>();
				msg_params.put("to_member_id", user_id);
				if(!user_id.equals("")){
					msg_ret = new JSONObject(DataService.AjaxPost(msg_params,"act=index&op=msg_num"));
					Message message = new Message();
					message.what = 3;
					message.arg1 = Integer.parseInt(msg_ret.optJSONObject("datas").optString("count"));
					mHandler.sendMessage(message);
				}
			} catch (Exception e) {
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
		}
		
	}
	
    private ServiceConnection conn = new ServiceConnection(){
        
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }};
        
    private int hour,min,sec;
    private boolean ifBind;
	protected static final String ACTIONServiceTOActivity = "Service-Activity";
	protected static final String ACTIONActivityToService = "Activity-Service"; 
	private IntentFilter filter;
	private FromServiceReceiver receiver;
	
	class FromServiceReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(qianggou_lin.getVisibility()==View.VISIBLE){
				hour = remain_time/3600;
				min = (remain_time-hour*3600)/60;
				sec = remain_time-hour*3600-min*60;
				if(remain_time>0){
					remain_time--;
					TextView time_text1 = (TextView)findViewById(R.id.time_text1);
					TextView time_text2 = (TextView)findViewById(R.id.time_text2);
					
					TextView time_text3 = (TextView)findViewById(R.id.time_text3);
					TextView time_text4 = (TextView)findViewById(R.id.time_text4);
					
					TextView time_text5 = (TextView)findViewById(R.id.time_text5);
					TextView time_text6 = (TextView)findViewById(R.id.time_text6);
					
					int tt1,tt2,tt3,tt4,tt5,tt6;
					
					
					if(sec<10){
						tt6 = sec;
						tt5 = 0;
					}else{
						tt5=Integer.parseInt(String.valueOf(sec).substring(0, 1));
						tt6 = Integer.parseInt(String.valueOf(sec).substring(1, 2));
					}
					
					if(min<10){
						tt4 = min;
						tt3 = 0;
					}else{
						tt3=Integer.parseInt(String.valueOf(min).substring(0, 1));
						tt4 = Integer.parseInt(String.valueOf(min).substring(1, 2));
					}
					
					if(hour<10){
						tt2 = hour;
						tt1 = 0;
					}else{
						tt1=Integer.parseInt(String.valueOf(hour).substring(0, 1));
						tt2 = Integer.parseInt(String.valueOf(hour).substring(1, 2));
					}
					
					time_text1.setText(""+tt1);
					time_text2.setText(""+tt2);
					
					time_text3.setText(""+tt3);
					time_text4.setText(""+tt4);
					
					time_text5.setText(""+tt5);
					time_text6.setText(""+tt6);
				}else{
					qianggou_lin.setVisibility(View.GONE);
				}
			}
		}
		
	}
		
	private void downloadApk(){
		new downloadApkThread().start();
	}
	
	 private class downloadApkThread extends Thread {			
			@Override
			public void run() {
				try {
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
						String sdpath = Environment.getExternalStorageDirectory() + "/";
			    		mSavePath = sdpath + "download";
			    		URL url = new URL(update_info.get("url"));
			    		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			    		conn.connect();
			    		int length = conn.getContentLength();
			    		InputStream is = conn.getInputStream();
			    		
			    		File file = new File(mSavePath);
			    		if(!file.exists()){
			    			file.mkdir();
			    		}
			    		File apkFile = new File(mSavePath,apkFileName());
			    		FileOutputStream fos = new FileOutputStream(apkFile);
			    		int count = 0;
			    		byte[] buf = new byte[1024];
			    		
			    		while(true){
			    			int numread = is.read(buf);
			    			count += Math.max(numread, 0);
			    			progress =(int)(((float)count / length) * 100);
			    			//更新进度
			    			mHandler.sendEmptyMessage(DOWNLOAD);
			    			if(numread <= 0){
			    				//下载完成通知安装
			    				mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
			    				break;
			    			}
			    			fos.write(buf,0,numread);
			    			if(cancelUpdate){
			    				break;
			    			}
			    		}
			    		fos.close();
			    		is.close();
					}else{
						mHandler.sendEmptyMessage(SDCARDERROR);//SD卡未加载成功
					}
		    		
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				mDownloadDialog.dismiss();
			}
		}
	
	private String apkFileName(){
		return new File(update_info.get("name")).getName();
	}
	
	private void installApk(){
		File apkfile = new File(mSavePath,apkFileName());
		if(!apkfile.exists()){
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),"application/vnd.android.package-archive");
		startActivity(i);
	}
	
	class checkVersionThread implements Runnable{
		@Override
		public void run(){
			try {
				update_info = DataService.getUpdateInfo(context);
				int version_code = DataService.getVersionCode(context);
				int serviceCode = Integer.valueOf(update_info.get("version"));
				if(serviceCode>version_code){
					Message message = new Message();
					message.what = 12;
					mHandler.sendMessage(message);
				}else{
					Message message = new Message();
					message.what = 13;
					mHandler.sendMessage(message);
				}
			} catch (Exception e) {
				
			}
		}
	}
	
	class OnSelectCancelListener implements UpdateDialog.selectCancelListener{
		@Override
		public void selectCancel() {
			update_dialog.closeDialog();
		}
	}
	
	class OnSelectOkListener implements UpdateDialog.selectOkListener{

		@Override
		public void selectOk() {
			update_dialog.closeDialog();
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.softupdate_progress, null);
            mProgress = (ProgressBar)v.findViewById(R.id.update_progress);
            mDownloadDialog = new AlertDialog.Builder(context)
            .setTitle("正在更新")
            .setView(v)
            .setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					cancelUpdate = true;
				}
            })
            .create();
            mDownloadDialog.show();
            //下载APK文件
            downloadApk();
		}
	}
}
