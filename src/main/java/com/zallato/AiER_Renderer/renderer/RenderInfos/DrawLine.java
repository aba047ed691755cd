/*
 * Command that draws one line segment on a layer with the given Paint. The coordinates are already
 * in layer space.
 */
package com.zallato.AiER_Renderer.renderer.RenderInfos;

import android.graphics.Paint;

import com.zallato.AiER_Renderer.renderer.PainterRender;
import com.zallato.AiER_Renderer.renderer.RenderInfo;

public class DrawLine extends RenderInfo {

    public final float PX;
    public final float PY;
    public final float X;
    public final float Y;
    public final Paint P;

    public DrawLine(PainterRender painterRender, int layerIndex, float PX, float PY, float x, float y, Paint p) {
        super(painterRender, layerIndex);
        this.PX = PX;
        this.PY = PY;
        X = x;
        Y = y;
        P = p;
    }

    @Override
    public void Draw() {
        // The Paint is held by reference, so changes made to it before the worker runs this
        // command affect the line.
        painterRender.getLayerCanvas(LayerIndex).drawLine(PX, PY, X, Y, P);
    }
}
