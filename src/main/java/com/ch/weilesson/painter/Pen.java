/*
 * Pen tool: each move draws a segment whose width follows pressure, in the color set by
 * SetRefererRes.
 */
package com.ch.weilesson.painter;

import android.graphics.Paint;

/**
 * 钢笔
 */
public class Pen extends ITools {
	
	private Paint brush;
	
	private int BaseWidth = 2;
	
	public Pen(Painter painter)
	{
		super(painter.getPainterRender());
		brush = new Paint();
		brush.setAntiAlias(true);
	}
	
	@Override
	public int GetActionId() {
		return 1;
	}

	@Override
	public void DropFinger(int DX, int DY, float pressure) {
	}

	@Override
	public void MoveFinger(int DX, int DY, int DX2, int DY2, float pressure) {
		// Width is BaseWidth times pressure, so base 2 at pressure 0.5 draws width 1; a copy of
		// the brush is passed, so later width changes leave it as it is.
		brush.setStrokeWidth(BaseWidth * pressure);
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
	}

	@Override
	public int GetExtraData() {
		// The size value is half of BaseWidth, the inverse of SetExtraData.
		return BaseWidth / 2;
	}

	@Override
	public void SetExtraData(int extraD) {
		BaseWidth = 2 * extraD;
	}
}
