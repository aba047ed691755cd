/*
 * Checks DotEPAFactory's file format by writing a known file and reading it back, by patching
 * single header and overlay fields of that file, and by writing into a folder that doesn't exist.
 * A parse of damaged bytes is expected to give null rather than throw. A failed write is expected
 * to throw IOException.
 */
package com.ch.weilesson;

import static org.junit.Assert.*;

import com.ch.weilesson.adapter.DotEPAFactory;
import com.ch.weilesson.adapter.EPAAction;
import com.ch.weilesson.adapter.EPAHead;
import com.ch.weilesson.adapter.EPAOverlay;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

public class EpaFormatTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * The sample holds three actions and four overlays, including two overlays with id 2, one with
     * no data, and a record length of 12345 at 320x400.
     */
    private File good() throws Exception {
        DotEPAFactory epa = DotEPAFactory.newEPAFile();
        epa.addEPAAction(new EPAAction(1, 0, 0, 10, 20, 0.5f, 0xFFFF0000, 3));
        epa.addEPAAction(new EPAAction(3, 250, 1, -4, 7000, 1f, 0x6400FF00, 2));
        epa.addEPAAction(new EPAAction(4, 99999, 2, 0, 0, 0f, 0, 0));
        epa.addOverlay(new EPAOverlay(2, "first".getBytes()));
        epa.addOverlay(new EPAOverlay(4, new byte[0]));
        epa.addOverlay(new EPAOverlay(2, "second".getBytes()));
        epa.addOverlay(new EPAOverlay(1, new byte[] {0, -1, 127, -128}));
        File file = dir.newFile();
        epa.MakeFile(12345, file, 320, 400);
        return file;
    }

    @Test
    public void fileWrittenParsesBackWhole() throws Exception {
        DotEPAFactory epa = DotEPAFactory.parseEPAFile(good());
        EPAHead h = epa.getHead();
        // The header counts must match what was added: three actions and four overlays, duplicates
        // included.
        assertArrayEquals(new int[] {3, 3, 12345, 4, 320, 400},
                new int[] {h.Version, h.ActionCount, h.RecordLength, h.EPAOverlayCount, h.Width, h.Height});
        EPAAction a = epa.getEPAAction().get(1);
        assertEquals(3, epa.getEPAAction().size());
        assertArrayEquals(new int[] {3, 250, 1, -4, 7000, 0x6400FF00, 2},
                new int[] {a.ActionId, a.RelativeTime, a.Type, a.X, a.Y, a.ResId, a.ExtData});
        assertEquals(1f, a.P, 0);
        assertEquals(0.5f, epa.getEPAAction().get(0).P, 0);
        assertEquals(99999, epa.getEPAAction().get(2).RelativeTime);
        assertEquals(4, epa.getOverlay().size());
        // With two overlays under id 2, the lookup returns the one added first, and an id never
        // added gives null.
        assertEquals("first", new String(epa.getOverlay(2).BinaryData));
        assertEquals(0, epa.getOverlay(4).BinaryData.length);
        assertArrayEquals(new byte[] {0, -1, 127, -128}, epa.getOverlay(1).BinaryData);
        assertNull(epa.getOverlay(3));
    }

    @Test
    public void damagedFilesAreRejected() throws Exception {
        byte[] ok = Files.readAllBytes(good().toPath());
        // Offsets as the patches use them: a 28-byte header followed by 32-byte actions, so the
        // first overlay starts at 28 + 3 * 32 = 124, and rest is everything after the header.
        int overlay = 28 + 3 * 32, rest = ok.length - 28;
        byte[][] bad = {
                patch(ok, 0, 'X' << 24 | 'P' << 16 | 'A' << 8 | 'F'),
                patch(ok, 4, 2),
                patch(ok, 8, rest / 32 + 1),
                patch(ok, 8, -1),
                patch(ok, 16, 5),
                patch(ok, 16, -1),
                patch(ok, overlay + 4, rest),
                patch(ok, overlay + 4, -1),
                Arrays.copyOf(ok, ok.length - 1),
                Arrays.copyOf(ok, 40),
        };
        // The unpatched bytes must parse, so each null below comes from its patch alone.
        assertNotNull(DotEPAFactory.parseEPAFile(write(ok)));
        for (int i = 0; i < bad.length; i++)
            assertNull("bad file " + i, DotEPAFactory.parseEPAFile(write(bad[i])));
    }

    @Test
    public void aFailedWriteIsReported() {
        // The parent folder "none" doesn't exist, so MakeFile has nowhere to create the file.
        File lost = new File(dir.getRoot(), "none/lost.epa");
        assertThrows(IOException.class, () -> DotEPAFactory.newEPAFile().MakeFile(1, lost, 1, 1));
    }

    private static byte[] patch(byte[] ok, int at, int value) {
        byte[] b = ok.clone();
        // ByteBuffer writes big-endian by default, so the patches expect the format to store its
        // ints big-endian.
        ByteBuffer.wrap(b).putInt(at, value);
        return b;
    }

    private File write(byte[] bytes) throws Exception {
        File f = dir.newFile();
        Files.write(f.toPath(), bytes);
        return f;
    }
}
