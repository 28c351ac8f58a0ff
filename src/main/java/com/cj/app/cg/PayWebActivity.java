/*
 * Differs from WebActivity only by its pay_web layout; WebInfo does the loading.
 */
package com.cj.app.cg;

/**
 * Shows the payment page that the server answered (the html extra).
 */
public class PayWebActivity extends WebInfo {
	{
		html_extra = "html";
		layout = R.layout.pay_web;
	}
}
