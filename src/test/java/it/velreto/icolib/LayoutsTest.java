/*
 * Checks the layout views placed in the main frame: whether they attach to it, their backgrounds
 * from spec keys, scrolling, shown and hidden states, the slide of the animated layout, and
 * drawing from command lists. The first test draws the window twice: once to see each view ask for
 * a command list, and once after giving them lists, to check pixels at known places. The window
 * coordinates of the frame turn every check into a window pixel.
 */
package it.velreto.icolib;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;

import java.util.List;

public class LayoutsTest extends IcoTestBase {

    @Test
    public void viewsWithNoCommandListAskForOneWhenTheWindowDrawsThenPlayIt() {
        CanvasView canvas = new CanvasView(app, 13, frameJid);
        // sized by the frame, with no children
        IcoRelativeLayout layout = new IcoRelativeLayout(app, 10, frameJid, 100, 0, -1, -1, "");
        IcoAnimLayout anim = new IcoAnimLayout(app, 12, frameJid, 0, 100, -1, -1, "");
        // Shown at once, because the animated layout is only in the frame while shown and so would
        // not draw otherwise.
        anim.setVisibleFlag(-1);
        idle();
        // Drains what construction queued, so only the messages posted by the draw are checked
        // below.
        commands();
        View window = app.getWindow().getDecorView();
        draw(window);
        List<IcoMsg> posted = commands();
        for (int jid : new int[] {frameJid, canvas.getHandleId(), layout.getObjId(), anim.getObjId()}) {
            // Each of the four views must have posted a type 5 message under its own id; the
            // canvas is keyed by its handle id and the layouts by their object id.
            assertTrue("jid " + jid, posted.stream().anyMatch(msg -> msg.getMsgType() == 5 && msg.getOwnerId() == jid));
        }
        // The pixel checks below treat 101 as setting a colour and 106 as filling x, y, width,
        // height: red 10..30 on the frame holds pixel (15, 15).
        Cmds cmds = new Cmds().op(101, Color.RED).op(106, 10, 10, 20, 20);
        frame.setCommands(cmds.bytes().length, cmds.buffer(), true);
        cmds = new Cmds().op(101, Color.GREEN).op(106, 40, 40, 8, 8);
        // The canvas draws over the frame, so its green square at 40..48 shows at (44, 44).
        canvas.setCommands(cmds.bytes().length, cmds.buffer(), true);
        cmds = new Cmds().op(101, Color.BLUE).op(106, 40, 40, 20, 20);
        layout.setCommands(cmds.bytes().length, cmds.buffer(), true);
        cmds = new Cmds().op(101, Color.RED).op(106, 30, 30, 10, 10);
        anim.setCommands(cmds.bytes().length, cmds.buffer(), true);
        idle();
        Bitmap shot = draw(window);
        // Once each view has a list, drawing asks for none again.
        assertTrue(commands().isEmpty());
        int[] at = new int[2];
        frame.getLocationInWindow(at);
        assertEquals(Color.RED, shot.getPixel(at[0] + 15, at[1] + 15));
        assertEquals(Color.GREEN, shot.getPixel(at[0] + 44, at[1] + 44));
        // The layout sits at x 100, so window offset 150, 50 is its own (50, 50), inside its blue
        // square at 40..60.
        assertEquals(Color.BLUE, shot.getPixel(at[0] + 150, at[1] + 50));
        // The animated layout sits at y 100, so (35, 135) is its own (35, 35), inside its red
        // square at 30..40.
        assertEquals(Color.RED, shot.getPixel(at[0] + 35, at[1] + 135));
    }

