/*
 * Sets up each Robolectric test with IcoApp launched through its full activity lifecycle and ends
 * it after the test. Before a test it keeps the main frame and its jid, runs the main looper and
 * empties the command queue, so startup commands are not seen by the test. After a test it pauses,
 * stops and destroys the activity, then waits up to 5 s for the app thread. Static helpers read
 * the command queue, build spec strings, drive the main looper, send touches, write PNGs, draw
 * views and encode binary command lists.
 */
package it.velreto.icolib;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Launches IcoApp as Android does before each test, and ends it after. */
@RunWith(RobolectricTestRunner.class)
public abstract class IcoTestBase {

    protected ActivityController<IcoApp> controller;
    protected IcoApp app;
    protected IcoMainFrame frame;
    protected int frameJid;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(IcoApp.class).setup();
        app = controller.get();
        frame = IcoApp.iMain_GetMainFrame();
        frameJid = frame.getJid();
        // Runs the tasks posted during setup first, so the commands they queue are drained here as
        // well.
        idle();
        commands();
    }

    @After
    public void end() throws InterruptedException {
        controller.pause().stop().destroy();
        // The join waits at most 5 s and returns even if the thread is still alive.
        IcoApp.appThread.join(5000);
    }

    /** Takes the queued commands as the engine does. */
    protected static List<IcoMsg> commands() {
        List<IcoMsg> list = new ArrayList<>();
        // Pulls until the queue returns null, which leaves it empty for the next check.
        for (IcoMsg msg = IcoApp.iMain_GetIcoCmd(); msg != null; msg = IcoApp.iMain_GetIcoCmd()) list.add(msg);
        return list;
    }

    /** The one queued command, checked against type, owner and parameters. */
    protected static IcoMsg command(int type, int owner) {
        List<IcoMsg> list = commands();
        // Puts the count in the message, so a failure shows how many commands were queued.
        org.junit.Assert.assertEquals("commands " + list.size(), 1, list.size());
        org.junit.Assert.assertEquals(type, list.get(0).getMsgType());
        org.junit.Assert.assertEquals(owner, list.get(0).getOwnerId());
        return list.get(0);
    }

    protected static String spec(String... keysAndValues) {
        StringBuilder s = new StringBuilder();
        // Reads the arguments as key/value pairs: spec("A", "1", "B", "2") gives "$A=1|||$B=2|||",
        // no arguments give "", and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) s.append('$').append(keysAndValues[i]).append('=').append(keysAndValues[i + 1]).append("|||");
        return s.toString();
    }

    protected static void idle() {
        // Runs only the main-looper tasks due now; idleFor also moves the clock forward so delayed
        // tasks run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void touch(View view, int action, float x, float y, long downTime) {
        // Every event of one gesture shares downTime, while the event time is the current uptime
        // and metaState is 0; the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Taps the middle of the view through the window that shows it, as a finger does. */
    protected static void tapInWindow(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // For a view at (10, 20) in the window, 100 wide and 40 high, the tap lands at (60, 40);
        // sending it to the root view lets normal hit-testing pick the target.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(view.getRootView(), MotionEvent.ACTION_DOWN, x, y, down);
        touch(view.getRootView(), MotionEvent.ACTION_UP, x, y, down);
        // 500 ms lets click and tap-timeout callbacks posted by the gesture run.
        idleFor(500);
    }

    /** Writes a solid PNG of the given size and colour. */
    protected static String png(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(IcoApp.iMain_GetTmpDataDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect; a second call with the same
            // name overwrites the file in the temp data dir.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** Draws the view into a bitmap of its size. */
    protected static Bitmap draw(View view) {
        // The view must already be laid out: a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Builds a command list: an opcode byte, then its int arguments big-endian, or raw text. */
    protected static final class Cmds {
        private final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

        Cmds op(int code, int... args) {
            out.write(code);
            for (int arg : args) {
                // ByteArrayOutputStream.write keeps only the low 8 bits, so these four writes give
                // the int's bytes from high to low: op(106, 10) gives 106, 0, 0, 0, 10.
                out.write(arg >>> 24);
                out.write(arg >>> 16);
                out.write(arg >>> 8);
                out.write(arg);
            }
            return this;
        }

        Cmds text(String text) {
            // Uses the platform default charset.
            out.writeBytes(text.getBytes());
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }

        java.nio.ByteBuffer buffer() {
            // Each call wraps a new copy of the bytes, with its position at 0.
            return java.nio.ByteBuffer.wrap(bytes());
        }
    }
}
