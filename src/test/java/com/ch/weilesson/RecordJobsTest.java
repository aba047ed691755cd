package com.ch.weilesson;

import static com.ch.weilesson.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ch.weilesson.activity.DrawActivity;
import com.ch.weilesson.activity.ListActivity;
import com.ch.weilesson.activity.PlayActivity;
import com.ch.weilesson.activity.SelectLocalActivity;
import com.ch.weilesson.activity.SnapActivity;
import com.ch.weilesson.activity.SplashActivity;
import com.ch.weilesson.adapter.DotEPAFactory;
import com.ch.weilesson.adapter.EPAAction;
import com.ch.weilesson.crop.MainActivity;
import com.ch.weilesson.host.CloudPlatform;
import com.zallato.AiER_Renderer.renderer.PainterRender;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Every controller opened through open(), ended in tearDown.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private CloudPlatform platform;
    private File kept;
    private String post;

    @Before
    public void setUp() {
        StartApp.prepareHost();
        Lessons.clean();
    }

    @After
    public void tearDown() {
        // Runs pause, stop and destroy one at a time and ignores RuntimeException, because tests
        // already stop or destroy some controllers.
        for (ActivityController<?> c : started)
            for (Runnable step : new Runnable[] {c::pause, c::stop, c::destroy})
                try {
                    step.run();
                } catch (RuntimeException e) {
                }
        if (platform != null)
            platform.stop();
    }

    @Test
    public void lessonLinkCapturesThePageAndOpensDrawing() throws Exception {
        startPlatform();
        String page = new String(new URL(platform.base()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher link = Pattern.compile("edupaint://[A-Za-z0-9+/=]+").matcher(page);
        assertTrue(page, link.find());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link.group())).addCategory(Intent.CATEGORY_BROWSABLE);
        // The link must resolve, as a browsable VIEW intent, to SnapActivity.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(SnapActivity.class.getName(), target.activityInfo.name);
        Activity snap = open(SnapActivity.class, view).get();
        WebView web = snap.findViewById(Snap_Snapview);
        // The web view loads the background page at base + "bg".
        assertEquals(platform.base() + "bg", shadowOf(web).getLastLoadedUrl());
        StartApp.finishPageLoads(snap.getWindow().getDecorView());
        // The capture waits after the page loads: nothing has started at 2900 ms and DrawActivity
        // starts by 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2900));
        assertNull(shadowOf(snap).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        Intent draw = shadowOf(snap).getNextStartedActivity();
        assertEquals(DrawActivity.class.getName(), draw.getComponent().getClassName());
        File background = new File(Lessons.TEMP, "background.png");
        // The captured page is saved as background.png at the web view's measured size and passed
        // with the post URL and the title lesson1.
        assertExtras(draw, background.getPath(), post, "lesson1");
        Bitmap shot = decode(background);
        assertEquals(web.getMeasuredWidth(), shot.getWidth());
        assertEquals(web.getMeasuredHeight(), shot.getHeight());
        assertTrue(shot.getWidth() > 0 && snap.isFinishing());
    }

    @Test
    public void lessonLinkBranches() throws Exception {
        // A local lesson "same" with the payload's post URL already exists, so a dialog offers to
        // play it, and the positive button opens PlayActivity on its absolute path.
        String json = "{\"bg_url\": \"http://127.0.0.1:9/bg\", \"post_url\": \"http://127.0.0.1:9/up\", \"title\": \"same\"}";
        File same = Lessons.write("same", "http://127.0.0.1:9/up", 5000, Color.RED);
        Activity snap = open(SnapActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("edupaint://"
                + java.util.Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8))))).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("本地已存在同名文件", shadowOf(dialog).getTitle().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE, "播放");
        Intent play = shadowOf(snap).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(same.getAbsolutePath(), play.getStringExtra("EPAFile"));

        // No background and no title. The splash forwards the JSON unchanged to SnapActivity and
        // finishes, then SnapActivity sends the user to picture selection with the post URL and an
        // empty title.
        String local = "{\"bg_url\": \"\", \"post_url\": \"http://127.0.0.1:9/up\"}";
        Activity splash = open(SplashActivity.class, new Intent().putExtra("object", local)).get();
        Intent forward = shadowOf(splash).getNextStartedActivity();
        assertEquals(SnapActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals(local, forward.getStringExtra("object"));
        assertTrue(splash.isFinishing());
        ActivityController<SnapActivity> noBackground = open(SnapActivity.class, forward);
        snap = noBackground.get();
        Intent select = shadowOf(snap).getNextStartedActivity();
        assertEquals(SelectLocalActivity.class.getName(), select.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/up", select.getStringExtra("PostUrl"));
        assertEquals("", select.getStringExtra("Title"));
        assertTrue(snap.isFinishing());
        // Losing focus after finishing must not start a second activity.
        noBackground.windowFocusChanged(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(snap).getNextStartedActivity());

        // An intent with neither data nor extras also leads to picture selection; it runs inside
        // Lessons.unlistable.
        Lessons.unlistable(() -> {
            Intent bare = shadowOf(open(SnapActivity.class, new Intent()).get()).getNextStartedActivity();
            assertEquals(SelectLocalActivity.class.getName(), bare.getComponent().getClassName());
            return null;
        });
    }

    @Test
    public void localPictureGoesThroughCameraOrGalleryAndCropToDrawing() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectLocalActivity.class)
                .putExtra("PostUrl", "http://127.0.0.1:9/up").putExtra("Title", "pic");
        Activity select = open(SelectLocalActivity.class, intent).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 leads to the camera and item 1 to the gallery.
        assertEquals("从相机", dialog.getListView().getAdapter().getItem(0));
        assertEquals("从相册", dialog.getListView().getAdapter().getItem(1));
        shadowOf(dialog).clickOnItem(0);
        Intent camera = shadowOf(select).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result has no data. The crop reads the camera's output URI and writes to
        // TEMP/background.png.
        shadowOf(select).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(select).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
        File background = new File(Lessons.TEMP, "background.png");
        assertEquals(Uri.fromFile(background), crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Writes a 120×90 green PNG to background.png before returning the crop result, so
        // DrawActivity opens on that picture.
        Files.write(background.toPath(), Lessons.png(120, 90, Color.GREEN));
        shadowOf(select).receiveResult(crop, Activity.RESULT_OK, new Intent());
        Intent draw = shadowOf(select).getNextStartedActivity();
        assertEquals(DrawActivity.class.getName(), draw.getComponent().getClassName());
        assertExtras(draw, background.getAbsolutePath(), "http://127.0.0.1:9/up", "pic");
        assertEquals(Color.GREEN, decode(background).getPixel(60, 45));
        assertTrue(select.isFinishing());

        // The gallery path hands the crop a file whose bytes equal those of the picked picture.
        File picture = new File(Lessons.TEMP, "gallery.png");
        Files.write(picture.toPath(), Lessons.png(80, 60, Color.BLUE));
        select = open(SelectLocalActivity.class, intent).get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(select).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(select).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        crop = shadowOf(select).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(new File(crop.getData().getPath()).toPath()));
    }

    @Test
    public void recordLessonWithAllToolsAndSaveLocally() throws Exception {
        startPlatform();
        // A 200×150 picture filled with 0xFF336699; its hash gives the key the upload is stored
        // under.
        File snap = snap();
        String key = key(snap);
        Activity draw = draw(snap, "rec");
        PainterRender canvas = draw.findViewById(Draw_Canvas);
        // The State button toggles recording. Its first touch starts recording, the row-200 stroke
        // is made while stopped and must leave neither pixels nor actions, and the third touch
        // resumes.
        touch(draw, Draw_Actionbar_States_State);
        touch(draw, Draw_Actionbar_Actions_Color);
        assertOnScreen(draw, Draw_FloatingMenu_Color);
        touch(draw, Draw_FloatingMenu_Color_Content_RGB_Blue);
        touch(draw, Draw_Actionbar_Actions_Property);
        assertOnScreen(draw, Draw_FloatingMenu_Property);
        touch(draw, Draw_FloatingMenu_Property_Content_Bold);
        touch(draw, Draw_Actionbar_Actions_Brush);
        assertOnScreen(draw, Draw_FloatingMenu_Brush);
        touch(draw, Draw_FloatingMenu_Brush_Content_Pen);
        // A pen stroke in blue and bold along row 30.
        stroke(canvas, 20, 30, 60, 30, 100, 30);
        touch(draw, Draw_Actionbar_States_State);
        stroke(canvas, 20, 200, 100, 200);
        touch(draw, Draw_Actionbar_States_State);
        touch(draw, Draw_Actionbar_Actions_Brush);
        touch(draw, Draw_FloatingMenu_Brush_Content_Line);
        // The line brush along row 80 is expected to draw translucent blue 0x640000FF.
        stroke(canvas, 20, 80, 60, 80, 100, 80);
        touch(draw, Draw_Actionbar_Actions_Erase);
        // The eraser down column 40 from row 10 to row 50 clears (40,30) on the pen stroke.
        stroke(canvas, 40, 10, 40, 50);
        touch(draw, Draw_Actionbar_Actions_Brush);
        touch(draw, Draw_FloatingMenu_Brush_Content_Straight);
        stroke(canvas, 20, 130, 100, 130);
        touch(draw, Draw_Actionbar_Actions_Drag);
        // The drag gesture from y 300 to y 250 moves the view and draws nothing.
        stroke(canvas, 150, 300, 150, 250);
        Bitmap layer = canvas.getLayer(1);
        // Drawing runs asynchronously, so the last (straight) line is awaited before the earlier
        // pixels are checked.
        await(() -> near(layer.getPixel(60, 130), Color.BLUE));
        assertTrue(near(layer.getPixel(80, 30), Color.BLUE));
        assertEquals(0, Color.alpha(layer.getPixel(40, 30)));
        assertTrue(near(layer.getPixel(60, 80), 0x640000FF));
        assertEquals(0, layer.getPixel(60, 200));
        TextView duration = draw.findViewById(Draw_Actionbar_Duration);
        await(() -> duration.getText().toString().matches("00:0[1-9]"));

        touch(draw, Draw_Actionbar_States_Save);
        // The negative button saves locally, opens ListActivity, finishes, and deletes the picture
        // file.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE, "保存到本地");
        assertEquals(ListActivity.class.getName(), shadowOf(draw).getNextStartedActivity().getComponent().getClassName());
        assertTrue(draw.isFinishing() && !snap.exists());
        DotEPAFactory epa = DotEPAFactory.parseEPAFile(new File(Lessons.STORAGE, "rec.epa"));
        Map<Integer, Integer> tools = new TreeMap<>();
        // Each action id carries a fixed color: id 3 the translucent blue, ids 1 and 4 plain blue,
        // ids 0 and 2 none. Every id except 0 carries ExtData 3, and no action lies on row 200.
        for (EPAAction a : epa.getEPAAction()) {
            tools.merge(a.ActionId, 1, Integer::sum);
            assertEquals(a.ActionId == 3 ? 0x640000FF : a.ActionId % 3 == 1 ? Color.BLUE : 0, a.ResId);
            assertEquals(a.ActionId == 0 ? 0 : 3, a.ExtData);
            assertNotEquals(200, a.Y);
        }
        // How many actions of each id the recording holds, sorted by id.
        assertEquals("{0=3, 1=4, 2=3, 3=4, 4=3}", tools.toString());
        // Overlay 1 is the background PNG, as wide as the canvas and in the picture's color.
        // Overlay 2 exists, and overlay 3 is 200 rows tall. Overlay 4 holds the post URL plus
        // uniqueKey, and the length is 10000 ms.
        Bitmap background = BitmapFactory.decodeByteArray(epa.getOverlay(1).BinaryData, 0, epa.getOverlay(1).BinaryData.length);
        assertEquals(canvas.getWidth(), background.getWidth());
        assertEquals(0xFF336699, background.getPixel(10, 10));
        assertNotNull(epa.getOverlay(2));
        assertEquals(200, BitmapFactory.decodeByteArray(epa.getOverlay(3).BinaryData, 0, epa.getOverlay(3).BinaryData.length).getHeight());
        assertEquals(post + "&uniqueKey=" + key, new String(epa.getOverlay(4).BinaryData));
        assertEquals(10000, epa.getHead().RecordLength);
    }

    @Test
    public void uploadAtOnceThenThePlatformNotesTheRecordedPicture() throws Exception {
        startPlatform();
        File snap = snap();
        File uploaded = new File(kept, key(snap) + ".epa");
        Activity draw = draw(snap, "up");
        // The note stays empty for a picture the platform has not seen.
        assertEquals("", ((TextView) draw.findViewById(Draw_Important_Note)).getText().toString());
        touch(draw, Draw_Actionbar_States_State);
        stroke(draw.findViewById(Draw_Canvas), 20, 30, 60, 30, 100, 30);
        touch(draw, Draw_Actionbar_States_Save);
        // The positive button uploads directly. The platform stores the file under the key, and no
        // local copy is kept.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE, "直接上传");
        await(() -> uploaded.isFile() && draw.isFinishing());
        assertFalse(new File(Lessons.STORAGE, "up.epa").exists());
        DotEPAFactory epa = DotEPAFactory.parseEPAFile(uploaded);
        // One stroke of three points gives four actions, and with no color chosen the first
        // carries red.
        assertEquals(4, epa.getEPAAction().size());
        assertEquals(Color.RED, epa.getEPAAction().get(0).ResId);
        assertEquals(post + "&uniqueKey=" + uploaded.getName().replace(".epa", ""), new String(epa.getOverlay(4).BinaryData));

        // Once the platform holds this key, a new drawing of the same picture shows the warning
        // note.
        TextView note = draw(snap(), "again").findViewById(Draw_Important_Note);
        await(() -> note.getText().toString().equals("该题已录过，不能重复录制！"));

        // The post URL names a command the platform refuses, so the upload fails, the file stays
        // local and the activity still finishes.
        Activity refused = open(DrawActivity.class, drawIntent(snap(), "refused")
                .putExtra("PostUrl", post.replace("uploadScreenCapture", "none"))).get();
        StartApp.idle(1000);
        touch(refused, Draw_Actionbar_States_State);
        touch(refused, Draw_Actionbar_States_Save);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE, "直接上传");
        await(refused::isFinishing);
        assertTrue(new File(Lessons.STORAGE, "refused.epa").exists());
    }

    @Test
    public void backDiscardsAndLeavingOffersARetake() throws Exception {
        startPlatform();
        Set<Thread> timers = PlayJobsTest.timers();
        File snap = snap();
        // The toolbar back's neutral button keeps everything, while the hardware back offers to
        // discard, and discarding finishes without writing gone.epa.
        ActivityController<DrawActivity> gone = open(DrawActivity.class, drawIntent(snap, "gone"));
        StartApp.idle(1000);
        Activity draw = gone.get();
        touch(draw, Draw_Actionbar_States_State);
        stroke(draw.findViewById(Draw_Canvas), 20, 30, 60, 30);
        touch(draw, Draw_Actionbar_States_Back);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL, "取消");
        assertTrue(snap.exists());
        draw.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("放弃录制", shadowOf(dialog).getTitle().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE, "放弃");
        assertTrue(draw.isFinishing());
        assertFalse(new File(Lessons.STORAGE, "gone.epa").exists());
        gone.pause().stop().destroy();

        Intent intent = drawIntent(snap, "left");
        ActivityController<DrawActivity> controller = open(DrawActivity.class, intent);
        StartApp.idle(500);
        touch(controller.get(), Draw_Actionbar_States_State);
        // Leaving and returning while recording shows a dialog offering to record this title
        // again. Confirming starts DrawActivity with the same extras and finishes without writing
        // left.epa.
        controller.pause().stop().restart().resume();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("文件丢失", shadowOf(dialog).getTitle().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE, "重新录制left文件");
        Intent retake = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(DrawActivity.class.getName(), retake.getComponent().getClassName());
        assertExtras(retake, snap.getPath(), post, "left");
        assertTrue(controller.get().isFinishing());
        assertFalse(new File(Lessons.STORAGE, "left.epa").exists());
        controller.pause().stop().destroy();
        // None of the timer threads started during this test is still alive.
        assertEquals(0, PlayJobsTest.timersLeft(timers));
        // The retake opened after its picture is deleted must finish on its own and record no
        // crash.
        assertTrue(snap.delete());
        Activity lost = open(DrawActivity.class, retake).get();
        StartApp.idle(300);
        assertTrue(lost.isFinishing());
        assertEquals(List.of(), StartApp.crashes);
    }

    @Test
    public void cropSavesTheFramedPicture() throws Exception {
        // The left half is red and the right half blue, so a shifted or scaled frame would mix the
        // two sample points.
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        canvas.drawRect(100, 0, 200, 100, blue);
        File in = new File(Lessons.TEMP, "in.png"), out = new File(Lessons.TEMP, "out.jpg");
        try (FileOutputStream stream = new FileOutputStream(in)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        Activity crop = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("url", in.getPath()).putExtra("savePath", out.getPath())).get();
        // OK saves the full 200×100 frame as a JPEG, and near() absorbs its lossy colors. The
        // result carries the save path in "url".
        crop.findViewById(cropOk).performClick();
        Bitmap saved = decode(out);
        assertEquals(200, saved.getWidth());
        assertEquals(100, saved.getHeight());
        assertTrue(near(saved.getPixel(50, 50), Color.RED) && near(saved.getPixel(150, 50), Color.BLUE));
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertEquals(out.getPath(), shadowOf(crop).getResultIntent().getStringExtra("url"));
        assertTrue(crop.isFinishing());

        // A save path inside a folder that does not exist gives RESULT_CANCELED.
        Activity failed = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("url", in.getPath()).putExtra("savePath", new File(Lessons.TEMP, "none/out.jpg").getPath())).get();
        failed.findViewById(cropOk).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
    }

    /**
     * Each call makes a new folder for uploads. The post URL has no uniqueKey; the saved lesson
     * carries it with &uniqueKey= and the picture's key added.
     */
    private void startPlatform() throws Exception {
        kept = folder.newFolder();
        platform = CloudPlatform.start(0, kept);
        post = platform.base() + "service/com.ch.exam.courseware.CourseWareService?_cmd=uploadScreenCapture";
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = StartApp.launch(type, intent);
        started.add(controller);
        return controller;
    }

    private static File snap() throws Exception {
        File snap = new File(Lessons.TEMP, "snap.png");
        Files.write(snap.toPath(), Lessons.png(200, 150, 0xFF336699));
        return snap;
    }

    private Intent drawIntent(File snap, String title) {
        return new Intent(RuntimeEnvironment.getApplication(), DrawActivity.class)
                .putExtra("Snap", snap.getPath()).putExtra("PostUrl", post).putExtra("Title", title);
    }

    /**
     * Waits one second after launch before returning the activity.
     */
    private Activity draw(File snap, String title) throws Exception {
        Activity draw = open(DrawActivity.class, drawIntent(snap, title)).get();
        StartApp.idle(1000);
        return draw;
    }

    private static Bitmap decode(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * The first 16 hex digits (8 bytes) of the file's SHA-1, which are both the uniqueKey and the
     * uploaded file's name.
     */
    private static String key(File picture) throws Exception {
        byte[] sha = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(picture.toPath()));
        return HexFormat.of().formatHex(sha).substring(0, 16);
    }

    private static void assertExtras(Intent intent, String snap, String postUrl, String title) {
        Bundle extras = intent.getExtras();
        assertEquals(snap, extras.getString("Snap"));
        assertEquals(postUrl, extras.getString("PostUrl"));
        assertEquals(title, extras.getString("Title"));
    }

    /**
     * Checks the button's label before clicking, then drains the main looper so the click's
     * effects have run.
     */
    private static void click(AlertDialog dialog, int which, String label) {
        assertEquals(label, dialog.getButton(which).getText().toString());
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Fails unless the view consumed the ACTION_DOWN.
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
    }

    /**
     * After layout, the menu must have a width and lie entirely inside the decor view.
     */
    private static void assertOnScreen(Activity activity, int menuId) {
        shadowOf(Looper.getMainLooper()).idle();
        View menu = activity.findViewById(menuId), window = activity.getWindow().getDecorView();
        int[] at = new int[2];
        menu.getLocationInWindow(at);
        assertTrue(menu.getWidth() > 0 && at[0] >= 0 && at[1] >= 0
                && at[0] + menu.getWidth() <= window.getWidth() && at[1] + menu.getHeight() <= window.getHeight());
    }

        /**
         * Sends DOWN at the first point, MOVE at each later one, then UP again at the last. For xy
         * 20,30,60,30,100,30: i 0 is DOWN (20,30), i 2 and 4 are MOVE, and i 6 is UP, clamped to
         * (100,30).
         */
        private static void stroke(View view, int... xy) throws InterruptedException {
        for (int i = 0; i <= xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < xy.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[Math.min(i, xy.length - 2)], xy[Math.min(i + 1, xy.length - 1)], 0));
            Thread.sleep(30);
        }
        // An extra 100 ms after the UP gives the stroke time to finish.
        Thread.sleep(100);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Fails if idleUntil does not see the condition within 10000 ms.
        assertTrue(StartApp.idleUntil(condition, 10000));
    }

    private static boolean near(int color, int expected) {
        // Compares the four 8-bit channels and fails if any differs by more than 40. For example,
        // 0x660010F0 against 0x640000FF differs by 2, 0, 16 and 15, so it is near.
        for (int shift = 0; shift < 32; shift += 8)
            if (Math.abs((color >>> shift & 0xFF) - (expected >>> shift & 0xFF)) > 40)
                return false;
        return true;
    }
}
