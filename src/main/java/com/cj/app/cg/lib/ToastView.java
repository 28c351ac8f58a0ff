/*
 * Builds the toast once in the constructor, with a short duration and the inflated toast_view
 * layout holding the text. setGravity and show pass through to that same toast, and show can be
 * called again.
 */
package com.cj.app.cg.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cj.app.cg.R;

/**
 * A toast drawn from the toast_view layout.
 */
public class ToastView {
	private Toast toast;

	public ToastView(Context context, String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.toast_view, null);
		((TextView) view.findViewById(R.id.toast_text)).setText(text);
		toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(view);
	}

	public void setGravity(int gravity, int xOffset, int yOffset) {
		toast.setGravity(gravity, xOffset, yOffset);
	}

	public void show() {
		toast.show();
	}
}
