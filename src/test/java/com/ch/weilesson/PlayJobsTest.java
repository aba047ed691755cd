/*
 * Drives PlayActivity through Robolectric on lesson files written by Lessons, and checks what
 * playback draws on layer 1 of its PainterRender. The main looper's fake clock is advanced with
 * idleFor, and StartApp.idle and idleUntil give the playback threads real time. Together they
 * check pause, resume, replay, the end of the lesson, and that no timer is left running. A second
 * test uses the pause overlay's menu to delete, upload to a local CloudPlatform, or rerecord.
 * Every launched activity is collected so that end() can destroy its surface and its activity.
 */
package com.ch.weilesson;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.ch.weilesson.activity.DrawActivity;
import com.ch.weilesson.activity.PlayActivity;
import com.ch.weilesson.adapter.EPAAction;
import com.ch.weilesson.host.CloudPlatform;
import com.zallato.AiER_Renderer.renderer.PainterRender;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayJobsTest {
    @Rule
    public TemporaryFolder kept = new TemporaryFolder();
    /**
     * Filled by play(), so end() reaches every activity started, including those reached through
     * menu().
     */
    private final List<ActivityController<PlayActivity>> started = new ArrayList<>();
    private CloudPlatform platform;

    @After
    public void end() {
        // Fires surfaceDestroyed on each view's callbacks before destroying the activity.
        // Activities a test already destroyed are skipped, and the platform is stopped only if one
        // was started.
        for (ActivityController<PlayActivity> c : started) {
            PainterRender view = c.get().findViewById(R.id.Play_View);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks())
                callback.surfaceDestroyed(holder);
            if (!c.get().isDestroyed())
                c.pause().stop().destroy();
        }
        if (platform != null)
            platform.stop();
    }

    @Test
    public void playsStrokesInTimePausesResumesReplays() throws Exception {
        StartApp.prepareHost();
        Lessons.clean();
        // Three strokes on rows 50, 150 and 250 at 100, 400 and 5000 ms of a 10000 ms lesson; the
        // first two appear within about a second and the third does not.
        File lesson = Lessons.write("play", "http://127.0.0.1/", 10000, Color.GRAY, concat(
                stroke(1, 100, 50, Color.RED), stroke(4, 400, 150, Color.BLUE), stroke(1, 5000, 250, Color.GREEN)));
        Set<Thread> timers = timers();
        ActivityController<PlayActivity> c = play(lesson);
        PlayActivity activity = c.get();
        PainterRender view = activity.findViewById(R.id.Play_View);
        until(() -> pixel(view, 50) == Color.RED && pixel(view, 150) == Color.BLUE);
        assertEquals(0, pixel(view, 250));
        assertEquals(400, view.getLayer(0).getHeight());
        TextView title = activity.findViewById(R.id.Play_Actionbar_Title);
        // The title shows elapsed/total time; it reads 00:01 once the second stroke is on screen.
        until(() -> "00:01/00:10".equals(title.getText().toString()));

        // A tap on the view while playing pauses and shows the overlay. Six simulated seconds then
        // pass and the 5000 ms green stroke must still be missing.
        tap(view);
        View pause = activity.findViewById(R.id.Play_Pause);
        assertEquals(View.VISIBLE, pause.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        StartApp.idle(300);
        assertEquals(0, pixel(view, 250));
        // A tap on the overlay resumes and hides it, and the remaining four seconds bring the
        // green stroke.
        tap(pause);
        assertEquals(View.INVISIBLE, pause.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        until(() -> pixel(view, 250) == Color.GREEN);

        // Replay clears layer 1 at once and starts over, and only one of the timer threads started
        // since this test began is still alive.
        tap(activity.findViewById(R.id.Play_Actionbar_Actions_Replay));
        assertEquals(0, pixel(view, 50));
        assertEquals(0, pixel(view, 250));
        until(() -> pixel(view, 50) == Color.RED && pixel(view, 150) == Color.BLUE);
        assertEquals(0, pixel(view, 250));
        assertEquals(1, timersLeft(timers));

        // At the end the overlay shows again, and tapping it restarts playback from a cleared
        // layer.
        toEnd(pause, title);
        tap(pause);
        assertEquals(0, pixel(view, 50));
        until(() -> pixel(view, 50) == Color.RED);
        // Pausing and resuming in the middle keeps what was already drawn.
        tap(view);
        tap(pause);
        assertEquals(Color.RED, pixel(view, 50));
        toEnd(pause, title);
        tap(activity.findViewById(R.id.Play_Actionbar_Actions_Replay));
        until(() -> pixel(view, 50) == Color.RED && pixel(view, 150) == Color.BLUE);
        assertEquals(0, pixel(view, 250));
        assertEquals(View.INVISIBLE, pause.getVisibility());

        // Destroying finishes the activity, releases all layers so getLayer(0) throws, and leaves
        // none of the new timer threads alive.
        c.pause().stop().destroy();
        assertTrue(activity.isFinishing());
        assertThrows(IndexOutOfBoundsException.class, () -> view.getLayer(0));
        assertEquals(0, timersLeft(timers));

        // A file without a valid header is refused with a toast and the activity finishes.
        File bad = new File(Lessons.STORAGE, "bad.epa");
        Files.write(bad.toPath(), "NOTANEPA-NOTANEPA-NOTANEPA-NOTANEPA-NOTANEPA".getBytes());
        PlayActivity invalid = play(bad).get();
        assertEquals("Invalid EPA Version", ShadowToast.getTextOfLatestToast());
        assertTrue(invalid.isFinishing());

        Lessons.clean();
        // A lesson with no actions and an empty post URL, played with the temp folder deleted;
        // replay must keep the activity open. The folder is recreated so later tests can use it.
        File silent = Lessons.write("silent", "", 10000, Color.GRAY);
        assertTrue(Lessons.TEMP.delete());
        PlayActivity mute = play(silent).get();
        tap(mute.findViewById(R.id.Play_Actionbar_Actions_Replay));
        assertFalse(mute.isFinishing());
        Lessons.TEMP.mkdirs();
    }

    @Test
    public void pauseMenuDeletesUploadsRerecords() throws Exception {
        StartApp.prepareHost();
        Lessons.clean();
        File folder = kept.newFolder();
        // The platform keeps uploads in this folder, and the uniqueKey K7 in the post URL becomes
        // the stored name K7.epa.
        platform = CloudPlatform.start(0, folder);
        String post = platform.base()
                + "service/com.ch.exam.courseware.CourseWareService?_cmd=uploadScreenCapture&uniqueKey=K7";
        EPAAction[] red = stroke(1, 100, 50, Color.RED);
        File del = Lessons.write("del", post, 10000, Color.GRAY, red);
        File up = Lessons.write("up", post, 10000, Color.GRAY, red);
        File re = Lessons.write("again", post, 10000, Color.GRAY, red);
        // The same URL with another command, which the platform refuses.
        File refused = Lessons.write("refused", post.replace("uploadScreenCapture", "none"), 10000, Color.GRAY, red);
        byte[] sent = Files.readAllBytes(up.toPath());

        // Delete removes only this lesson's file and finishes the activity.
        ActivityController<PlayActivity> c = menu(del, R.id.Play_Pause_Menu_Delete);
        assertFalse(del.exists());
        assertTrue(c.get().isFinishing());
        assertTrue(up.exists());
        c.pause().stop().destroy();

        // Upload stores a byte-identical copy under the key and removes the local file, while a
        // refused upload keeps it.
        c = menu(up, R.id.Play_Pause_Menu_Upload);
        until(c.get()::isFinishing);
        assertArrayEquals(sent, Files.readAllBytes(new File(folder, "K7.epa").toPath()));
        assertFalse(up.exists());
        c.pause().stop().destroy();
        c = menu(refused, R.id.Play_Pause_Menu_Upload);
        until(c.get()::isFinishing);
        assertTrue(refused.exists());
        c.pause().stop().destroy();

        // Rerecord asks for confirmation first. It then writes the lesson background as a 400-row
        // PNG to TEMP/background.png and opens DrawActivity with that path, the post URL and the
        // lesson name, keeping the lesson file.
        PlayActivity activity = menu(re, R.id.Play_Pause_Menu_Rerec).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("重新录制", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrawActivity.class.getName(), next.getComponent().getClassName());
        String snap = next.getStringExtra("Snap");
        assertEquals(new File(Lessons.TEMP, "background.png").getPath(), snap);
        byte[] png = Files.readAllBytes(new File(snap).toPath());
        assertEquals(400, BitmapFactory.decodeByteArray(png, 0, png.length).getHeight());
        assertEquals(post, next.getStringExtra("PostUrl"));
        assertEquals("again", next.getStringExtra("Title"));
        assertTrue(re.exists());

        // Replacing background.png with a non-empty directory makes writing it fail. The activity
        // must still finish, start nothing and record no crash, and the finally block removes the
        // directory.
        File background = new File(Lessons.TEMP, "background.png"), blocker = new File(background, "blocker");
        assertTrue(background.delete() && blocker.mkdirs());
        try {
            activity = menu(re, R.id.Play_Pause_Menu_Rerec).get();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            until(activity::isFinishing);
            StartApp.idle(300);
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals(List.of(), StartApp.crashes);
        } finally {
            assertTrue(blocker.delete() && background.delete());
        }
    }

    /**
     * Passes the lesson path in the "EPAFile" extra and records the controller for teardown.
     */
    private ActivityController<PlayActivity> play(File lesson) {
        Intent intent = new Intent().putExtra("EPAFile", lesson.getPath());
        ActivityController<PlayActivity> c = StartApp.launch(PlayActivity.class, intent);
        started.add(c);
        return c;
    }

    /**
     * Gives playback 300 ms to start, taps the view to pause and show the overlay, then taps the
     * given menu item.
     */
    private ActivityController<PlayActivity> menu(File lesson, int item) throws Exception {
        ActivityController<PlayActivity> c = play(lesson);
        StartApp.idle(300);
        tap(c.get().findViewById(R.id.Play_View));
        tap(c.get().findViewById(item));
        return c;
    }

    /**
     * Advances the fake clock past the 10 s lesson, waits for the overlay and "00:10/00:10", then
     * lets a further second of real time pass.
     */
    private static void toEnd(View pause, TextView title) throws InterruptedException {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        until(() -> pause.getVisibility() == View.VISIBLE && "00:10/00:10".equals(title.getText().toString()));
        StartApp.idle(1000);
    }

    /**
     * java.util.Timer threads are named "Timer-" plus a number by default. Taking this snapshot
     * first lets timersLeft count only the timers started afterwards.
     */
    static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-"))
                timers.add(thread);
        return timers;
    }

    /** How many timer threads, of those started since the given ones, still run. */
    static int timersLeft(Set<Thread> before) throws InterruptedException {
        int left = 0;
        for (Thread timer : timers())
            if (!before.contains(timer)) {
                // Waiting up to 500 ms lets a cancelled timer thread exit before it is counted.
                timer.join(500);
                left += timer.isAlive() ? 1 : 0;
            }
        return left;
    }

    /**
     * A stroke is three actions 100 ms apart, from x 20 to x 200 on row y, with the third argument
     * 0, 1 and 2. Only the middle action carries the color and the value 3.
     */
    private static EPAAction[] stroke(int tool, int time, int y, int color) {
        return new EPAAction[] {new EPAAction(tool, time, 0, 20, y, 1f, 0, 0),
                new EPAAction(tool, time + 100, 1, 200, y, 1f, color, 3),
                new EPAAction(tool, time + 200, 2, 200, y, 1f, 0, 0)};
    }

    private static EPAAction[] concat(EPAAction[]... strokes) {
        List<EPAAction> all = new ArrayList<>();
        for (EPAAction[] s : strokes)
            all.addAll(List.of(s));
        return all.toArray(new EPAAction[0]);
    }

    private static int pixel(PainterRender view, int y) {
        // Column 100 lies inside every stroke's span from x 20 to x 200.
        return view.getLayer(1).getPixel(100, y);
    }

    private static void tap(View view) {
        // Sends only an ACTION_DOWN at (5,5), with no matching UP.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Fails if idleUntil does not see the condition within 5000 ms.
        assertTrue(StartApp.idleUntil(condition, 5000));
    }
}
