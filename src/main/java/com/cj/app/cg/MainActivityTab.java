/*
 * Hosts the five main screens in a TabHost whose own tab strip is replaced by five footer layouts.
 * A footer tap goes through switchActivity, which reads role_id from preferences each time and,
 * for role "1", refuses tabs 0 to 3 with a toast. footer_selected then repaints the footer so only
 * the chosen item is highlighted. A guide screen opens over the tabs while the guide preference is
 * empty, and the back key exits the whole app only on a second press within two seconds.
 */
package com.cj.app.cg;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.lib.MyDialog;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.Sys_Config;
import com.igexin.sdk.PushManager;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainActivityTab extends TabActivity implements View.OnClickListener{
	
	 RelativeLayout f_one_layout;
	 RelativeLayout f_two_layout;
	 RelativeLayout f_three_layout;
	 RelativeLayout f_four_layout;
	 RelativeLayout f_five_layout;
	 
	 TabHost mTabHost;
	 
	 float screen_width;
	
	 private int one;
	 private int two;
	 private int three;
	 private int zero = 0;
	 
	 private int currIndex = 0;//当前页卡编号
	 int oldIndex = 0;
	 Animation animation = null;//切换动画
	 
	 MyDialog mydialog;
	 Context context;
	 
	 JSONObject msg_ret;
	 
	 SharedPreferences pre;
	 SharedPreferences.Editor editor;
	 String user_id,role_id;
	 
	 /**
	  * Static, so other classes can reach the badge; it points at the view found by the latest
	  * init().
	  */
	 public static TextView msg_num;
	 
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().getDecorView().setBackgroundDrawable(null);
        
        setContentView(R.layout.main_tab);
        
        // init() needs the content view for findViewById, and it must run before addTab because it
        // sets mTabHost.
        init();
        
        context=this;
        
        // The push SDK is started with the application context rather than the activity, and
        // onStop starts it again.
        PushManager.getInstance().initialize(this.getApplicationContext());  

        pre = getSharedPreferences("com_cj_qhyb_pref", Context.MODE_PRIVATE);
        editor = pre.edit();
        
        user_id = pre.getString("user_id", "");
        // First run: the guide pictures open over the tabs, the last one leading to Login.
        if (pre.getString("guide", "").equals("")) {
        	startActivity(new Intent(this, GuidePage.class).putExtra("action", "GuidePage"));
        }
        
        // The order of addTab fixes the indexes 0 to 4 that switchActivity and footer_selected
        // use.
        mTabHost.addTab(mTabHost.newTabSpec("tab1")
				.setIndicator("tab1")
				.setContent(new Intent(this,Index.class)));
        
        mTabHost.addTab(mTabHost.newTabSpec("tab2")
				.setIndicator("tab2")
				.setContent(new Intent(this,FenLei.class)));
    
        mTabHost.addTab(mTabHost.newTabSpec("tab3")
				.setIndicator("tab3")
				.setContent(new Intent(this,AiGuang.class)));
        
        mTabHost.addTab(mTabHost.newTabSpec("tab4")
				.setIndicator("tab4")
				.setContent(new Intent(this,ShoppingCart.class)));
        
        mTabHost.addTab(mTabHost.newTabSpec("tab5")
				.setIndicator("tab5")
				.setContent(new Intent(this,UserCenter.class)));

    }
	
	public void onResume(){
		super.onResume();
	}
	
	public void init(){
		// TabActivity finds its TabHost by the standard android tabhost id, so main_tab must
		// provide it.
		mTabHost = getTabHost();
		
		screen_width = Sys_Config.getScreenWidth(this);
        f_one_layout = (RelativeLayout) findViewById(R.id.footer_rel1);
        f_two_layout = (RelativeLayout) findViewById(R.id.footer_rel2);
        f_three_layout = (RelativeLayout) findViewById(R.id.footer_rel3);
        f_four_layout = (RelativeLayout) findViewById(R.id.footer_rel4);
        
        f_five_layout = (RelativeLayout) findViewById(R.id.footer_rel5);
        
        f_one_layout.setOnClickListener(this);
        f_two_layout.setOnClickListener(this);
        f_three_layout.setOnClickListener(this);
        f_four_layout.setOnClickListener(this);
        
        f_five_layout.setOnClickListener(this);
        
        msg_num = (TextView) findViewById(R.id.msg_num);
	}
	
	public void jumpAnimLeft(){
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	public void jumpAnimTop(){
		overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}
	
	@Override  
    protected void onPause() {  
    	if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) {
			super.overridePendingTransition(AnimationUtil.ANIM_IN,AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
        super.onPause();  
    }  
	
	  public void onStop(){
		  	  PushManager.getInstance().initialize(this.getApplicationContext());
		  super.onStop();
	  }
	
	  @Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.footer_rel1:
			switchActivity(0);
		break;
		case R.id.footer_rel2:
			switchActivity(1);
		break;
		case R.id.footer_rel3:
			switchActivity(2);
		break;
		case R.id.footer_rel4:
			switchActivity(3);
		break;
		case R.id.footer_rel5:
			switchActivity(4);
		break;
		}
	}
	  
	 /**
	  * role_id is read on each tap, so a login or logout takes effect without recreating this
	  * activity. Example: with role "1", tapping index 2 only shows the toast and the current tab
	  * stays, while index 4 is always allowed.
	  */
	 public void switchActivity(int i){
		 
		 role_id = pre.getString("role_id", "");
		 
		  if(i<4){
			  if(role_id.equals("1")){
				  Toast.makeText(context, "当前版块不对商户账号开放...", Toast.LENGTH_SHORT).show();
			  }else{
				  footer_selected(i);
				  mTabHost.setCurrentTab(i);
		      }
		  }else{
			  footer_selected(i);
			  mTabHost.setCurrentTab(i);
		  }
	 }
	 
	 /**
	  * Resets all five items to the normal color and icon, then highlights index i; an i outside 0
	  * to 4 leaves none highlighted. Each layout must hold a TextView at child 0 and an ImageView
	  * at child 1, or the casts throw.
	  */
	 public void footer_selected(int i){
		 ((TextView)f_one_layout.getChildAt(0)).setTextColor(Color.parseColor("#424242"));
		 ((ImageView)f_one_layout.getChildAt(1)).setImageResource(R.drawable.footer_ico1);
		 ((TextView)f_two_layout.getChildAt(0)).setTextColor(Color.parseColor("#424242"));
		 ((ImageView)f_two_layout.getChildAt(1)).setImageResource(R.drawable.footer_ico2);
		 ((TextView)f_three_layout.getChildAt(0)).setTextColor(Color.parseColor("#424242"));
		 ((ImageView)f_three_layout.getChildAt(1)).setImageResource(R.drawable.footer_ico3);
		 ((TextView)f_four_layout.getChildAt(0)).setTextColor(Color.parseColor("#424242"));
		 ((ImageView)f_four_layout.getChildAt(1)).setImageResource(R.drawable.footer_ico4);
		 ((TextView)f_five_layout.getChildAt(0)).setTextColor(Color.parseColor("#424242"));
		 ((ImageView)f_five_layout.getChildAt(1)).setImageResource(R.drawable.footer_ico5);
		 
		 switch(i){
			 case 0:
				 ((TextView)f_one_layout.getChildAt(0)).setTextColor(Color.parseColor("#EB4472"));
				 ((ImageView)f_one_layout.getChildAt(1)).setImageResource(R.drawable.footer_ico1_s);
			 break;
			 case 1:
				 ((TextView)f_two_layout.getChildAt(0)).setTextColor(Color.parseColor("#EB4472"));
				 ((ImageView)f_two_layout.getChildAt(1)).setImageResource(R.drawable.footer_ico2_s);
			 break;
			 case 2:
				 ((TextView)f_three_layout.getChildAt(0)).setTextColor(Color.parseColor("#EB4472"));
				 ((ImageView)f_three_layout.getChildAt(1)).setImageResource(R.drawable.footer_ico3_s);
			 break;
			 case 3:
				 ((TextView)f_four_layout.getChildAt(0)).setTextColor(Color.parseColor("#EB4472"));
				 ((ImageView)f_four_layout.getChildAt(1)).setImageResource(R.drawable.footer_ico4_s);
			 break;
			 case 4:
				 ((TextView)f_five_layout.getChildAt(0)).setTextColor(Color.parseColor("#EB4472"));
				 ((ImageView)f_five_layout.getChildAt(1)).setImageResource(R.drawable.footer_ico5_s);
			 break;
		 }
	 }
	 
	 //	  声明两次点击间隔
	 private static Boolean isExit = false;	
	 
	 /**
	  * isExit is static, and the timer thread resets it 2000 ms after the first press. Example:
	  * presses at 0 s and 1.5 s exit; presses at 0 s and 2.5 s only show the toast twice.
	  */
	 Timer tExit = new Timer();
	   
	 @Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (!isExit) {
						isExit = true;
						
						Toast.makeText(this,"再按一次退出程序", Toast.LENGTH_SHORT).show();
						
						// A TimerTask runs only once, so each window gets a fresh one.
						tExit.schedule(new TimerTask() {
							 @Override
							 public void run() {
								 isExit = false; // 取消退出
							 }
						}, 2000);
						
					} else {	
						// A second press inside the window hands exit to ExitApplication, with
						// which Login and MessageBoard register themselves.
						ExitApplication.getInstance().exit();
					}
				// The back-down event never reaches super, so the default back handling doesn't
				// finish this activity; the app is left only through the double press.
				return false;
			} else return super.dispatchKeyEvent(event);
		}
	    	
	    }
