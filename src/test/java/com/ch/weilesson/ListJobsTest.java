/*
 * Drives the app's list screens in Robolectric with StartApp's host helpers, using lesson files
 * written by Lessons and, where a server is needed, a local CloudPlatform. Each test launches
 * ListActivity through launchList, which keeps the controller so tearDown can destroy it, then
 * acts on its views with touch or performClick. It lets app time pass through StartApp.idle or
 * until, and checks files, list items, toasts, dialogs, preferences and started intents. Before
 * each test the host is prepared and the lesson folder is emptied.
 */
package com.ch.weilesson;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ch.weilesson.activity.ListActivity;
import com.ch.weilesson.activity.SelectLocalActivity;
import com.ch.weilesson.activity.SplashActivity;
import com.ch.weilesson.host.CloudPlatform;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListJobsTest {
    @Rule
    public TemporaryFolder kept = new TemporaryFolder();
    /**
     * The toast text the app is expected to show when a platform address fails.
     */
    private static final String FAIL = "连接失败，请设置为云平台的连接地址！";
    private ActivityController<? extends Activity> controller;
    private CloudPlatform platform;

    @Before
    public void setUp() {
        StartApp.prepareHost();
        Lessons.clean();
    }

    @After
    public void tearDown() {
        // Only the last controller is kept; a test that launches twice destroys the earlier one
        // itself.
        if (controller != null)
            controller.pause().stop().destroy();
        if (platform != null)
            platform.stop();
    }

    @Test
    public void launcherShowsSplashThenListAfterTwoSeconds() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        String name = pm.resolveActivity(launch, 0).activityInfo.name;
        controller = StartApp.launch(Class.forName(name).asSubclass(Activity.class), launch);
        Activity splash = controller.get();
        assertTrue(splash instanceof SplashActivity);
        // Nothing has started at 1.9 seconds of app time, but by 2.1 seconds ListActivity has
        // started and the splash is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        assertFalse(splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void listShowsThumbnailNameAndDurationOfEachLesson() throws Exception {
        // Durations come from the record length in milliseconds: 125000 is 02:05, 9000 is 00:09,
        // and 3900000 is 65:00, so minutes are not folded into hours.
        Lessons.write("first", "", 125000, 0xFFFF0000);
        Lessons.write("second lesson", "", 9000, 0xFF00FF00);
        Lessons.write("third", "", 3900000, 0xFF0000FF);
        // An empty .epa file must be left out of the list, which is why three items are expected.
        Files.write(new File(Lessons.STORAGE, "broken.epa").toPath(), new byte[0]);
        ListActivity list = launchList();
        assertEquals(3, items(list).getChildCount());
        Map<String, String> durations = new HashMap<>();
        Map<String, Integer> colours = new HashMap<>();
        for (int i = 0; i < 3; i++) {
            View item = items(list).getChildAt(i);
            String label = text(item, R.id.List_Items_Item_Label);
            durations.put(label, text(item, R.id.List_Items_Item_Duration));
            ImageView preview = item.findViewById(R.id.List_Items_Item_Preview);
            Bitmap thumb = ((BitmapDrawable) preview.getDrawable()).getBitmap();
            assertEquals(60, thumb.getWidth());
            // The thumbnails are 60x200, so (30, 100) is their centre pixel.
            colours.put(label, thumb.getPixel(30, 100));
        }
        assertEquals(Map.of("first", "02:05", "second lesson", "00:09", "third", "65:00"), durations);
        assertEquals(Map.of("first", 0xFFFF0000, "second lesson", 0xFF00FF00, "third", 0xFF0000FF), colours);
        controller.pause().stop().destroy();
        // With a plain file in the folder's place the list must open empty instead of failing.
        Lessons.unlistable(() -> {
            assertEquals(0, items(launchList()).getChildCount());
            return null;
        });
    }

    @Test
    public void renameLessonFromItsLabel() throws Exception {
        File old = Lessons.write("old name", "", 5000, 0xFFFF0000);
        Lessons.write("other", "", 5000, 0xFF00FF00);
        byte[] bytes = Files.readAllBytes(old.toPath());
        ListActivity list = launchList();
        item(list, "old name").findViewById(R.id.List_Items_Item_Label).performClick();
        // Lets the dialog opened by the label click come up before it is looked up.
        StartApp.idle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("new name");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.idle(100);
        File renamed = new File(Lessons.STORAGE, "new name.epa");
        assertFalse(old.exists());
        // Renaming must keep the content byte for byte and leave the list at two items.
        assertArrayEquals(bytes, Files.readAllBytes(renamed.toPath()));
        assertEquals(2, items(list).getChildCount());
        assertTrue(item(list, "new name") != null && item(list, "other") != null);
    }

    @Test
    public void uploadLessonFromListAndRefuseLessonWithoutAddress() throws Exception {
        File folder = kept.newFolder();
        platform = CloudPlatform.start(0, folder);
        String post = platform.base() + "service/com.ch.exam.courseware.CourseWareService?_cmd=uploadScreenCapture";
        // The lesson's overlay 4 holds the post URL with uniqueKey=KEY7, so the platform is
        // expected to store it as KEY7.epa.
        File lesson = Lessons.write("to upload", post + "&uniqueKey=KEY7", 125000, 0xFFFF0000);
        File local = Lessons.write("no address", "", 9000, 0xFF00FF00);
        // Replacing the command gives an address the platform refuses, so the file and its item
        // must stay after the progress dialog closes.
        File refused = Lessons.write("refused", post.replace("uploadScreenCapture", "none"), 9000, 0xFF0000FF);
        byte[] bytes = Files.readAllBytes(lesson.toPath());
        ListActivity list = launchList();
        touch(item(list, "to upload").findViewById(R.id.List_Items_Item_Upload));
        until(() -> item(list, "to upload") == null);
        assertArrayEquals(bytes, Files.readAllBytes(new File(folder, "KEY7.epa").toPath()));
        assertFalse(lesson.exists());
        assertEquals(2, items(list).getChildCount());
        touch(item(list, "refused").findViewById(R.id.List_Items_Item_Upload));
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(refused.exists() && item(list, "refused") != null);
        // An empty post URL must only give a toast; the final count checks that the platform
        // folder holds the single successful upload.
        touch(item(list, "no address").findViewById(R.id.List_Items_Item_Upload));
        until(() -> "无法执行上传操作".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(local.exists());
        assertTrue(item(list, "no address") != null);
        assertEquals(1, folder.list().length);
    }

    @Test
    public void settingsStoresWorkingPlatformAddressAndKeepsItOnFailure() throws Exception {
        // A working address is stored under "url" in the "weilesson" preferences, and a failing
        // one leaves the stored value in place.
        platform = CloudPlatform.start(0, kept.newFolder());
        ListActivity list = launchList();
        setAddress(list, platform.base());
        until(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(platform.base(), prefs().getString("url", null));
        setAddress(list, platform.base() + "nope/");
        until(() -> FAIL.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(platform.base(), prefs().getString("url", null));
    }

    @Test
    public void addOpensStoredPlatformInBrowserAndFinishes() throws Exception {
        // The stored address is opened with ACTION_VIEW, and the list finishes.
        prefs().edit().putString("url", "http://cloud.school.example/portal/").commit();
        ListActivity list = launchList();
        touch(list.findViewById(R.id.List_Actionbar_Actions_Add));
        Intent browser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://cloud.school.example/portal/"), browser.getData());
        assertTrue(list.isFinishing());
    }

    @Test
    public void finishClosesList() throws Exception {
        ListActivity list = launchList();
        assertFalse(list.isFinishing());
        touch(list.findViewById(R.id.List_Actionbar_Actions_Finesh));
        assertTrue(list.isFinishing());
    }

    @Test
    public void localEntryStartsSelectLocalWithPostUrlAndTitle() throws Exception {
        ListActivity list = launchList();
        touch(list.findViewById(R.id.List_FloatingMenu_Selection));
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(SelectLocalActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("PostUrl").contains("_cmd=uploadScreenCapture"));
        // The title must be "ee" followed by one or two digits.
        assertTrue(next.getStringExtra("Title").matches("ee\\d{1,2}"));
    }

    private ListActivity launchList() {
        // Goes through StartApp.launch so the list gets surfaces, permission grants and window
        // focus as on a phone.
        ActivityController<ListActivity> list = StartApp.launch(ListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ListActivity.class));
        controller = list;
        return list.get();
    }

    private void setAddress(ListActivity list, String address) throws Exception {
        touch(list.findViewById(R.id.List_Actionbar_Actions_Settings));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText(address);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.idle(100);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("weilesson", Context.MODE_PRIVATE);
    }

    private static ViewGroup items(Activity list) {
        return list.findViewById(R.id.List_Items);
    }

    /**
     * Returns null when no item has the label, which lets until wait for an item to disappear.
     */
    private static View item(Activity list, String name) {
        for (int i = 0; i < items(list).getChildCount(); i++)
            if (name.equals(text(items(list).getChildAt(i), R.id.List_Items_Item_Label)))
                return items(list).getChildAt(i);
        return null;
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /**
     * Depth first, the root included, returning the first view of the type found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    private static void touch(View view) {
        // Sends only an ACTION_DOWN at (1, 1) with no ACTION_UP, so the tests that use it expect
        // these controls to act on the down event alone.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private static void until(BooleanSupplier condition) throws Exception {
        // Lets up to 10 seconds of app time pass, and fails the test if the condition never holds.
        assertTrue(StartApp.idleUntil(condition, 10000));
    }
}
