/*
 * Runs one drawing session over a renderer. The background is copied to the renderer's width and
 * stacked under a paint layer and a temp layer, and touches then go to the selected tool, which is
 * Scroll by default. init keeps one static instance and recycles the old one before building the
 * next. A down stores the point, each move passes the stored point and the new one to the tool and
 * then stores the new one, and a lift only notifies the tool. Once Recycle has run, the tool and
 * touch methods throw.
 */
package com.ch.weilesson.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.zallato.AiER_Renderer.renderer.PainterRender;

public class Player {

	private static Player _instance = null;

	public static Player init(Bitmap background, PainterRender painterRender)
			throws Exception{
		if (_instance != null) {
			_instance.Recycle();
		}
		_instance = new Player(background, painterRender);
		
		return _instance;
	}

	private PainterRender painterRender = null;
	private Context ApplicationContext = null;
	private boolean _Recycled = false;

	public PainterRender getPainterRender() {
		return painterRender;
	}

	public Context getApplicationContext() {
		return ApplicationContext;
	}

	public Bitmap getBackground() {
		return SizedBackground;
	}

	private Player(Bitmap background, PainterRender _painterRender)
			throws Exception {
		ApplicationContext = _painterRender.getContext();
		painterRender = _painterRender;
		InitLayers(background);
		
		Tool = new Scroll(this);
	}

	private Bitmap SizedBackground;
	private int Layer_Background;
	private int Layer_Paint;
	private int Layer_Temp;

	private void InitLayers(Bitmap background){
		// The copy takes the renderer's width but the source's height. The source is drawn at the
		// top-left over white, so a narrower picture leaves white on the right.
		SizedBackground = Bitmap.createBitmap(painterRender.getWidth(),
				background.getHeight(), Config.ARGB_8888);
		Canvas cvs_sizedBackground = new Canvas(SizedBackground);
		cvs_sizedBackground.drawColor(Color.WHITE);
		cvs_sizedBackground.drawBitmap(background, 0, 0, null);
		// The passed bitmap is recycled here, so the caller cannot draw it after init.
		background.recycle();
		
		// Layers are added in this order: background, paint, then temp.
		Layer_Background = painterRender.addLayer(SizedBackground);

		Layer_Paint = painterRender.addLayer(Bitmap.createBitmap(
				SizedBackground.getWidth(), SizedBackground.getHeight(),
				Config.ARGB_8888));

		Layer_Temp = painterRender.addLayer(Bitmap.createBitmap(
				SizedBackground.getWidth(), SizedBackground.getHeight(),
				Config.ARGB_8888));
	}

	// 画笔适配
	private ITools Tool;

	public void SelectTool(ITools tool) throws Exception {
		if (_Recycled) {
			throw new Exception("Recycled");
		}
		Tool = tool;
	}
	public ITools SelectedTool() throws Exception {
		if (_Recycled) {
			throw new Exception("Recycled");
		}
		return Tool;
	}

	int PX;
	int PY;

	public void DropFinger(int x, int y, float p) throws Exception {
		if (_Recycled) {
			throw new Exception("Recycled");
		}

		PX = x;
		PY = y;
		Tool.DropFinger(x, y, p);
	}

	public void MoveFinger(int x, int y, float p) throws Exception {
		if (_Recycled) {
			throw new Exception("Recycled");
		}

		// The tool reads the previous point from PX and PY, so DropFinger must run first or the
		// stroke starts at a stale point.
		Tool.MoveFinger(PX, PY, x, y, p);
		PX = x;
		PY = y;
	}

	public void PickFinger() throws Exception {
		if (_Recycled) {
			throw new Exception("Recycled");
		}

		Tool.PickFinger();
	}

	public void Reset() {
		// the background layer is kept; the paint and temp layers are cleared
		Canvas cvs_0 = painterRender.getLayerCanvas(Layer_Background);
		// The clear area takes the background layer's size, which is also the size of the paint
		// and temp layers.
		Rect cvs_area = new Rect(0, 0, cvs_0.getWidth(), cvs_0.getHeight());

		Paint clear = new Paint();
		clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		painterRender.getLayerCanvas(Layer_Paint).drawRect(cvs_area, clear);
		painterRender.getLayerCanvas(Layer_Temp).drawRect(cvs_area, clear);
	}

	public boolean isRecycled() {
		return _Recycled;
	}

	public void Recycle() {
		// The flag makes the renderer recycle only once, even when Recycle is called again.
		if (!_Recycled) {
			_Recycled = true;
			painterRender.Recycle();
		}
	}
}
