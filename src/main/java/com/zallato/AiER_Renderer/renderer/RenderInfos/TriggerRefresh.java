/*
 * Command with an empty Draw. Queuing it only uses up one pass of the worker loop.
 */
package com.zallato.AiER_Renderer.renderer.RenderInfos;

import com.zallato.AiER_Renderer.renderer.PainterRender;
import com.zallato.AiER_Renderer.renderer.RenderInfo;

public class TriggerRefresh extends RenderInfo {

    public TriggerRefresh(PainterRender painterRender, int layerIndex) {
        super(painterRender, layerIndex);
    }

    @Override
    public void Draw() {
    }

}
