/*
 * Command that wipes one layer to fully transparent through that layer's canvas.
 */
package com.zallato.AiER_Renderer.renderer.RenderInfos;

import android.graphics.PorterDuff;

import com.zallato.AiER_Renderer.renderer.PainterRender;
import com.zallato.AiER_Renderer.renderer.RenderInfo;

public class ClearLayer extends RenderInfo {
    public ClearLayer(PainterRender painterRender, int layerIndex) {
        super(painterRender, layerIndex);
    }

    @Override
    public void Draw() {
        // CLEAR mode ignores the color and sets every pixel to zero alpha.
        painterRender.getLayerCanvas(LayerIndex).drawColor(0, PorterDuff.Mode.CLEAR);
    }
}
