/*
 * Checks IcoApp's hub duties on a Robolectric activity. Startup builds the main frame, the screen
 * layers and the engine thread; a configuration change keeps the activity, the thread and the
 * registry; destroy ends the thread and the activity finishes. The other tests cover the jid
 * registry in both directions, attaching views by parent jid, the ordered command queue and
 * delayed commands, spec parsing and colour helpers, fonts, bitmaps from files and mapping a view
 * point to the screen. Each test works on the app, frame and frameJid inherited from IcoTestBase.
 */
package it.velreto.icolib;

import static org.junit.Assert.*;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class AppTest extends IcoTestBase {

    @Test
    public void startShowsTheMainFrameTurningKeepsItAndDestroyEndsTheEngine() throws Exception {
        // onCreate passes the frame to setContentView, so it is the first child of the content
        // view.
        assertSame(frame, ((android.view.ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0));
        assertSame(frame, IcoApp.iMain_GetJavaObj(frameJid));
        assertTrue(IcoGdi.iGdi_DisplayMetrics_widthPixels > 0);
        assertEquals(IcoGdi.iGdi_DisplayMetrics_widthPixels, IcoApp.ScreenBitmap1.getWidth());
        // ScrollBitmap is inflated by ScrollBitmapInflate on each side, so a display 800 pixels
        // high gives a layer 808 pixels high.
        assertEquals(IcoGdi.iGdi_DisplayMetrics_heightPixels + 2 * IcoApp.ScrollBitmapInflate, IcoApp.ScrollBitmap.getHeight());
        // onCreate starts AppThread and waits in awaitReady before returning, so the thread is
        // already running here.
        assertTrue(IcoApp.appThread.isAlive());

        // Created before the turn so that its jid can be checked against the registry afterwards.
        IcoButton button = new IcoButton(app, 1, frameJid, 0, 0, 10, 10, null);
        AppThread engine = IcoApp.appThread;
        // Copies the current configuration, flips the orientation and swaps the width and height
        // in dp, as a rotation would.
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = turned.screenHeightDp;
        turned.screenHeightDp = app.getResources().getConfiguration().screenWidthDp;
        // A recreated activity would run onCreate again, which clears the registry and starts a
        // second AppThread. The asserts below show that the activity, the thread and the button's
        // jid all survive.
        controller.configurationChange(turned);
        idle();
        assertSame(app, controller.get());
        assertSame(engine, IcoApp.appThread);
        assertTrue(engine.isAlive());
        assertSame(button, IcoApp.iMain_GetJavaObj(button.getHandle()));

        // onDestroy clears AppRunning, which ends the engine's loop. The join then waits up to 5
        // seconds for the thread to stop.
        controller.pause().stop().destroy();
        IcoApp.appThread.join(5000);
        assertFalse(IcoApp.appThread.isAlive());
        idle();
        assertTrue(app.isFinishing());
        // Builds a new running activity into controller, since this test destroyed the one it
        // started with.
        controller = org.robolectric.Robolectric.buildActivity(IcoApp.class).setup();
    }

    @Test
    public void registryGivesIdsBothWays() {
        Object obj = new Object();
        // iMain_AddJavaObj returns size minus one, the index of the new entry, so it cannot equal
        // the frame's jid.
        int jid = IcoApp.iMain_AddJavaObj(obj);
        assertNotEquals(frameJid, jid);
        assertSame(obj, IcoApp.iMain_GetJavaObj(jid));
        assertEquals(jid, IcoApp.iMain_GetJID(obj));
        // indexOf gives -1 for an object that was never added.
        assertEquals(-1, IcoApp.iMain_GetJID(new Object()));
        assertNull(IcoApp.iMain_GetJavaObj(-1));
        // Both -1 and the index past the last entry fail the range check and give null instead of
        // throwing.
        assertNull(IcoApp.iMain_GetJavaObj(jid + 1));
    }

    @Test
    public void viewsAttachToTheirParentByJidOnce() {
        // The widget constructors attach the new view to the parent named by jid, so child is
        // already inside layout.
        IcoRelativeLayout layout = new IcoRelativeLayout(app, 10, frameJid, 0, 0, 100, 100, "");
        IcoButton child = new IcoButton(app, 1, layout.getObjId(), 0, 0, 10, 10, null);
        assertSame(layout, child.getParent());
        // Both calls repeat an existing attachment and change nothing. The layout branch skips a
        // view whose parent is already the layout, and the frame uses addChildIfAbsent, so both
        // child counts stay at 1.
        IcoApp.iMain_AddToParent(child, layout.getObjId());
        IcoApp.iMain_AddToParent(layout, frameJid);
        assertEquals(1, layout.getChildCount());
        assertEquals(1, frame.getChildCount());
        // For the layout, RemoveFromParent takes the ViewGroup.removeView path; for the frame, it
        // uses the frame's own removeChild.
        IcoApp.iMain_RemoveFromParent(child, layout.getObjId());
        assertNull(child.getParent());
        IcoApp.iMain_RemoveFromParent(layout, frameJid);
        assertNull(layout.getParent());
        // Jid 12345 is not registered, so the lookup gives null, no instanceof branch matches and
        // the view stays detached.
        View orphan = new IcoButton(app, 1, 12345, 0, 0, 10, 10, null);
        assertNull(orphan.getParent());
    }

    @Test
    public void commandsReachTheEngineInOrderAndDelayedOnesAfterTheirDelay() throws Exception {
        assertNull(IcoApp.iMain_GetIcoCmd());
        // The poster runs on another thread and is joined before the next post, so its command is
        // queued first.
        Thread poster = new Thread(() -> IcoApp.iMain_PostIcoCmd(new IcoMsg(1, 7)));
        poster.start();
        poster.join();
        IcoApp.iMain_PostIcoCmd(new IcoMsg(2, 7, 3, 4));
        // The queue hands commands back in the order they were posted, then null once it is empty.
        assertEquals(1, IcoApp.iMain_GetIcoCmd().getMsgType());
        IcoMsg second = IcoApp.iMain_GetIcoCmd();
        assertEquals(2, second.getMsgType());
        assertEquals(4, second.getLParam());
        assertNull(IcoApp.iMain_GetIcoCmd());

        IcoMsg later = new IcoMsg(30, 7);
        // Stores later under the key "1,2" and sends handler message 4 with a 100 ms delay.
        IcoApp.iMain_SetPostDelayedCommand(1, 2, later, 100);
        assertSame(later, IcoApp.iMain_GetPostDelayedCommand(1, 2));
        // After 50 ms nothing has reached the queue. After a total of 110 ms the command is in the
        // queue and its stored entry has been removed.
        idleFor(50);
        assertNull(IcoApp.iMain_GetIcoCmd());
        idleFor(60);
        assertSame(later, IcoApp.iMain_GetIcoCmd());
        assertNull(IcoApp.iMain_GetPostDelayedCommand(1, 2));
    }

    @Test
    public void specStringsAndColours() {
        // spec builds the "$KEY=value|||" string from the key and value pairs.
        String spec = spec("B0", "ANNULLA", "B0.TEXT", "41", "SIZE", "12", "BAD", "x");
        // Key B0 does not pick up the "B0.TEXT" field, because the prefix searched for is "$B0=",
        // which includes the equals sign.
        assertEquals("ANNULLA", IcoApp.iMain_ParseStringGetString(spec, "B0", ""));
        assertEquals("41", IcoApp.iMain_ParseStringGetString(spec, "B0.TEXT", ""));
        // "TEXT" finds nothing, because the prefix "$TEXT=" must begin the field and "$B0.TEXT=41"
        // does not start with it.
        assertEquals("none", IcoApp.iMain_ParseStringGetString(spec, "TEXT", "none"));
        assertEquals("none", IcoApp.iMain_ParseStringGetString(null, "B0", "none"));
        assertEquals(12, IcoApp.iMain_ParseStringGetInt(spec, "SIZE", 0));
        assertEquals(-1, IcoApp.iMain_ParseStringGetInt(spec, "ABSENT", -1));
        // "x" makes Integer.parseInt throw NumberFormatException, which is caught and gives the
        // default.
        assertEquals(-1, IcoApp.iMain_ParseStringGetInt(spec, "BAD", -1));
        assertEquals(Color.argb(40, 10, 20, 30), IcoApp.iMain_GetColor("10,20,30,40"));
        // Lightening by 0.5 turns red 10 into 10 + 245 × 0.5 = 132.5, truncated to 132. Green
        // stays 255, blue 60 becomes 60 + 195 × 0.5 = 157.5, truncated to 157, and alpha 40 is
        // kept.
        assertEquals(Color.argb(40, 132, 255, 157), IcoApp.iMain_ColorLighten(Color.argb(40, 10, 255, 60), 0.5));
    }

    @Test
    public void fontsApplyToEachKindOfTarget() {
        Typeface mono = Typeface.create("monospace", Typeface.NORMAL);
        Paint paint = new Paint();
        IcoApp.iMain_SetFont(paint, "monospace");
        assertEquals(mono, paint.getTypeface());
        TextLabel label = new TextLabel(app, 2, frameJid, 0, 0, 100, 20, "");
        label.setFont("monospace");
        assertEquals(mono, label.getTypeface());
        IcoSpinner spinner = new IcoSpinner(app, 4, frameJid, 0, 0, 100, 20, "");
        spinner.insertItem(-1, "a");
        spinner.setFont("monospace");
        // The typeface reaches the rows that the spinner's adapter builds; the row for item 0 is
        // checked.
        TextView row = (TextView) spinner.getAdapter().getView(0, null, spinner);
        assertEquals(mono, row.getTypeface());
    }

    @Test
    public void bitmapsFromFiles() throws Exception {
        // png writes a 7-pixel-wide blue image and gives its path.
        IcoBitmap bitmap = IcoApp.iMain_CreateBitmapFromFile(png("b.png", 7, 5, Color.BLUE));
        assertEquals(7, bitmap.GetBitmap().getWidth());
        assertEquals(Color.BLUE, bitmap.GetBitmap().getPixel(3, 3));
        // The IcoBitmap constructor registered the bitmap, so its jid leads back to the same
        // object.
        assertSame(bitmap, IcoApp.iMain_GetJavaObj(IcoApp.iMain_GetJID(bitmap)));
        File notImage = new File(IcoApp.iMain_GetTmpDataDir(), "x.png");
        Files.write(notImage.toPath(), new byte[] {1, 2, 3});
        // BitmapFactory.decodeFile gives null both for bytes that are no image and for a missing
        // file, and CreateBitmapFromFile passes that on as null.
        assertNull(IcoApp.iMain_CreateBitmapFromFile(notImage.getPath()));
        assertNull(IcoApp.iMain_CreateBitmapFromFile("/no/such/file.png"));
        assertEquals(app.getPackageName(), IcoApp.iMain_StringSystemInfo("AND.AppPackageName"));
        assertEquals(app.getCacheDir().getAbsolutePath(), IcoApp.iMain_GetTmpDataDir());
    }

    @Test
    public void clientToScreenAddsTheViewPosition() {
        // idle lets the layout pass place the button at 30,40 inside the frame before positions
        // are read.
        IcoButton button = new IcoButton(app, 1, frameJid, 30, 40, 10, 10, null);
        idle();
        int[] frameOnScreen = new int[2];
        frame.getLocationOnScreen(frameOnScreen);
        int[] p = {1, 2};
        IcoApp.iMain_ClientToScreen(button, p);
        // The point 1,2 plus the button's screen position, which is the frame's position plus
        // 30,40, gives the frame's position plus 31,42.
        assertEquals(frameOnScreen[0] + 31, p[0]);
        assertEquals(frameOnScreen[1] + 42, p[1]);
    }
}
