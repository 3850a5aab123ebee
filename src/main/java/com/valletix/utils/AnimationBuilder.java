/*
 * Static factories for view animations: slides measured as fractions of the parent's size, and
 * alpha fades. Each uses an accelerating interpolator, and the overloads without a duration use
 * the 300 ms default.
 */
package com.valletix.utils;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationBuilder {
	/**
	 * Duration in milliseconds used by every overload that takes no duration.
	 */
	static private int default_duration = 300;

	
	static public Animation slide (
			int duration,
			float fromXValue,
			float toXValue,
			float fromYValue,
			float toYValue ) {
		// Values are fractions of the parent's size, so moving from 0 to 1.0 on X slides the view
		// one full parent width to the right.
		Animation a = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_PARENT, fromXValue,
					TranslateAnimation.RELATIVE_TO_PARENT, toXValue,
					TranslateAnimation.RELATIVE_TO_PARENT, fromYValue,
					TranslateAnimation.RELATIVE_TO_PARENT, toYValue
					);	
		a.setDuration(duration);
		a.setInterpolator(new AccelerateInterpolator());
		return a;
	}
	
	static public Animation slide (
			float fromXValue,
			float toXValue,
			float fromYValue,
			float toYValue ) {
		return slide (
				AnimationBuilder.default_duration,
				fromXValue,
				toXValue,
				fromYValue,
				toYValue );
	}
	
	static public Animation fade (
			int duration,
			float fromAlpha,
			float toAlpha ) {
		// Alpha 0 is fully transparent and 1 is fully opaque; fadeIn and fadeOut use these two
		// ends.
		Animation a = new AlphaAnimation(fromAlpha, toAlpha);
		a.setDuration(duration);
		a.setInterpolator(new AccelerateInterpolator());
		return a;
	}
	
	static public Animation fadeIn(int duration ) {
		return fade( duration, 0f, 1f );
	}
	
	static public Animation fadeOut(int duration ) {
		return fade( duration, 1f, 0f );
	}
	
	static public Animation fadeIn() {
		return fadeIn(AnimationBuilder.default_duration);
	}

	static public Animation fadeOut() {
		return fadeOut(AnimationBuilder.default_duration);
	}
	
}
