/*
 * Shows a stack of bitmap layers in a SurfaceView through a scrollable window the size of the
 * view. Callers queue RenderInfo commands through DrawLine, TempDrawLine, ApplyTemp, ClearTemp and
 * ScrollTop. A worker thread starts in surfaceChanged. On each pass it either runs one queued
 * command or, when the queue is empty, locks the surface and redraws every layer. The worker stops
 * when the surface is destroyed or after Recycle. Lines go to layer 1 and temporary lines to layer
 * 2, so at least three layers must be added before those commands run.
 */
package com.zallato.AiER_Renderer.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zallato.AiER_Renderer.renderer.RenderInfos.ClearLayer;
import com.zallato.AiER_Renderer.renderer.RenderInfos.DrawLine;
import com.zallato.AiER_Renderer.renderer.RenderInfos.ScrollTop;
import com.zallato.AiER_Renderer.renderer.RenderInfos.TransferLayer;
import com.zallato.AiER_Renderer.renderer.RenderInfos.TriggerRefresh;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PainterRender extends SurfaceView {
    
    private ArrayList<Bitmap> Layers;
    private ArrayList<Canvas> LayerCanvases;
    /**
     * Shared with the worker thread, hence synchronized. Callers append at the end and only the
     * worker removes, from the head, so commands run in the order they were queued.
     */
    private List<RenderInfo> RenderList;
    private Thread RenderWorkerThread;
    /**
     * Window into the layers whose top is the scroll offset. It stays null until surfaceChanged,
     * so DrawLine, TempDrawLine and the scroll calls need a sized surface first.
     */
    private Rect srcRect;
    private Rect destRect;

    /**
     * Largest allowed window top, kept up to date by addLayer.
     */
    private int MaxHeight = 0;
    private int ContentHeight = 0;
    /**
     * Volatile because the worker thread polls both flags on every pass.
     */
    private volatile boolean _Destroyed = false;
    private volatile boolean _Recycled = false;

    public PainterRender(Context context) {
        super(context);
        onCreate();
    }

    public PainterRender(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate();
    }

    public PainterRender(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onCreate();
    }

    private void onCreate() {
        Layers = new ArrayList<>();
        LayerCanvases = new ArrayList<>();
        RenderList = Collections.synchronizedList(new ArrayList<RenderInfo>());
        // Queued first, so the worker's first pass runs this no-op command before any frame is
        // drawn.
        RenderList.add(new TriggerRefresh(this, 0));
        getHolder().addCallback(new RenderEvents());
    }

    /**
     * Add a RenderLayer
     *
     * @param layer The Layer Bitmap, make sure it's available before executing this method
     * @return The layer's index of collection
     * @see Layers
     */
    public int addLayer(Bitmap layer) {
        Layers.add(layer);
        LayerCanvases.add(new Canvas(layer));
        // Example: layers 3000 px tall in a 1000 px view give MaxHeight 2000. getHeight() is read
        // at this moment, so before layout it is 0 and MaxHeight equals ContentHeight.
        ContentHeight = Math.max(ContentHeight, layer.getHeight());
        MaxHeight = Math.max(0, ContentHeight - getHeight());
        return Layers.size() - 1;
    }

    /**
     * Refresh the layers to the potential Canvas
     *
     * @param canvas The BaseCanvas to display
     */
    public void refreshLayer(Canvas canvas) {
        // Earlier layers are drawn first and end up underneath. srcRect and destRect are the same
        // size, so the current window is copied 1:1.
        for(Bitmap Layer : Layers)
            canvas.drawBitmap(Layer, srcRect, destRect, null);
    }

    public Bitmap getLayer(int layerIndex) {
        return Layers.get(layerIndex);
    }

    public Canvas getLayerCanvas(int layerIndex) {
        return LayerCanvases.get(layerIndex);
    }

    private void InitRenderArea(int width, int height) {
        srcRect = new Rect(0, 0, width, height);
        destRect = new Rect(0, 0, width, height);
    }

    @Override
    public void scrollTo(int x, int y) {
        // Only y is clamped, to 0..MaxHeight: with MaxHeight 2000, 2500 becomes 2000 and -10
        // becomes 0. x moves the window unclamped, and View's own scroll state is left untouched.
        y = Math.min(Math.max(0, y), MaxHeight);
        srcRect.offsetTo(x, y);
    }

    @Override
    public void scrollBy(int x, int y) {
        // Only y is relative, for example top 300 plus 50 gives 350. x is passed on as an absolute
        // position.
        scrollTo(x, srcRect.top + y);
    }

    public void DrawLine(float pX, float pY, float x, float y, Paint p) {
        // Adds the scroll top at queue time to turn view y into layer y: with top 200, y 50 lands
        // on row 250 of layer 1.
        RenderList.add(new DrawLine(this, 1, pX, pY + srcRect.top, x, y + srcRect.top, p));
    }

    public void ScrollTop(int i) {
        // Runs through scrollBy on the worker, so i is an offset from the top at that time, not an
        // absolute top.
        RenderList.add(new ScrollTop(this, 0, i));
    }

    public void TempDrawLine(float pX, float pY, float x, float y, Paint p) {
        RenderList.add(new DrawLine(this, 2, pX, pY + srcRect.top, x, y + srcRect.top, p));
    }

    public void ApplyTemp() {
        // Draws layer 2 over layer 1 at 0,0. Layer 2 keeps its content until ClearTemp.
        RenderList.add(new TransferLayer(this, 2, 1));
    }

    public void ClearTemp() {
        RenderList.add(new ClearLayer(this, 2));
    }

    public Bitmap Snapshot() {
        Rect region = new Rect(0, 0, getWidth(), getHeight());
        // Covers the top rows of each layer rather than the scrolled window, at 16-bit ARGB_4444
        // precision.
        Bitmap bmp_snapshot = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
        Canvas cvs_snapshot = new Canvas(bmp_snapshot);

        for(Bitmap Layer : Layers)
            cvs_snapshot.drawBitmap(Layer, region, region, null);

        return bmp_snapshot;
    }

    public void Recycle() {
        if(!_Recycled) {
            // Set first. It also ends the worker loop, and surfaceCreated never resets it, so a
            // recycled view never renders again.
            _Recycled = true;
            for(int i = 0; i < Layers.size(); i++) {
                Layers.get(i).recycle();
            }
            Layers.clear();
        }
    }

    /**
     * Owns the drawing loop. It runs queued commands against the layer canvases and posts
     * composited frames to the surface.
     */
    private class RenderWorker implements Runnable {

        private final SurfaceHolder Holder;
        private Canvas Cvs;

        private RenderWorker(SurfaceHolder holder) {
            Holder = holder;
        }

        @Override
        public void run() {
            // A command that throws, such as one naming a layer index that was never added, is
            // dropped and the loop goes on. While commands are queued no frame is posted; the
            // screen catches up once the queue drains.
            while(!_Destroyed && !_Recycled) try {
                if(!RenderList.isEmpty()) {
                    RenderInfo renderInfo = RenderList.get(0);
                    RenderList.remove(0);
                    renderInfo.Draw();
                } else try {
                    Cvs = Holder.lockCanvas();
                    refreshLayer(Cvs);
                } catch (Exception e) {
                } finally {
                    Holder.unlockCanvasAndPost(Cvs);
                }
            } catch (Exception e) {
            }
        }
    }

    private class RenderEvents implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The thread is only created here; it starts in surfaceChanged once the render area
            // has a size. A surface made again after one was destroyed gets a running worker too.
            _Destroyed = false;
            RenderWorkerThread = new Thread(new RenderWorker(holder));
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            InitRenderArea(width, height);
            // surfaceChanged may fire more than once for the same surface
            if(RenderWorkerThread.getState() == Thread.State.NEW)
                RenderWorkerThread.start();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            _Destroyed = true;
            // The surface goes once this returns, so its worker has ended by then.
            try {
                RenderWorkerThread.join();
            } catch (InterruptedException e) {
            }
        }
    }
}
