/*
 * A bare View subclass; the AttributeSet constructor lets layouts inflate it, and it draws nothing
 * itself.
 */
package com.cj.plug.timepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The wheel that the wheel listeners and adapter are written for.
 */
public class WheelView extends View {
	public WheelView(Context context) {
		super(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
