/*
 * Checks that the action id, colour and width code each painter-side tool reports draw the
 * expected strokes when handed to the matching player-side tool. Four horizontal strokes are drawn
 * on a Player, and their thickness is measured by summing pixel alpha down column 50 of layer 1.
 * It also checks that a straight line stays on layer 2 until the finger is picked up, and that a
 * recycled Player rejects input.
 */
package com.ch.weilesson;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import com.ch.weilesson.painter.Painter;
import com.ch.weilesson.player.Player;
import com.zallato.AiER_Renderer.renderer.PainterRender;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {
    private PainterRender drawn, played;

    @After
    public void tearDown() {
        drawn.Recycle();
        played.Recycle();
    }

    @Test
    public void codesRecordedByThePainterDrawTheSameOnPlayback() throws Exception {
        drawn = render();
        played = render();
        Painter painter = Painter.init(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888), drawn, "");
        // A fresh Erase reports width code 1 before any SetExtraData.
        assertEquals(1, new com.ch.weilesson.painter.Erase(painter).GetExtraData());
        com.ch.weilesson.painter.ITools[] tools = {new com.ch.weilesson.painter.Scroll(painter),
                new com.ch.weilesson.painter.Pen(painter), new com.ch.weilesson.painter.Erase(painter),
                new com.ch.weilesson.painter.Glow(painter), new com.ch.weilesson.painter.Straight(painter)};
        int[] colours = {Color.RED, Color.RED, Color.RED, Color.BLUE, Color.GREEN}, widths = {5, 3, 3, 2, 4};
        int[] ids = new int[5], res = new int[5], codes = new int[5];
        // Reading back shows what each tool keeps. Scroll drops both colour and width, giving 0
        // and 0. Erase drops the colour. Glow turns blue into 0x640000FF, the same blue at alpha
        // 100.
        for (int i = 0; i < 5; i++) {
            tools[i].SetRefererRes(colours[i]);
            tools[i].SetExtraData(widths[i]);
            ids[i] = tools[i].GetActionId();
            res[i] = tools[i].GetRefererRes();
            codes[i] = tools[i].GetExtraData();
        }
        assertArrayEquals(new int[] {0, 1, 2, 3, 4}, ids);
        assertArrayEquals(new int[] {0, Color.RED, 0, 0x640000FF, Color.GREEN}, res);
        assertArrayEquals(new int[] {0, 3, 3, 2, 4}, codes);

        Player player = Player.init(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888), played);
        Paint black = new Paint();
        // A black band over rows 130 to 169 gives the eraser stroke at y 150 something to remove.
        played.getLayerCanvas(1).drawRect(0, 130, 100, 170, black);
        draw(player, new com.ch.weilesson.player.Pen(player), res[1], codes[1], 20, 0.5f);
        draw(player, new com.ch.weilesson.player.Glow(player), res[3], codes[3], 60, 1f);
        draw(player, new com.ch.weilesson.player.Erase(player), res[2], codes[2], 150, 1f);
        // draw skips PickFinger for y 100, so this straight line is still in progress.
        draw(player, new com.ch.weilesson.player.Straight(player), res[4], codes[4], 100, 1f);
        // While the finger is down, the line sits on layer 2 only. PickFinger moves it to layer 1
        // and clears layer 2.
        PainterRenderTest.await(() -> played.getLayer(2).getPixel(50, 100) == Color.GREEN);
        assertEquals(0, played.getLayer(1).getPixel(50, 100));
        player.PickFinger();
        PainterRenderTest.await(() -> played.getLayer(1).getPixel(50, 100) == Color.GREEN);
        PainterRenderTest.await(() -> played.getLayer(2).getPixel(50, 100) == 0);
        assertEquals(Color.RED, played.getLayer(1).getPixel(50, 20));
        assertEquals(0x640000FF, played.getLayer(1).getPixel(50, 60));
        // Pen width 3 at pressure 0.5 covers 3 rows, and Glow width 2 covers 10 rows of alpha 100.
        // The eraser clears 30 of the 40 black rows, and Straight width 4 covers 8 rows.
        assertArrayEquals(new int[] {3, 10, 30, 8},
                new int[] {thickness(0, 40, 255), thickness(40, 80, 100), 40 - thickness(130, 170, 255), thickness(80, 120, 255)});
        player.Recycle();
        // fail() throws AssertionError, which is an Error, so the catch below only takes the
        // exception DropFinger throws.
        try {
            player.DropFinger(10, 10, 1f);
            fail();
        } catch (Exception e) {
            assertEquals("Recycled", e.getMessage());
        }
    }

    private static PainterRender render() {
        PainterRender render = new PainterRender(RuntimeEnvironment.getApplication());
        render.layout(0, 0, 100, 50);
        StartApp.createSurfaces(render);
        return render;
    }

    /**
     * The tool is selected before its colour and code are set. Each stroke runs from x 10 to 90
     * along row y at pressure p.
     */
    private static void draw(Player player, com.ch.weilesson.player.ITools tool, int res, int code, int y, float p) throws Exception {
        player.SelectTool(tool);
        tool.SetRefererRes(res);
        tool.SetExtraData(code);
        player.DropFinger(10, y, p);
        player.MoveFinger(90, y, p);
        if (y != 100)
            player.PickFinger();
    }

    /**
     * Counts stroke rows as the alpha summed over rows from to to-1, divided by the stroke's alpha
     * and rounded. For example, 10 rows of alpha 100 sum to 1000, giving 10.
     */
    private int thickness(int from, int to, int alpha) {
        int sum = 0;
        for (int y = from; y < to; y++)
            sum += Color.alpha(played.getLayer(1).getPixel(50, y));
        return Math.round(sum / (float) alpha);
    }
}
