/*
 * Highlighter tool: each finger-move segment is drawn with a translucent paint, yellow by default
 * at alpha 100 of 255 and 10 wide.
 */
package com.ch.weilesson.player;

import android.graphics.Color;
import android.graphics.Paint;

public class Glow extends ITools {
	private Paint brush = new Paint();
	
	public Glow(Player painter) {
		super(painter.getPainterRender());
		brush.setAntiAlias(true);
		brush.setStrokeWidth(10);
		brush.setColor(Color.YELLOW);
		brush.setAlpha(100);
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
		// setColor also takes alpha from the colour's top byte, so alpha 100 is set again after it
		// to keep the stroke translucent.
		brush.setColor(res);
		brush.setAlpha(100);
	}

	@Override
	public void SetExtraData(int w) {
		// Width is w times 5, so 2 gives the default of 10.
		brush.setStrokeWidth(w * 5);
	}

}
