/*
 * Covers IcoSnd loading a sound from a buffer or a file and playing it, and IcoCmdTable keeping
 * its rows and their values together through inserts and removals. Playback runs on Robolectric's
 * shadow MediaPlayer, which needs media info set up for the file before it can play.
 */
package it.velreto.icolib;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

public class ServicesTest extends IcoTestBase {

    @Test
    public void soundFromABufferPlaysAndIsDeletedAfterwards() throws Exception {
        IcoSnd snd = new IcoSnd();
        // Only the first 3 of the 4 bytes are written, to a file named after the sound's JID in
        // the temp data dir; -1 means success.
        assertEquals(-1, IcoSnd.ReadFromBuffer(snd.GetJID(), 3, ByteBuffer.wrap(new byte[] {7, 8, 9, 10})));
        File file = new File(IcoApp.iMain_GetTmpDataDir(), snd.GetJID() + ".ogg");
        assertArrayEquals(new byte[] {7, 8, 9}, Files.readAllBytes(file.toPath()));
        // Gives the shadow player a 500 ms duration for that file, so it can prepare and finish.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        assertEquals(-1, snd.Play());
        // Waits up to 100 × 20 ms = 2 s for playback to start, running the main looper each round.
        for (int i = 0; i < 100 && IcoSnd.IsPlaying() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(IcoSnd.IsPlaying().isPlaying());
        // 600 ms is past the 500 ms duration, after which nothing is playing and the buffer's file
        // has been deleted.
        idleFor(600);
        assertNull(IcoSnd.IsPlaying());
        assertFalse(file.exists());
    }

    @Test
    public void soundFromAFile() throws Exception {
        IcoSnd snd = new IcoSnd();
        File file = new File(IcoApp.iMain_GetTmpDataDir(), "kept.ogg");
        Files.write(file.toPath(), new byte[] {1});
        assertEquals(-1, snd.ReadFromFile(file.getPath()));
        // A missing file gives 0, as does a buffer for a JID that is not known.
        assertEquals(0, snd.ReadFromFile(file.getPath() + ".missing"));
        assertEquals(0, IcoSnd.ReadFromBuffer(-7, 1, ByteBuffer.wrap(new byte[] {1})));
    }

    @Test
    public void cmdTableKeepsItsListsInStep() {
        IcoCmdTable table = new IcoCmdTable(app, 15, frameJid, "");
        assertSame(table, IcoApp.iMain_GetJavaObj(table.getObjId()));
        table.insertItem(1, -2, "one");
        table.insertItem(2, -2, "two");
        table.insertItem(0, -1, "zero");
        table.insertItem(1, 1, "one again");
        // zero, one again, one, two
        assertEquals(2, table.indexOfId(1));
        assertEquals(-1, table.indexOfId(9));
        // New rows read -1 for the other value and -100 for the extra value.
        assertEquals(-1, table.getOtherValue(2));
        assertEquals(-100, table.getExtraValue(2));
        table.setOtherValue(2, 5);
        assertEquals(5, table.getOtherValue(2));
        table.setExtraValue(2, 8);
        assertEquals(8, table.getExtraValue(2));
        // Removes by position, so "one again" at position 1 goes while ids 1 and 2 move up.
        table.removeItem(1);
        // zero, one, two
        assertEquals(1, table.indexOfId(1));
        assertEquals(2, table.indexOfId(2));
        // The value set before the removal still reads back at 2 after it.
        assertEquals(5, table.getOtherValue(2));
        table.removeItem(1);
        assertEquals(-1, table.indexOfId(1));
        assertEquals(1, table.indexOfId(2));
    }
}
