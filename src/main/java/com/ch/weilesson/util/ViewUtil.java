/*
 * Places and animates popup menus. A menu is set under an anchor view, and each fade cancels any
 * running animation before it starts its resource.
 */
package com.ch.weilesson.util;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.ch.weilesson.R;

public class ViewUtil {
	public static void adjustMenuAlign(View m, View s) {
		int[] offset = new int[2];
		s.getLocationInWindow(offset);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// The left margin is the anchor's window x minus 40, and the top margin is just under the
		// anchor. An anchor at (200, 100) that is 50 tall gives margins of 160 and 150.
		layoutParams.setMargins(offset[0] - 40, offset[1] + s.getHeight(),
				0, 0);

		m.setLayoutParams(layoutParams);
	}

	public static void fadeInMenu(View m) {
		Animation anim = AnimationUtils.loadAnimation(m.getContext(),
				R.anim.application_fadein);

		m.clearAnimation();
		m.startAnimation(anim);
	}

	public static void fadeOutMenu(View m) {
		Animation anim = AnimationUtils.loadAnimation(m.getContext(),
				R.anim.application_fadeout);
		
		m.clearAnimation();
		m.startAnimation(anim);
	}
}
