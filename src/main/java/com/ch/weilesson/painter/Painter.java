/*
 * Holds the current drawing surface, built by init from a background bitmap and a renderer, with
 * three render layers, the Scroll tool and a Recorder. Touch events enter through DropFinger,
 * MoveFinger and PickFinger, which first pass the point with the tool's color and size to the
 * recorder and then hand it to the current tool. The last point is kept in PX and PY so moves
 * become segments. SnapByte gives a small PNG of the renderer for the recording.
 */
package com.ch.weilesson.painter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.zallato.AiER_Renderer.renderer.PainterRender;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Painter {
	
	private Bitmap SizedBackground;
	private PainterRender painterRender = null;
	private final Recorder recorder;
	
	private ITools Tool;
	
	private int Width;
	private int Height;
	
	/**
	 * Static, so the last touch point is shared across instances; a move with no drop before it
	 * starts from whatever point was stored last.
	 */
	private static int PX;
	private static int PY;
	
	private static Painter _instance = null;
	
	private Painter(Bitmap backgroundMap, PainterRender _painterRender, String post_url) throws Exception
	{	
		painterRender = _painterRender;
		this.InitLayers(backgroundMap);
		Tool = new Scroll(this);
		recorder = Recorder.Init(this);
	}
	
	public static Painter init(Bitmap backgroundMap, PainterRender _painterRender, String post_url) throws Exception
	{
		// The previous instance's renderer is recycled before the new instance takes over.
		if (_instance != null)
			_instance.Recycle();
		_instance = new Painter(backgroundMap, _painterRender, post_url);
		return _instance;
	}
	
	public void InitLayers(Bitmap backgroundMap)
	{
		/*加入背景*/
		if (backgroundMap.getWidth() > painterRender.getWidth())
		{	
			float KX = (painterRender.getWidth() * 1.0f / backgroundMap.getWidth()); 
			Bitmap tmp_Bitmap = Bitmap.createScaledBitmap(backgroundMap, painterRender.getWidth(), (int)(KX * (backgroundMap.getHeight())), false);
			backgroundMap.recycle();
			backgroundMap = tmp_Bitmap;
		}
		// The canvas is one renderer height taller than the background and white below it, so the
		// page can scroll past the picture's end.
		SizedBackground = Bitmap.createBitmap(painterRender.getWidth(), backgroundMap.getHeight() + painterRender.getHeight(),
                Bitmap.Config.ARGB_8888);
		Width = painterRender.getWidth();
		Height = painterRender.getHeight();
		Canvas c = new Canvas(SizedBackground);
		c.drawColor(Color.WHITE);
		c.drawBitmap(backgroundMap, 0, 0, null);
		
		
		
		// Both scaled and unscaled inputs end up recycled, so the caller's bitmap is no longer
		// usable after init.
		backgroundMap.recycle();
		
		/*三个图层*/
		painterRender.addLayer(SizedBackground);
		painterRender.addLayer(Bitmap.createBitmap(
				SizedBackground.getWidth(), SizedBackground.getHeight(),
				Bitmap.Config.ARGB_8888));
		painterRender.addLayer(Bitmap.createBitmap(
				SizedBackground.getWidth(), SizedBackground.getHeight(),
				Bitmap.Config.ARGB_8888));

	}
	
	/*触控板*/
	public void DropFinger(int DX, int DY, float pressure) throws Exception
	{
		recorder.AddPoint(0, DX, DY, pressure, Tool.GetRefererRes(), Tool.GetExtraData());
		PX = DX;
		PY = DY;
		Tool.DropFinger(DX, DY, pressure);
	}
	
	public void MoveFinger(int DX, int DY, float pressure) throws Exception
	{
		recorder.AddPoint(1, DX, DY, pressure, Tool.GetRefererRes(), Tool.GetExtraData());
		Tool.MoveFinger(PX, PY, DX, DY, pressure);
		PX = DX;
		PY = DY;
	}
	
	public void PickFinger() throws Exception
	{
		recorder.AddPoint(2, 0, 0, 0, Tool.GetRefererRes(), Tool.GetExtraData());
		Tool.PickFinger();
	}
	
	/*快照*/
	public byte[] SnapByte() throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Bitmap raw_snap = painterRender.Snapshot();
		// The snapshot is scaled to height 200: a 1000x2000 snapshot gives ratio 0.1 and 100x200.
		float ratio = 200.0f / (raw_snap.getHeight());
		int AW = (int)(raw_snap.getWidth() * ratio);
		int AH = (int)(raw_snap.getHeight() * ratio);
		Bitmap snapshot = Bitmap.createScaledBitmap(raw_snap, AW, AH, false);
		snapshot.compress(Bitmap.CompressFormat.PNG, 100, bos);
		snapshot.recycle();
		byte[] outByte = bos.toByteArray();
		try{
			bos.close();
		}catch(IOException e)
		{
			outByte = null;
		}
		return outByte; 
	}
	
	public void Recycle()
	{
		painterRender.Recycle();
	}
	
	public PainterRender getPainterRender()
	{
		return painterRender;
	}
	
	public Bitmap getBackground()
	{
		return SizedBackground;
	}
	
	public Recorder getRecorder()
	{
		return recorder;
	}
	
	public int getWidth()
	{
		return Width;
	}
	
	public int getHeight()
	{
		return Height;
	}
	
	public void setTool(ITools tool) throws Exception
	{
		Tool = tool;
	}
	
	public ITools getTool() throws Exception
	{
		return Tool;
	}
}
