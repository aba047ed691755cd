package com.ch.weilesson;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zallato.AiER_Renderer.renderer.PainterRender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The start: runs the app in Robolectric the way a phone would, from its launcher activity, or
 * from a lesson link given as -Dlink=edupaint://... as a browser would open it. It does the host's
 * part only (storage mounted, permissions granted when asked, window focus, surfaces created, page
 * loads finished, media length, the main looper run on app time), and for each screen it reaches
 * prints the activity's name and the texts it shows and saves target/screen-N-Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        prepareHost();
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Without -Dlink the launcher activity starts. With it, a browsable VIEW intent is sent,
        // as a browser would send for the link.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty() ? pm.getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // At most six screens are visited, so a chain of activities that keeps starting new ones
        // still ends.
        for (int screen = 1; intent != null && screen <= 6; screen++) {
            ResolveInfo target = pm.resolveActivity(intent, 0);
            // Nothing here resolves the intent, so it is taken as leaving for another app.
            if (target == null) {
                System.out.println("leaves the app: " + intent);
                break;
            }
            ActivityController<? extends Activity> controller =
                    launch(Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent);
            Activity activity = controller.get();
            // Each WebViewClient is told its page finished, which is the host's part after a load.
            finishPageLoads(activity.getWindow().getDecorView());
            ShadowActivity shadow = shadowOf(activity);
            // This allows up to 5 s of app time for the screen to start the next one. If none
            // does, the walk ends after this screen.
            idleUntil(() -> shadow.peekNextStartedActivity() != null, 5000);
            show(activity, screen);
            // This takes the intent off the queue so it is not seen twice. A null intent ends the
            // loop.
            intent = shadow.getNextStartedActivity();
            // The old screen is torn down before the next one starts.
            controller.pause().stop().destroy();
        }
    }

    /** Exceptions that ended one of the app's threads: on a phone, each ends the app. */
    static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    /** The phone's own state: storage mounted, a length for every piece of media, crashes noted. */
    static void prepareHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a length of 10000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The list is static, so it is cleared for each run.
        crashes.clear();
        // The handler only records and prints the exception. The JVM carries on, so crashes can be
        // checked afterwards.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            crashes.add(e);
            e.printStackTrace();
        });
    }

    /** Starts an activity as the system does: shown, its surfaces created, permissions granted, focused. */
    static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        // After setup() the views are laid out, so surfaces get real sizes.
        createSurfaces(controller.get().getWindow().getDecorView());
        grantPermissions(controller.get());
        // Focus comes last, once surfaces and permissions are in place.
        return controller.windowFocusChanged(true);
    }

    /** Lets app time pass until the condition holds or the time is up; tells whether it holds. */
    static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is checked every 100 ms of app time, and once more at the end so a
        // condition met on the last step counts.
        for (long done = 0; done < millis && !condition.getAsBoolean(); done += 100)
            idle(100);
        return condition.getAsBoolean();
    }

    /** Lets app time pass on the main looper while the app's own threads run in real time. */
    static void idle(long millis) throws InterruptedException {
        for (long done = 0; done < millis; done += 100) {
            // The real sleep lets the app's own threads advance about as far as the main looper,
            // keeping both clocks roughly together.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static void grantPermissions(Activity activity) {
        // Only the last request is answered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // This drops the intent started for the permission request, so the walk does not take
            // it for the next screen.
            shadowOf(activity).getNextStartedActivity();
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            // The array is all zeros. 0 is PackageManager.PERMISSION_GRANTED, so every permission
            // reads as granted.
            int[] results = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    static void createSurfaces(View view) {
        if (view instanceof PainterRender) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((PainterRender) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                // Each callback gets created and then changed with the view's laid-out size, in
                // that order.
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        }
        for (View child : children(view))
            createSurfaces(child);
    }

    static void finishPageLoads(View view) {
        if (view instanceof WebView) {
            WebViewClient client = shadowOf((WebView) view).getWebViewClient();
            if (client != null)
                client.onPageFinished((WebView) view, shadowOf((WebView) view).getLastLoadedUrl());
        }
        for (View child : children(view))
            finishPageLoads(child);
    }

    private static void show(Activity activity, int screen) throws Exception {
        String name = activity.getClass().getSimpleName();
        StringBuilder texts = new StringBuilder();
        View root = activity.getWindow().getDecorView();
        collectTexts(root, texts);
        System.out.println("screen " + screen + ": " + name + texts);
        // The root must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        // Surface content is painted after the views, on top of them.
        drawSurfaces(root, canvas);
        // The target folder must exist. The path is relative to the working directory.
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen-" + screen + "-" + name + ".png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Hidden and gone views are skipped, along with everything under them.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(" | ").append(((TextView) view).getText());
        for (View child : children(view))
            collectTexts(child, texts);
    }

    /** The compositor's part: a surface shows the layers that its renderer composites. */
    private static void drawSurfaces(View view, Canvas canvas) {
        if (view instanceof PainterRender) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            canvas.save();
            // The canvas is moved to the view's place in the window and clipped to its size, so
            // the renderer draws in the view's own coordinates.
            canvas.translate(at[0], at[1]);
            canvas.clipRect(0, 0, view.getWidth(), view.getHeight());
            ((PainterRender) view).refreshLayer(canvas);
            canvas.restore();
        }
        for (View child : children(view))
            drawSurfaces(child, canvas);
    }

    private static Iterable<View> children(View view) {
        // This is a copy of the child list taken at call time. Views that are not groups give an
        // empty list.
        View[] children = new View[view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() : 0];
        for (int i = 0; i < children.length; i++)
            children[i] = ((ViewGroup) view).getChildAt(i);
        return Arrays.asList(children);
    }
}
