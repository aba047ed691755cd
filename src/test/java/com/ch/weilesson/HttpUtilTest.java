/*
 * Tests HttpUtil against a CloudPlatform served locally with its files in a temporary folder. Each
 * test starts from a cleaned lesson folder holding one solid-colour PNG, whose key is the first 16
 * hex digits of its SHA-1. The image-key test follows the status from not yet uploaded to
 * uploaded. The key-task tests record a lesson through a Painter and read back the post URL stored
 * as overlay 4.
 */
package com.ch.weilesson;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import com.ch.weilesson.adapter.DotEPAFactory;
import com.ch.weilesson.host.CloudPlatform;
import com.ch.weilesson.painter.Painter;
import com.ch.weilesson.util.HttpUtil;
import com.zallato.AiER_Renderer.renderer.PainterRender;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpUtilTest {
    @Rule
    public TemporaryFolder kept = new TemporaryFolder();
    private CloudPlatform platform;
    private PainterRender render;
    private File png;
    private String key;

    @Before
    public void setUp() throws Exception {
        StartApp.prepareHost();
        Lessons.clean();
        platform = CloudPlatform.start(0, kept.getRoot());
        png = new File(Lessons.TEMP, "snap.png");
        Files.write(png.toPath(), Lessons.png(90, 70, 0xFF3366AA));
        // 16 hex digits are the first 8 bytes of the SHA-1 of the PNG file's bytes.
        key = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(png.toPath()))).substring(0, 16);
    }

    @After
    public void tearDown() {
        platform.stop();
        // The render exists only in tests that called overlay4, and is released here.
        if (render != null)
            render.Recycle();
    }

    @Test
    public void padLeftFillsWithZeros() {
        // Shorter input is padded with zeros, input of exactly the width is returned as it is, and
        // longer input throws.
        assertEquals("00042", HttpUtil.padLeft("42", 5));
        assertEquals("abc", HttpUtil.padLeft("abc", 3));
        assertThrows(RuntimeException.class, () -> HttpUtil.padLeft("123456", 5));
    }

    @Test
    public void imageKeyTurnsTo100OnceTheLessonIsUploaded() throws Exception {
        String ask = platform.base() + "wx/haoLearn/getImageKey2.jspx";
        // The expected replies are status 0 for a known image not yet uploaded, status -1 with an
        // empty key for a missing file, and status 100 once a lesson was sent under the key.
        assertArrayEquals(new String[] {"0", key}, HttpUtil.getImageKey(png.getPath(), ask));
        assertArrayEquals(new String[] {"-1", ""}, HttpUtil.getImageKey(new File(Lessons.TEMP, "none.png").getPath(), ask));
        File lesson = Lessons.write("one", "", 1000, 0xFFFF0000);
        HttpUtil.sendFile(platform.base() + "service/com.ch.exam.courseware.CourseWareService"
                + "?_cmd=uploadScreenCapture&uniqueKey=" + key, lesson);
        assertArrayEquals(new String[] {"100", key}, HttpUtil.getImageKey(png.getPath(), ask));
        // The platform stores the upload byte for byte as key.epa in its folder.
        assertArrayEquals(Files.readAllBytes(lesson.toPath()), Files.readAllBytes(new File(kept.getRoot(), key + ".epa").toPath()));
        assertArrayEquals(new String[] {"-1", ""}, HttpUtil.getImageKey(png.getPath(), closed() + "wx/haoLearn/getImageKey2.jspx"));
    }

    @Test
    public void keyTaskAsksTheHostOfThePostUrl() throws Exception {
        String post = platform.base() + "service/com.ch.exam.courseware.CourseWareService?_cmd=uploadScreenCapture";
        // A post URL without a key gets the image key appended. A URL that already carries one
        // stays as given, even though it points at a port with nothing listening.
        assertEquals(post + "&uniqueKey=" + key, overlay4(post));
        String keyed = closed() + "a/b?_cmd=uploadScreenCapture&uniqueKey=K1";
        assertEquals(keyed, overlay4(keyed));
    }

    private String overlay4(String postUrl) throws Exception {
        render = new PainterRender(RuntimeEnvironment.getApplication());
        // The render is given a size and its surface callbacks are fired so the Painter has a
        // surface to draw on.
        render.layout(0, 0, 100, 50);
        StartApp.createSurfaces(render);
        Painter painter = Painter.init(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888), render, postUrl);
        // Waits up to 9 seconds for the background result, then idles the main looper so work
        // posted there runs before the recording starts.
        HttpUtil.ImageKeyTask(new TextView(RuntimeEnvironment.getApplication()), png.getPath(), postUrl, painter).execute().get(9, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        painter.getRecorder().Start();
        File out = new File(Lessons.STORAGE, "keyed.epa");
        // Stopping writes the recording to out, and its overlay 4 holds the post URL the Painter
        // ended up with.
        painter.getRecorder().Stop(out);
        return new String(DotEPAFactory.parseEPAFile(out).getOverlay(4).BinaryData);
    }

    private static String closed() throws Exception {
        // The port is free when bound and is closed again on return, so the URL normally reaches
        // nothing and requests to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }
}
