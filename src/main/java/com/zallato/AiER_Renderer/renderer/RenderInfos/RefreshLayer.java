/*
 * Command whose Draw does nothing when the worker runs it and changes no layer.
 */
package com.zallato.AiER_Renderer.renderer.RenderInfos;

import com.zallato.AiER_Renderer.renderer.PainterRender;
import com.zallato.AiER_Renderer.renderer.RenderInfo;

public class RefreshLayer extends RenderInfo {
    public RefreshLayer(PainterRender painterRender, int layerIndex) {
        super(painterRender, layerIndex);
    }

    @Override
    public void Draw() {

    }
}