    @Test
    public void relativeLayoutGradientAndShadow() {
        IcoRelativeLayout grad = new IcoRelativeLayout(app, 10, frameJid, 0, 0, 100, 100,
                spec("GRAD.TYPE", "LINEAR", "GRAD.COLOR1", "255,0,0", "GRAD.COLOR2", "0,0,255"));
        assertSame(frame, grad.getParent());
        GradientDrawable gradient = (GradientDrawable) grad.getBackground();
        // "255,0,0" and "0,0,255" read as red and blue, and with no orientation given the gradient
        // runs from top to bottom.
        assertArrayEquals(new int[] {Color.RED, Color.BLUE}, gradient.getColors());
        assertEquals(GradientDrawable.Orientation.TOP_BOTTOM, gradient.getOrientation());
        IcoRelativeLayout upward = new IcoRelativeLayout(app, 10, frameJid, 0, 0, 100, 100,
                spec("GRAD.TYPE", "LINEAR", "GRAD.ORIENTATION", "BOTTOM_TOP", "GRAD.COLOR1", "1,2", "GRAD.COLOR2", "x"));
        gradient = (GradientDrawable) upward.getBackground();
        assertEquals(GradientDrawable.Orientation.BOTTOM_TOP, gradient.getOrientation());
        // The colour strings "1,2" and "x" are expected to come out as 0 and -1.
        assertArrayEquals(new int[] {0, -1}, gradient.getColors());
        IcoRelativeLayout shadow = new IcoRelativeLayout(app, 10, frameJid, 0, 0, 100, 100,
                spec("GRAD.TYPE", "LINEAR", "SHADOW", "1"));
        // Asking for a shadow means the background is not the plain gradient drawable.
        assertFalse(shadow.getBackground() instanceof GradientDrawable);
    }

    @Test
    public void scrollLayoutShowOnTopScrollsBackToTheTop() {
        IcoScrollLayout onTop = new IcoScrollLayout(app, 11, frameJid, 0, 0, 100, 100, spec("SHOWONTOP", "1"));
        IcoScrollLayout plain = new IcoScrollLayout(app, 11, frameJid, 100, 0, 100, 100, "");
        for (IcoScrollLayout scroll : new IcoScrollLayout[] {onTop, plain}) {
            IcoRelativeLayout content = new IcoRelativeLayout(app, 10, scroll.getObjId(), 0, 0, 100, 1000, "");
            assertSame(scroll, content.getParent());
            // Lays out the 1000-high content, so a scroll to 300 in a 100-high view is allowed.
            idle();
            scroll.scrollTo(0, 300);
            scroll.setVisibleFlag(0);
            assertEquals(View.INVISIBLE, scroll.getVisibility());
            scroll.setVisibleFlag(-1);
            // Gives the tasks posted by showing the view again time to run before the scroll
            // positions are read.
            idleFor(1000);
        }
        assertEquals(0, onTop.getScrollY());
        // Without SHOWONTOP the scroll position is kept through hiding and showing.
        assertEquals(300, plain.getScrollY());
    }

    @Test
    public void animLayoutAttachesOnlyWhileShownAndSlides() {
        IcoAnimLayout anim = new IcoAnimLayout(app, 12, frameJid, 30, 40, 60, 60, "");
        // A new animated layout stays out of the frame and invisible until it is shown.
        assertNull(anim.getParent());
        assertEquals(View.INVISIBLE, anim.getVisibility());
        anim.setVisibleFlag(-1);
        assertSame(frame, anim.getParent());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) anim.getLayoutParams();
        assertEquals(30, params.leftMargin);
        assertEquals(40, params.topMargin);
        assertEquals(60, params.width);
        anim.setVisibleFlag(0);
        assertNull(anim.getParent());
        anim.animateBounds(-1, 200, 0, 100, 50, 20);
        assertSame(frame, anim.getParent());
        assertEquals(View.VISIBLE, anim.getVisibility());
        // 500 ms lets the slide end, after which the margins sit at their targets.
        idleFor(500);
        params = (RelativeLayout.LayoutParams) anim.getLayoutParams();
        assertEquals(50, params.leftMargin);
        assertEquals(20, params.topMargin);
        // it grows by the distance slid from the source
        idle();
        assertEquals(50, anim.getWidth());
        assertEquals(80, anim.getHeight());
        anim.animateBounds(0, 200, 0, 0, 0, 0);
        // A slide with a 0 first argument takes the layout back out of the frame.
        assertNull(anim.getParent());
    }

    @Test
    public void canvasViewFollowsTheMainFrame() {
        CanvasView canvas = new CanvasView(app, 13, frameJid);
        assertSame(frame, canvas.getParent());
        // The canvas takes the frame's full size, which must be more than 0 for the check to
        // count.
        assertEquals(frame.getFrameWidth(), canvas.getLayoutParams().width);
        assertEquals(frame.getFrameHeight(), canvas.getLayoutParams().height);
        assertTrue(frame.getFrameWidth() > 0);
        canvas.setShown(0);
        assertNull(canvas.getParent());
        assertEquals(View.INVISIBLE, canvas.getVisibility());
        canvas.setShown(-1);
        assertSame(frame, canvas.getParent());
    }
}
