/*
 * Robolectric tests drive a Painter's Recorder through its states and check the lesson file it
 * writes. One test strokes before recording, while recording, while paused and after resuming. It
 * then checks that only strokes made while recording reach the saved actions, that paused time is
 * left out of the duration, and that the audio parts and two pictures are saved. The other test
 * deletes an audio part so that Stop fails.
 */
package com.ch.weilesson;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ch.weilesson.adapter.DotEPAFactory;
import com.ch.weilesson.adapter.EPAAction;
import com.ch.weilesson.painter.Painter;
import com.ch.weilesson.painter.Recorder;
import com.ch.weilesson.painter.Recorder.RecordState;
import com.zallato.AiER_Renderer.renderer.PainterRender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecorderTest {
    private PainterRender render;
    private Painter painter;
    private Recorder recorder;

    @Before
    public void setUp() throws Exception {
        StartApp.prepareHost();
        Lessons.clean();
        render = new PainterRender(RuntimeEnvironment.getApplication());
        // The render is laid out 100x50 while the painter's bitmap is 100x60. The saved head
        // reports Width 100 and Height 50, so its size follows this layout.
        render.layout(0, 0, 100, 50);
        StartApp.createSurfaces(render);
        painter = Painter.init(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888), render, "");
        recorder = painter.getRecorder();
    }

    @After
    public void tearDown() {
        render.Recycle();
    }

    @Test
    public void recordsOnlyWhileRecordingAndSavesTheParts() throws Exception {
        File out = new File(Lessons.STORAGE, "rec.epa");
        assertEquals(RecordState.READY, recorder.getState());
        // Stopping before Start writes no file and leaves the duration at 0.
        recorder.Stop(out);
        assertFalse(out.exists());
        assertEquals(0, recorder.getDuration());
        // This stroke comes before Start, so it must be absent from the saved actions checked
        // below.
        stroke(1, 3);
        recorder.Start();
        assertEquals(RecordState.RECORDING, recorder.getState());
        stroke(10, 20);
        // Two recorded spans of about 200 ms and one paused span of 1000 ms give the window of 400
        // to under 1400 ms checked below. Counting the paused second would push the total past it.
        Thread.sleep(200);
        recorder.Pause();
        assertEquals(RecordState.PAUSED, recorder.getState());
        long paused = recorder.getDuration();
        stroke(50, 3);
        Thread.sleep(1000);
        assertEquals(paused, recorder.getDuration(), 50);
        recorder.Resume();
        assertEquals(RecordState.RECORDING, recorder.getState());
        stroke(80, 20);
        Thread.sleep(200);
        long duration = recorder.getDuration();
        assertTrue("" + duration, duration >= 400 && duration < 1400);
        // These overwrite the recorder's audio parts in TEMP with known bytes. #!AMR\nAB joined
        // with #!AMR\nCD must give #!AMR\nABCD, so the second part's header is dropped.
        Files.write(new File(Lessons.TEMP, "part.0.amr").toPath(), "#!AMR\nAB".getBytes());
        Files.write(new File(Lessons.TEMP, "part.1.amr").toPath(), "#!AMR\nCD".getBytes());
        recorder.Stop(out);
        DotEPAFactory epa = DotEPAFactory.parseEPAFile(out);
        assertArrayEquals(new int[] {10000, 100, 50}, new int[] {epa.getHead().RecordLength, epa.getHead().Width, epa.getHead().Height});
        StringBuilder points = new StringBuilder();
        for (EPAAction a : epa.getEPAAction())
            points.append(a.Type).append(':').append(a.X).append(' ');
        assertEquals(strokePoints(10, 20) + strokePoints(80, 20), points.toString());
        // The last action comes from the resumed span, so its time is at least the first 200 ms
        // and at most the whole recorded duration.
        int last = epa.getEPAAction().get(epa.getEPAAction().size() - 1).RelativeTime;
        assertTrue("" + last, last >= 200 && last <= duration);
        assertEquals("#!AMR\nABCD", new String(epa.getOverlay(2).BinaryData));
        Bitmap background = picture(epa, 1), thumb = picture(epa, 3);
        assertArrayEquals(new int[] {100, 110, 400, 200},
                new int[] {background.getWidth(), background.getHeight(), thumb.getWidth(), thumb.getHeight()});
    }

    @Test
    public void stopEndsRecordingAndReportsALostPart() throws Exception {
        File out = new File(Lessons.STORAGE, "lost.epa");
        recorder.Start();
        // Start has already created part.0.amr in TEMP, and deleting it makes Stop fail with
        // FileNotFoundException.
        assertTrue(new File(Lessons.TEMP, "part.0.amr").delete());
        assertThrows(FileNotFoundException.class, () -> recorder.Stop(out));
        assertFalse(out.exists());
        // A failed Stop leaves no output file and puts the recorder in PAUSED, not READY.
        assertEquals(RecordState.PAUSED, recorder.getState());
    }

    /**
     * Finger down at (x, x), one pixel along the diagonal per move, then finger up.
     */
    private void stroke(int x, int moves) throws Exception {
        painter.DropFinger(x, x, 1f);
        for (int i = 1; i <= moves; i++)
            painter.MoveFinger(x + i, x + i, 1f);
        painter.PickFinger();
    }

    /**
     * Expected Type:X text uses 0 for the drop, 1 for each move and 2 with X 0 for the pick. For
     * example, strokePoints(10, 2) gives 0:10 1:11 1:12 2:0 with a trailing space.
     */
    private static String strokePoints(int x, int moves) {
        StringBuilder points = new StringBuilder("0:" + x + " ");
        for (int i = 1; i <= moves; i++)
            points.append("1:").append(x + i).append(' ');
        return points.append("2:0 ").toString();
    }

    private static Bitmap picture(DotEPAFactory epa, int id) {
        byte[] data = epa.getOverlay(id).BinaryData;
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
