/*
 * Subclasses choose the extra name and layout in instance initializers. These run after the field
 * defaults here and before onCreate, so onCreate always sees the subclass values. The HTML is
 * loaded against Sys_Config.web_root so relative links and images resolve there; a missing extra
 * shows an empty page.
 */
package com.cj.app.cg;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cj.app.cg.lib.ExitApplication;
import com.cj.app.cg.util.Sys_Config;

/**
 * Shows the HTML handed in the web_data extra. WebActivity and PayWebActivity show their html
 * extra the same way.
 */
public class WebInfo extends Activity {
	String html_extra = "web_data";
	int layout = R.layout.web_info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExitApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(layout);
		String page = getIntent().getStringExtra("page_name");
		if (page != null) {
			((TextView) findViewById(R.id.page_name)).setText(page);
		}
		// Every layout used here must hold a WebView with the id pay_web, including the default
		// web_info.
		WebView web = (WebView) findViewById(R.id.pay_web);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient());
		String html = getIntent().getStringExtra(html_extra);
		web.loadDataWithBaseURL(Sys_Config.web_root, html == null ? "" : html, "text/html", "utf-8", null);
	}

	public void return_back(View v) {
		finish();
		overridePendingTransition(R.anim.back_left_in, R.anim.back_left_out);
	}
}
