/*
 * Checks IcoGdi and IcoCanvasView drawing. PlayCmdList is replayed into a bitmap, units are
 * converted with the startup metrics, and IcoCanvasView draws either straight or through the
 * shared screen layer. The tests also check the outcome codes of tryBitmapScroll and the scroll
 * commands posted by drags, fling ticks and fast swipes. Command lists are built with Cmds, pixels
 * are read back through draw, and posted commands are taken through command and commands.
 */
package it.velreto.icolib;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import org.junit.Test;

import java.util.List;

public class GdiTest extends IcoTestBase {

    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;
    private static final int BLUE = 0xFF0000FF;

    @Test
    public void playCmdListDrawsEachCommand() {
        // A 2 by 2 blue image, registered on construction so that op 111 can find it by jid.
        IcoBitmap image = new IcoBitmap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        image.GetBitmap().eraseColor(BLUE);
        byte[] font = "monospace".getBytes();
        // Each op's effect is checked by pixels below. The red fill at 60,60 comes last, after ops
        // 120 to 122 with zero arguments, so the list must still be read in step after them.
        byte[] list = new Cmds()
                .op(101, RED).op(106, 0, 0, 10, 10)
                .op(100, 3, GREEN).op(107, 20, 0, 10, 10)
                .op(102, 0, 50).op(104, 99, 50)
                .op(100, 0, GREEN).op(101, BLUE).op(105, 40, 0, 20, 20, 4, 4)
                .op(108, 70, 0, 10, 10)
                .op(109, font.length).text("monospace")
                .op(110, Color.BLACK, 0, 95, 3).text("WWW")
                .op(111, IcoApp.iMain_GetJID(image), 0, 0, 1, 1, 80, 80, 89, 89)
                .op(120, 0, 0, 0, 0).op(121, 0, 0, 0, 0).op(122, 0, 0, 0, 0)
                .op(101, RED).op(106, 60, 60, 5, 5)
                .bytes();
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        IcoGdi.PlayCmdList(list, new Canvas(bitmap));
        assertEquals(RED, bitmap.getPixel(5, 5));
        assertEquals(GREEN, bitmap.getPixel(20, 5));
        // Inside the second shape x=25 stays transparent, while its edge at x=20 is green.
        assertEquals(0, bitmap.getPixel(25, 5));
        assertEquals(GREEN, bitmap.getPixel(50, 50));
        assertEquals(BLUE, bitmap.getPixel(50, 10));
        assertEquals(0x40, Color.alpha(bitmap.getPixel(75, 5)));
        boolean text = false;
        // Any non-transparent pixel in the 30 by 16 area counts as text, so the check does not
        // depend on exact glyph pixels.
        for (int x = 0; x < 30; x++) for (int y = 80; y < 96; y++) text |= Color.alpha(bitmap.getPixel(x, y)) > 0;
        assertTrue(text);
        // The image found by jid through op 111 covers 80,80 to 89,89 and stops before 90,90.
        assertEquals(BLUE, bitmap.getPixel(80, 80));
        assertEquals(BLUE, bitmap.getPixel(89, 89));
        assertEquals(0, bitmap.getPixel(90, 90));
        assertEquals(RED, bitmap.getPixel(62, 62));
    }

    @Test
    public void unitsConvertWithTheMetricsOfTheStart() {
        float scaled = IcoGdi.iGdi_DisplayMetrics_scaledDensity;
        assertTrue(scaled > 0);
        // 72 pt gives 160 times scaledDensity and 36 pt gives 80. Sp values are multiplied by
        // scaledDensity alone, so at 2.0, 10 sp is 20 pixels.
        assertEquals((int) (160 * scaled), IcoGdi.iGdi_PtToPixelX(72));
        assertEquals((int) (80 * scaled), IcoGdi.iGdi_PtToPixelY(36));
        assertEquals((int) (10 * scaled), IcoGdi.iGdi_SpToPixelX(10));
        assertEquals((int) (10 * scaled), IcoGdi.iGdi_SpToPixelY(10));
    }

    private IcoCanvasView canvasView(String spec) {
        IcoCanvasView view = new IcoCanvasView(app, 14, frameJid, 0, 0, 100, 100, spec);
        // After showing, idle and commands clear what was posted, so later checks see only their
        // own commands.
        view.setShowState(-1);
        idle();
        commands();
        return view;
    }

    private static void apply(IcoCanvasView view, Cmds cmds) {
        view.applyCommands(cmds.bytes().length, cmds.buffer(), true);
    }

    @Test
    public void canvasViewDrawsStraightWithoutALayer() {
        IcoCanvasView view = canvasView("");
        apply(view, new Cmds().op(101, RED).op(106, 10, 10, 20, 20));
        assertEquals(RED, draw(view).getPixel(15, 15));
        // Without SCREENLAYER the view draws straight, and tryBitmapScroll gives 2 for this
        // scroll.
        assertEquals(2, view.tryBitmapScroll(new int[] {0, 0, 0, 0, 100, 100, 0, 10}));
    }

