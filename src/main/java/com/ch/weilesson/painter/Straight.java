/*
 * Straight-line tool: the drop point is kept as the line's start, and every move redraws a preview
 * from there to the finger on the temporary layer. Lifting the finger commits the last preview.
 */
package com.ch.weilesson.painter;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * 直线
 */
public class Straight extends ITools {
	
	private Paint brush;
	private float oX;
	private float oY;

	public Straight(Painter painter) {
		super(painter.getPainterRender());
		brush = new Paint();
		brush.setAntiAlias(true);
		brush.setStrokeWidth(2);
		brush.setColor(Color.BLACK);
	}

	@Override
	public int GetActionId() {
		return 4;
	}

	@Override
	public void DropFinger(int DX, int DY, float pressure) {
		oX = DX;
		oY = DY;
	}

	@Override
	public void MoveFinger(int DX, int DY, int DX2, int DY2, float pressure) {
		// Clearing first leaves only the newest preview instead of one line per move.
		painterRender.ClearTemp();
		painterRender.TempDrawLine(oX, oY, DX2, DY2, new Paint(brush));
	}

	@Override
	public void PickFinger() {
		painterRender.ApplyTemp();
		painterRender.ClearTemp();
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
		// Width is reported in steps of 2: the default width 2 reports 1.
		return (int)(brush.getStrokeWidth() / 2);
	}

	@Override
	public void SetExtraData(int extraD) {
		brush.setStrokeWidth(2 * extraD);
	}
}
