/*
 * Base for the commands a PainterRender queues. Draw runs later on its worker thread, against the
 * layer at LayerIndex.
 */
package com.zallato.AiER_Renderer.renderer;

public abstract class RenderInfo {

    public final PainterRender painterRender;
    public final int LayerIndex;

    protected RenderInfo(PainterRender painterRender, int layerIndex) {
        this.painterRender = painterRender;
        LayerIndex = layerIndex;
    }

    public abstract void Draw();

}
