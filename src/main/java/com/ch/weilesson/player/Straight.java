/*
 * Straight-line tool. On each move the temp layer is cleared and redrawn with one line from the
 * touch-down point to the finger. On lift that line is applied and the temp layer is cleared.
 */
package com.ch.weilesson.player;

import android.graphics.Color;
import android.graphics.Paint;

public class Straight extends ITools{

	private Paint brush = new Paint();
	
	private float oX,oY;
	
	public Straight(Player painter) {
		super(painter.getPainterRender());
		brush.setAntiAlias(true);
		brush.setStrokeWidth(2);
		brush.setColor(Color.BLACK);
	}

	@Override
	public void DropFinger(int x, int y, float p) {
		oX = x;
		oY = y;
	}

	@Override
	public void MoveFinger(int pX, int pY, int x, int y, float p) {
		painterRender.ClearTemp();
		painterRender.TempDrawLine(oX,oY,x, y, new Paint(brush));
	}

	@Override
	public void PickFinger() {
		painterRender.ApplyTemp();
		painterRender.ClearTemp();
	}

	@Override
	public void SetRefererRes(int res) {
		brush.setColor(res);
	}

	@Override
	public void SetExtraData(int w) {
		// w of 3 gives a 6-pixel line, replacing the default of 2.
		brush.setStrokeWidth(w * 2);
	}

}
