/*
 * Highlighter tool: finger moves draw translucent line segments, yellow by default, each with a
 * copy of the brush.
 */
package com.ch.weilesson.painter;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * 荧光笔
 */
public class Glow extends ITools{
	
	private Paint brush;
	
	public Glow(Painter painter) {
		super(painter.getPainterRender());
		brush = new Paint();
		brush.setAntiAlias(true);
		brush.setStrokeWidth(10);
		brush.setColor(Color.YELLOW);
		brush.setAlpha(100);
	}

	@Override
	public int GetActionId() {
		return 3;
	}

	@Override
	public void DropFinger(int DX, int DY, float pressure) {
	}

	@Override
	public void MoveFinger(int DX, int DY, int DX2, int DY2, float pressure) {
		painterRender.DrawLine(DX, DY, DX2, DY2, new Paint(brush));
	}

	@Override
	public void PickFinger() {
	}

	@Override
	public int GetRefererRes() {
		return brush.getColor();
	}

	public void SetRefererRes(int r)
	{
		brush.setColor(r);
		// setColor replaces the alpha too, so alpha 100 is applied again after each color change
		// to keep the stroke translucent.
		brush.setAlpha(100);
	}

	@Override
	public int GetExtraData() {
		// Width is reported in steps of 5: the default width 10 reports 2.
		return (int)(brush.getStrokeWidth() / 5);
	}

	@Override
	public void SetExtraData(int extraD) {
		brush.setStrokeWidth(5 * extraD);
	}
}
