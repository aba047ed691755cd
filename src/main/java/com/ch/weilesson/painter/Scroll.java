/*
 * Scroll tool: moves draw nothing and only scroll the renderer vertically, and since it has no
 * color or size, both report 0.
 */
package com.ch.weilesson.painter;

/**
 * 滚屏工具
 */
public class Scroll  extends ITools{

	public Scroll(Painter _painter) {
		super(_painter.getPainterRender());
	}

	@Override
	public int GetActionId() {
		return 0;
	}

	@Override
	public void DropFinger(int DX, int DY, float pressure) {
	}

	@Override
	public void MoveFinger(int DX, int DY, int DX2, int DY2, float pressure) {
		// Moving the finger up from y 300 to 250 passes 50.
		painterRender.ScrollTop(DY - DY2);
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
		return 0;
	}

	@Override
	public void SetExtraData(int extraD) {

	}
}
