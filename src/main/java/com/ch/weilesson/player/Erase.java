/*
 * Eraser tool: each finger move draws one segment through the shared renderer with a CLEAR-mode
 * paint, so the stroke turns the pixels it covers transparent.
 */
package com.ch.weilesson.player;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class Erase extends ITools {

	private Paint brush = new Paint();
	
	public Erase(Player _painter) {
		super(_painter.getPainterRender());
		brush.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		brush.setAntiAlias(true);
		brush.setStrokeWidth(15);
	}

	@Override
	public void DropFinger(int x, int y, float p) {
	}

	@Override
	public void MoveFinger(int pX, int pY, int x, int y, float p) {
		painterRender.DrawLine(pX, pY, x, y, new Paint(brush));
	}

	@Override
	public void PickFinger() {
	}

	@Override
	public void SetRefererRes(int res) {
	}

	@Override
	public void SetExtraData(int data) {
		// Width is data times 10, so 2 gives 20 and replaces the default of 15.
		brush.setStrokeWidth(data * 10);
	}

}
