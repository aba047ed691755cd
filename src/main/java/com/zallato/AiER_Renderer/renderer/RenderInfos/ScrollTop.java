/*
 * Command that moves the scroll window of a PainterRender when the worker reaches it. Its layer
 * index is not used.
 */
package com.zallato.AiER_Renderer.renderer.RenderInfos;

import com.zallato.AiER_Renderer.renderer.PainterRender;
import com.zallato.AiER_Renderer.renderer.RenderInfo;

public class ScrollTop extends RenderInfo {

    private final int NewTop;

    public ScrollTop(PainterRender painterRender, int layerIndex, int newTop) {
        super(painterRender, layerIndex);
        NewTop = newTop;
    }

    @Override
    public void Draw() {
        // A relative move: top 100 with NewTop 50 gives 150, which scrollTo then clamps.
        painterRender.scrollBy(0, NewTop);
    }
}