    @Test
    public void canvasViewLayerFullRedrawAndStaleLayer() {
        IcoCanvasView view = canvasView(IcoTestBase.spec("SCREENLAYER", "1"));
        int age = IcoApp.BitmapAge;
        // A list led by 0x80 counts as a full redraw: BitmapAge goes up by one and ScreenBitmap1
        // turns red at the view's position on screen.
        apply(view, new Cmds().op(0x80).op(101, RED).op(106, 0, 0, 100, 100));
        assertEquals(age + 1, IcoApp.BitmapAge);
        int[] onScreen = new int[2];
        view.getLocationOnScreen(onScreen);
        assertEquals(RED, IcoApp.ScreenBitmap1.getPixel(onScreen[0] + 50, onScreen[1] + 50));
        assertEquals(RED, draw(view).getPixel(50, 50));
        // A full redraw posts no command.
        assertTrue(commands().isEmpty());

        IcoCanvasView other = new IcoCanvasView(app, 14, frameJid, 0, 100, 100, 50, IcoTestBase.spec("SCREENLAYER", "1"));
        other.setShowState(-1);
        idle();
        // The second view's full redraw into the shared layer leaves view's part stale. After its
        // 0x82 list, drawing view posts command 5 for it and tryBitmapScroll gives 2.
        apply(other, new Cmds().op(0x80).op(101, BLUE).op(106, 0, 0, 100, 50));
        apply(view, new Cmds().op(0x82).op(101, GREEN).op(106, 0, 0, 10, 10));
        commands();
        draw(view);
        command(5, view.getObjectId());
        assertEquals(2, view.tryBitmapScroll(new int[] {0, 0, 0, 0, 100, 100, 0, 10}));
    }

    @Test
    public void canvasViewBitmapScroll() {
        // With SCROLLENABLED set to 0, tryBitmapScroll gives 0.
        assertEquals(0, canvasView(IcoTestBase.spec("SCROLLENABLED", "0", "SCREENLAYER", "1"))
                .tryBitmapScroll(new int[] {0, 0, 0, 0, 100, 100, 0, 10}));
        IcoCanvasView view = canvasView(IcoTestBase.spec("SCREENLAYER", "1"));
        apply(view, new Cmds().op(0x80).op(101, RED).op(106, 0, 0, 100, 50).op(101, BLUE).op(106, 0, 50, 100, 50));
        // On a freshly drawn layer, the last two entries 0,0 give 3; 10,0 and 0,61 give 2; and
        // 0,20 gives 1.
        assertEquals(3, view.tryBitmapScroll(new int[] {0, 0, 0, 0, 100, 100, 0, 0}));
        assertEquals(2, view.tryBitmapScroll(new int[] {0, 0, 0, 0, 100, 100, 10, 0}));
        assertEquals(2, view.tryBitmapScroll(new int[] {0, 0, 0, 0, 100, 100, 0, 61}));
        assertEquals(1, view.tryBitmapScroll(new int[] {0, 0, 0, 0, 100, 100, 0, 20}));
        // After the accepted 20-pixel shift, the 0x81 list repaints only the band from 80 to 99.
        apply(view, new Cmds().op(0x81).op(101, GREEN).op(106, 0, 80, 100, 20));
        Bitmap shot = draw(view);
        // The red half that ended at 50 now ends at 30, and the blue half ends at 79, so the old
        // content moved up by 20.
        assertEquals(RED, shot.getPixel(50, 10));
        assertEquals(RED, shot.getPixel(50, 29));
        assertEquals(BLUE, shot.getPixel(50, 30));
        assertEquals(BLUE, shot.getPixel(50, 79));
        assertEquals(GREEN, shot.getPixel(50, 90));
    }

    @Test
    public void canvasViewDragPostsWholeDeltasOneAtATime() {
        IcoCanvasView view = canvasView("");
        long down = android.os.SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, 50, 50, down);
        touch(view, MotionEvent.ACTION_MOVE, 50, 30, down);
        // The 20-pixel drag upward posts command 6 with wParam 0 and lParam 20.
        IcoMsg first = command(6, view.getObjectId());
        assertEquals(0, first.getWParam());
        assertEquals(20, first.getLParam());
        touch(view, MotionEvent.ACTION_MOVE, 50, 25, down);
        // The next 5 pixels are held while the first command is pending. Drawing the view then
        // posts them as lParam 5.
        assertTrue(commands().isEmpty());
        draw(view);
        assertEquals(5, command(6, view.getObjectId()).getLParam());
        touch(view, MotionEvent.ACTION_UP, 50, 25, down);
    }

    /** A quick swipe in two 10 ms steps; the drag's commands are taken before the finger lifts. */
    private static void swipe(IcoCanvasView view, float fromX, float fromY, float toX, float toY) {
        long down = android.os.SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY, down);
        // The 10 ms steps give the swipe a speed.
        idleFor(10);
        touch(view, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, down);
        idleFor(10);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY, down);
        // Taking the drag's commands before the finger lifts leaves only what the fling posts
        // afterwards.
        commands();
        touch(view, MotionEvent.ACTION_UP, toX, toY, down);
    }

    @Test
    public void canvasViewFlingTicksPostUntilTheScrollerStops() {
        IcoCanvasView view = canvasView("");
        view.setVerticalScrollMetrics(1000, 0, 100);
        swipe(view, 50, 90, 50, 10);
        commands();
        // A tick is posted only after clearCommandPending. Without clearing, no tick comes in the
        // next 30 ms.
        view.clearCommandPending();
        idleFor(30);
        IcoMsg tick = command(6, view.getObjectId());
        assertTrue(tick.getLParam() > 0);
        idleFor(30);
        assertTrue(commands().isEmpty());
        view.clearCommandPending();
        idleFor(30);
        command(6, view.getObjectId());
        view.clearCommandPending();
        // After 20 seconds the scroller has stopped. Once the last ticks are drained and cleared,
        // no more come.
        idleFor(20000);
        commands();
        view.clearCommandPending();
        idleFor(100);
        assertTrue(commands().isEmpty());
    }

    @Test
    public void fastHorizontalFlingPosts13() {
        IcoCanvasView view = canvasView("");
        swipe(view, 95, 50, 5, 50);
        // 90 pixels to the left in two 10 ms steps posts command 13, whose wParam is below -2000.
        IcoMsg fling = command(13, view.getObjectId());
        assertTrue(fling.getWParam() < -2000);
    }
}
