/*
 * Base for drawing tools that Painter drives with touch down, move and lift, and from which it
 * reads the color, size value and action id stored with each recorded point; tools draw through
 * the shared renderer.
 */
package com.ch.weilesson.painter;

import com.zallato.AiER_Renderer.renderer.PainterRender;

/**
 * 工具接口
 */
public abstract class ITools {
	
	protected final PainterRender painterRender;
	
	public ITools(PainterRender _painterRender)
	{
		painterRender = _painterRender;
	}

	public abstract void DropFinger(int DX, int DY, float pressure);
	public abstract void MoveFinger(int DX, int DY, int DX2, int DY2, float pressure);
	public abstract void PickFinger();
	
	public abstract int GetRefererRes();
	public abstract void SetRefererRes(int r); 

	public abstract int GetExtraData();
	public abstract void SetExtraData(int extraD); 
	
	public abstract int GetActionId();

}
