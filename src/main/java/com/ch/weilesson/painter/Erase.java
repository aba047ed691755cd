/*
 * Eraser tool: each finger move draws a line segment with a CLEAR transfer mode, so the covered
 * pixels become transparent on the render target.
 */
package com.ch.weilesson.painter;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * 橡皮擦
 */
public class Erase extends ITools{
		
	private Paint brush;

	
	public Erase(Painter painter) {
		super(painter.getPainterRender());
		brush = new Paint();
		brush.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		brush.setAntiAlias(true);
		brush.setStrokeWidth(15);
	}


	@Override
	public int GetActionId() {
		return 2;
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
		return 0;
	}
	
	public void SetRefererRes(int r)
	{
		
	}


	@Override
	public int GetExtraData() {
		// Width is reported in steps of 10 with integer division: the default width 15 reports 1,
		// and SetExtraData(1) sets width 10.
		return (int)(brush.getStrokeWidth() / 10);
	}


	@Override
	public void SetExtraData(int extraD) {
		brush.setStrokeWidth(10 * extraD);
	}
}
