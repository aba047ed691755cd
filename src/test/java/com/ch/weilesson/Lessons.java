package com.ch.weilesson;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.ch.weilesson.adapter.DotEPAFactory;
import com.ch.weilesson.adapter.EPAAction;
import com.ch.weilesson.adapter.EPAOverlay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

/** Test data: lesson files written through the app's own DotEPAFactory, in the app's folder. */
final class Lessons {
    /**
     * The tests read and write lessons here directly, in the folder the list shows.
     */
    static final File STORAGE = new File("/sdcard/data/wlesson");
    static final File TEMP = new File(STORAGE, "tmp");

    /** Empties the lesson folder and its temp folder, leaving both in place. */
    static void clean() {
        // Creating both folders keeps listFiles below from returning null. Subfolders are left in
        // place.
        TEMP.mkdirs();
        for (File dir : new File[] {STORAGE, TEMP})
            for (File file : dir.listFiles())
                if (file.isFile())
                    file.delete();
    }

    /** A lesson of 320x400 with a white background, a thumbnail of the given colour and the upload address. */
    static File write(String title, String postUrl, int recordLength, int thumbColor, EPAAction... actions) throws IOException {
        DotEPAFactory epa = DotEPAFactory.newEPAFile();
        epa.addOverlay(new EPAOverlay(1, png(320, 400, 0xFFFFFFFF)));
        epa.addOverlay(new EPAOverlay(2, "#!AMR\n".getBytes()));
        epa.addOverlay(new EPAOverlay(3, png(60, 200, thumbColor)));
        // Overlay 4 holds the upload address. The list tests pass an empty one for a lesson that
        // must not be sent.
        epa.addOverlay(new EPAOverlay(4, postUrl.getBytes()));
        for (EPAAction action : actions)
            epa.addEPAAction(action);
        File file = new File(STORAGE, title + ".epa");
        // recordLength is in milliseconds. The list shows 125000 as 02:05.
        epa.MakeFile(recordLength, file, 320, 400);
        return file;
    }

    /** Runs the step while a plain file stands at the lesson folder's path, so that it can't be listed. */
    static void unlistable(Callable<?> step) throws Exception {
        File moved = new File(STORAGE.getPath() + ".moved");
        // With a plain file at the folder's path, listing it returns null. If the swap cannot be
        // made, this throws before the step runs.
        if (!STORAGE.renameTo(moved) || !STORAGE.createNewFile())
            throw new IOException("cannot replace " + STORAGE);
        try {
            step.call();
        } finally {
            // The folder is put back even when the step throws.
            STORAGE.delete();
            moved.renameTo(STORAGE);
        }
    }

    static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
