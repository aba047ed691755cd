/*
 * Base of the tools that Player forwards touches to: finger down, each move from the previous
 * point, and lift. Two setters pass a colour and a size, and every tool draws through the renderer
 * held here.
 */
package com.ch.weilesson.player;

import com.zallato.AiER_Renderer.renderer.PainterRender;

public abstract class ITools {

	protected final PainterRender painterRender;
	
	public ITools(PainterRender _painterRender) {
		painterRender = _painterRender;
	}
	
	//画笔适配
	public abstract void DropFinger(int x,int y,float p);

	public abstract void MoveFinger(int pX,int pY,int x,int y,float p);

	public abstract void PickFinger();

	public abstract void SetRefererRes(int res);

	public abstract void SetExtraData(int data);

}
