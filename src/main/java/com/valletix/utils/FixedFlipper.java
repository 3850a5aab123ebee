package com.valletix.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The ViewFlipper that the layouts use for their page frames.
 */
public class FixedFlipper extends ViewFlipper {

	public FixedFlipper(Context context) {
		super(context);
	}

	public FixedFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
