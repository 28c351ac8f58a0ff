/*
 * Static helpers for server calls. Two POST helpers go through MyHttpService with base URLs from
 * Sys_Config. A GET fetches and parses the update descriptor XML. A lookup returns the installed
 * version code, to compare with that descriptor.
 */
package com.cj.app.cg.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cj.app.cg.util.MyHttpService;
import com.cj.app.cg.util.ParseXmlService;
import com.cj.app.cg.util.Sys_Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class DataService {

	public static String orderPay(HashMap<String, String> params) throws Exception {
		return new String(MyHttpService.dopost(Sys_Config.web_root + "mobile/api/payment/alipay/alipayapi.php", params));
	}
	
	public static String AjaxPost(HashMap<String, String> params, String url) throws Exception {
		// url is appended directly to Sys_Config.api_url, so it carries the query part, such as
		// the act and op pairs used by the push receiver.
		return new String(MyHttpService.dopost(Sys_Config.api_url + url, params));
	}
	
	public static HashMap<String, String> getUpdateInfo(Context context) throws IOException{
	    String path = Sys_Config.web_root + "updates/cg_version.xml";
	    URL url = new URL(path);
	    HttpURLConnection conn =  (HttpURLConnection) url.openConnection();
	    // The five-second limit, given in milliseconds, covers connecting only; no read timeout is
	    // set here.
	    conn.setConnectTimeout(5000);
	    conn.setRequestMethod("GET");
	    InputStream is =conn.getInputStream();
	    // 在服务器获取并解析xml文件
		ParseXmlService service = new ParseXmlService();
		HashMap<String, String> mHashMap =new HashMap<String, String>(); 
	    // A parse failure is printed and the empty map is returned, so callers must handle missing
	    // keys; connection failures still throw IOException.
	    try {
	    	mHashMap = service.parseXml(is);
	    	} catch (Exception e) {   
	    			e.printStackTrace();   
	    			}   
	  return mHashMap;
	}
	public static int  getVersionCode(Context context){
		int versionCode=0;
		 try {   
			 PackageManager packageManager = context.getPackageManager();   
			// Looks up a fixed package name; if that package is not found, the method returns 0.
			PackageInfo packInfo = packageManager.getPackageInfo("com.cj.app.cg", 0);
			versionCode = packInfo.versionCode;  
			 }
		 catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			}   
		return versionCode;
		
	}
}
