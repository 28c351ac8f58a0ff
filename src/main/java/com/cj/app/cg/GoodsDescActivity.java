/*
 * Shows a product's description HTML inside a WebView. onCreate sets up the WebView and starts
 * getGoodsDescThread, which posts goods_id to the server through DataService.AjaxPost and stores
 * the reply in ret_data. The worker then sends message 1 to mHandler, which runs on the main
 * thread, makes images fit the width, wraps the text in an html body and loads it. A failure sends
 * message 0, which the handler ignores, so the page stays blank.
 */
package com.cj.app.cg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cj.app.cg.service.DataService;
import com.cj.app.cg.util.Sys_Config;

import java.util.HashMap;

@SuppressLint("NewApi")
public class GoodsDescActivity extends Activity{
	private TextView title;
    private WebView webView; 
    private ImageView back;
    float screenWidth;
    HashMap<String, String> params;
    String goods_id,ret_data;
    TextView page_name;
    ProgressBar progressbar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.web_info);
	     Intent intent = getIntent();
		 screenWidth = Sys_Config.getScreenWidth(this);
		 progressbar = new ProgressBar(this);
		 goods_id = intent.getStringExtra("goods_id");
		 page_name = (TextView) findViewById(R.id.page_name);
		 page_name.setText("商品详情");
		 webView = (WebView) findViewById(R.id.pay_web); 
		 webView.setVisibility(View.VISIBLE);
         // Returning true after loadUrl keeps every followed link inside this WebView instead of
         // handing it to another app.
         webView.setWebViewClient(new WebViewClient() {
			 @Override
			 public boolean shouldOverrideUrlLoading(WebView view, String url) {
				 view.loadUrl(url);
				 return true;
			   	} 
			});
	     WebSettings webSettings = webView.getSettings();
		 webSettings.setJavaScriptEnabled(true);
		 // Single-column layout plus built-in pinch zoom with the on-screen zoom buttons hidden.
		 webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		 webSettings.setBuiltInZoomControls(true);        	
		 webSettings.setDisplayZoomControls(false);//隐藏末尾的缩放按钮
	     new Thread(new getGoodsDescThread()).start();
       
	}

	
	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onPause(){
		super.onPause();
	}



	public void return_back(View v){
		this.finish();
	    this.overridePendingTransition(R.anim.back_left_in,R.anim.back_left_out);
	}
	
	 Handler mHandler = new Handler() {
	    	@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// Adds a width style to every image tag, e.g. "<img src='a.png'>" becomes
					// "<img style='width:100%' src='a.png'>"; the match is case-sensitive, so
					// "<IMG" tags are left unchanged.
					ret_data = ret_data.replaceAll("<img","<img style='width:100%'");
					ret_data = "<html><body >"+ret_data+"</body></html>";
					Log.v("a","aaaaaaret_data"+ret_data);
			        // A null base URL means the HTML is loaded as plain data, so relative links in
			        // it have no server to resolve against.
			        webView.loadDataWithBaseURL(null,ret_data, "text/html", "utf-8",null); 
					break;
				default:
					break;
				}
			}
	    };
	    
		class getGoodsDescThread implements Runnable {
			@Override
			public void run() {
				try {
					 // "method2" carries the route fragment that is passed as AjaxPost's second
					 // argument; it is also sent along with op and goods_id in the map.
					 params = new HashMap<String, String>();
					 params.put("method2", "act=goods");//导入参数
					 params.put("op", "goods_body");
					 params.put("goods_id",goods_id);
					 // ret_data is written before the message is sent, so the handler reads a
					 // complete reply.
					 ret_data = new String(DataService.AjaxPost(params,params.get("method2")));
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
	  
		 @Override
		 public void onBackPressed() { 
		    super.onBackPressed();
		    // Finishes and applies the backward slide animation, matching return_back.
		    this.finish();
		    this.overridePendingTransition(R.anim.back_left_in,R.anim.back_left_out);
		 } 
}
