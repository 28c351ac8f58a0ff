/*
 * Reads the html extra into WebInfo's default web_info layout, instead of the web_data extra.
 */
package com.cj.app.cg;

/**
 * Shows the html extra (e.g. the user agreement) under the page_name title.
 */
public class WebActivity extends WebInfo {
	{
		html_extra = "html";
	}
}
