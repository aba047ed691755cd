/*
 * Default tool of Player: a drag scrolls the renderer by the vertical finger movement and draws
 * nothing.
 */
package com.ch.weilesson.player;

import android.util.Log;

public class Scroll extends ITools {

	public Scroll(Player _painter) {
		super(_painter.getPainterRender());
	}

	/**
	 * This total is shared by all instances. A drag up from y 300 to 250 adds 50.
	 */
	public static int scrollTop = 0;
	
	@Override
	public void DropFinger(int x, int y, float p) {
	}

	@Override
	public void MoveFinger(int pX, int pY, int x, int y, float p) {
		scrollTop +=  pY - y;
		Log.d("Debug", "Y: " + pY + "->" + y + ": " + scrollTop);
		painterRender.ScrollTop(pY - y);
	}

	@Override
	public void PickFinger() {
	}

	@Override
	public void SetRefererRes(int res) {
	}

	@Override
	public void SetExtraData(int data) {
	}

}
