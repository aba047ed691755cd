/*
 * Command that draws one whole layer onto another at the origin. The stored layer index is set to
 * the destination.
 */
package com.zallato.AiER_Renderer.renderer.RenderInfos;

import com.zallato.AiER_Renderer.renderer.PainterRender;
import com.zallato.AiER_Renderer.renderer.RenderInfo;

public class TransferLayer extends RenderInfo {

    private final int src;
    private final int dst;

    public TransferLayer(PainterRender painterRender, int srcLayer, int destLayer) {
        super(painterRender, destLayer);
        src = srcLayer;
        dst = destLayer;
    }

    @Override
    public void Draw() {
        // No Paint means source-over blending, so transparent pixels of src leave dst unchanged.
        painterRender.getLayerCanvas(dst).drawBitmap(painterRender.getLayer(src), 0, 0, null);
    }
}
