/*
 * Freehand pen that draws each move segment with a width scaled by touch pressure.
 */
package com.ch.weilesson.player;

import android.graphics.Paint;

public class Pen extends ITools {

	private int BaseWidth = 2;
	
	private Paint brush = new Paint();
	
	public Pen(Player painter) {
		super(painter.getPainterRender());
		brush.setAntiAlias(true);
	}

	@Override
	public void DropFinger(int x, int y, float p) {
	}

	@Override
	public void MoveFinger(int pX, int pY, int x, int y, float p) {
		// BaseWidth 2 at pressure 0.5 gives width 1. The stroke width is set again on every move.
		brush.setStrokeWidth(BaseWidth * p);
		painterRender.DrawLine(pX, pY, x, y, new Paint(brush));
	}

	@Override
	public void PickFinger() {
	}
	
	public void SetRefererRes(int res){
		brush.setColor(res);
	}

	@Override
	public void SetExtraData(int w) {
		// w of 3 sets the base to 6, which takes effect from the next move.
		BaseWidth = w * 2;
	}
}
