/*
 * Wraps one ImageView and hands it back as a plain View through getView1.
 */
package com.cj.app.cg.adapter;

import android.view.View;
import android.widget.ImageView;

/**
 * Holds one of the home page's block pictures.
 */
public class ViewModel {
	private ImageView view1;

	public ViewModel(ImageView view1) {
		this.view1 = view1;
	}

	public View getView1() {
		return view1;
	}
}
