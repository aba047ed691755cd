/*
 * Checks that PainterRender stacks its bitmap layers, scrolls a view-sized window over them, and
 * draws lines on a worker. setUp builds a 100×50 view over three layers and creates its surfaces.
 * The bottom layer is a red ramp, so one composited pixel shows the scroll offset. Drawing calls
 * return before the pixels change, so the tests poll with await. Each test relies on the layers
 * built in setUp and recycled in tearDown.
 */
package com.ch.weilesson;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;

import com.zallato.AiER_Renderer.renderer.PainterRender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PainterRenderTest {
    private PainterRender render;

    @Before
    public void setUp() {
        render = new PainterRender(RuntimeEnvironment.getApplication());
        // A 100×50 view over a 120-row page gives a vertical scroll range of 0 to 70.
        render.layout(0, 0, 100, 50);
        // Row y of the bottom layer is red 2*y (0 to 238), so top() can read the scroll offset
        // back from a single pixel.
        Bitmap page = Bitmap.createBitmap(100, 120, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 120; y++)
            for (int x = 0; x < 100; x++)
                page.setPixel(x, y, Color.rgb(2 * y, 0, 0));
        render.addLayer(page);
        // Layers 1 and 2 start fully transparent, and layer 2 is only 80 rows tall.
        render.addLayer(Bitmap.createBitmap(100, 120, Bitmap.Config.ARGB_8888));
        render.addLayer(Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888));
        StartApp.createSurfaces(render);
    }

    @After
    public void tearDown() {
        render.Recycle();
    }

    @Test
    public void layersCompositeInOrderThroughTheScrolledWindow() {
        render.getLayerCanvas(1).drawColor(Color.GREEN);
        render.getLayer(2).setPixel(5, 5, Color.BLUE);
        // Layer 2's blue shows at (5,5) and layer 1's green at (6,5), so a higher layer index
        // draws over a lower one.
        assertArrayEquals(new int[] {Color.BLUE, Color.GREEN}, new int[] {shown(5, 5), shown(6, 5)});
        // Clearing layer 1 again lets top() see layer 0 through both transparent layers.
        render.getLayerCanvas(1).drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
        // 500 clamps to 70 (120 − 50), and −5 clamps to 0.
        render.scrollTo(0, 500);
        assertEquals(70, top());
        render.scrollTo(0, -5);
        assertEquals(0, top());
        render.scrollTo(0, 30);
        // 30 + 15 gives 45, and a further 100 stops at 70.
        render.scrollBy(0, 15);
        assertEquals(45, top());
        render.scrollBy(0, 100);
        assertEquals(70, top());
        // ScrollTop takes effect later, so the test polls; from 70, −20 should give 50.
        render.ScrollTop(-20);
        await(() -> top() == 50);
        Bitmap snap = render.Snapshot();
        assertArrayEquals(new int[] {100, 50}, new int[] {snap.getWidth(), snap.getHeight()});
        // The assertions expect the snapshot to begin at page row 0 (red 0) and reach red 98 at
        // row 49, within a tolerance of 17.
        assertEquals(0, Color.red(snap.getPixel(0, 0)), 17);
        assertEquals(98, Color.red(snap.getPixel(0, 49)), 17);
    }

    @Test
    public void linesLandOnTheLayerUnderTheViewAndTheTempLayerCommits() {
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(2);
        // With the view scrolled to 40, view row 10 lands on layer row 50, and the temporary line
        // from row 0 to row 20 covers layer rows 40 to 60.
        render.scrollTo(0, 40);
        render.DrawLine(10, 10, 90, 10, paint);
        await(() -> render.getLayer(1).getPixel(50, 50) == Color.BLUE);
        assertEquals(0, render.getLayer(1).getPixel(50, 10));
        // The temporary line goes to layer 2 and leaves layer 1 alone until ApplyTemp copies it
        // down; ClearTemp then empties layer 2.
        render.TempDrawLine(50, 0, 50, 20, paint);
        await(() -> render.getLayer(2).getPixel(50, 45) == Color.BLUE);
        assertEquals(0, render.getLayer(1).getPixel(50, 45));
        render.ApplyTemp();
        render.ClearTemp();
        await(() -> render.getLayer(1).getPixel(50, 45) == Color.BLUE && render.getLayer(2).getPixel(50, 45) == 0);
        assertEquals(Color.BLUE, render.getLayer(1).getPixel(20, 50));

        // Fires surfaceDestroyed and then recreates the surfaces; later lines must still reach
        // layer 1.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(render).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceDestroyed(holder);
        StartApp.createSurfaces(render);
        render.DrawLine(10, 20, 90, 20, paint);
        await(() -> render.getLayer(1).getPixel(50, 20) == Color.BLUE);
    }

    @Test
    public void queuedDrawsAllRunInOrderAfterTheWorkerIdled() throws Exception {
        // The sleep lets the drawing worker go idle first. Then 550 lines are queued (50 rows,
        // each one red line and ten blue ones), and every pixel ends blue only if all of them run
        // in the order they were queued.
        Thread.sleep(500);
        Paint red = new Paint(), blue = new Paint();
        red.setColor(Color.RED);
        blue.setColor(Color.BLUE);
        for (int y = 0; y < 50; y++) {
            render.DrawLine(0, y + 0.5f, 100, y + 0.5f, red);
            for (int x = 0; x < 100; x += 10)
                render.DrawLine(x, y + 0.5f, x + 10, y + 0.5f, blue);
        }
        int[] pixels = new int[5000];
        await(() -> {
            render.getLayer(1).getPixels(pixels, 0, 100, 0, 0, 100, 50);
            return java.util.Arrays.stream(pixels).allMatch(p -> p == Color.BLUE);
        });
    }

    private int shown(int x, int y) {
        Bitmap screen = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        // refreshLayer composites the current window into a new view-sized bitmap.
        render.refreshLayer(new Canvas(screen));
        return screen.getPixel(x, y);
    }

    private int top() {
        // Halving the red of the top-left pixel gives the page row shown there; for example, red
        // 90 means top 45.
        return Color.red(shown(0, 0)) / 2;
    }

    static void await(BooleanSupplier done) {
        // Polls with yields for up to 10 seconds and fails with "timed out" if the condition never
        // holds.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.yield();
        }
    }
}
