/*
 * Builds each widget with a spec string in the main frame and checks what the spec keys do to it,
 * and what the widget posts to the command queue when it is clicked, tapped, typed in or picked
 * from. Clicks use performClick, and gestures use synthetic touches, key events and main-looper
 * idling; command checks that exactly one command was queued, with the given type and owner.
 * Images are made from PNGs written to the temp data dir, and the web view test registers media so
 * that a sound link plays through IcoSnd.
 */
package it.velreto.icolib;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

public class WidgetsTest extends IcoTestBase {

    @Test
    public void buttonClickPostsItsJid() {
        IcoButton button = new IcoButton(app, 1, frameJid, 10, 20, 100, 40, spec("ALIGN", "RC", "PADDINGTOP", "3"));
        assertSame(frame, button.getParent());
        button.setLabel("Ok");
        assertEquals("Ok", button.getText().toString());
        // "RC" gives right alignment centred vertically, and a button with no MULTILINE key is
        // kept to one line.
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.RIGHT, button.getGravity());
        assertEquals(3, button.getPaddingTop());
        assertEquals(1, button.getMaxLines());
        button.performClick();
        // A click posts type 4, owned by the button's handle, and nothing else.
        command(4, button.getHandle());
    }

    @Test
    public void buttonAlignAndMultiline() {
        String[] keys = {"L", "LC", "R", "RC", "B", "BC", "T", "TC"};
        // The expected gravity for each ALIGN key, in the same order as the keys.
        int[] gravities = {Gravity.LEFT, Gravity.CENTER_VERTICAL | Gravity.LEFT, Gravity.RIGHT, Gravity.CENTER_VERTICAL | Gravity.RIGHT,
                Gravity.BOTTOM, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, Gravity.TOP, Gravity.CENTER_HORIZONTAL | Gravity.TOP};
        for (int i = 0; i < keys.length; i++) {
            IcoButton button = new IcoButton(app, 1, frameJid, 0, 0, 100, 40, spec("ALIGN", keys[i]));
            android.widget.TextView reference = new android.widget.TextView(app);
            // TextView.setGravity adds TOP when no vertical gravity is given and START when no
            // horizontal one is, so the result is compared with a TextView given the same value,
            // not with the raw constant.
            reference.setGravity(gravities[i]);
            assertEquals(keys[i], reference.getGravity(), button.getGravity());
        }
        IcoButton multi = new IcoButton(app, 1, frameJid, 0, 0, 100, 40, spec("MULTILINE", "1", "PADDINGLEFT", "2", "PADDINGRIGHT", "4", "PADDINGBOTTOM", "5"));
        // MULTILINE lifts the one-line limit.
        assertNotEquals(1, multi.getMaxLines());
        assertEquals(2, multi.getPaddingLeft());
        assertEquals(4, multi.getPaddingRight());
        assertEquals(5, multi.getPaddingBottom());
    }

    @Test
    public void buttonPressedColourIsLightenedFromTheBase() {
        IcoButton button = new IcoButton(app, 1, frameJid, 0, 0, 100, 40, null);
        button.setBaseColor(Color.rgb(0, 0, 200));
        button.applyBackgroundColor(Color.rgb(0, 0, 200));
        assertEquals(Color.rgb(0, 0, 200), ((ColorDrawable) button.getBackground().getCurrent()).getColor());
        button.setPressed(true);
        // Pressed, each channel is expected to move half way to 255, rounded down: 0 gives 127 and
        // 200 gives 227 (200 + 27.5).
        assertEquals(Color.rgb(127, 127, 227), ((ColorDrawable) button.getBackground().getCurrent()).getColor());
        button.setPressed(false);
        button.setBaseColor(Color.WHITE);
        button.applyBackgroundColor(Color.WHITE);
        button.setPressed(true);
        // With a white base, the pressed colour is expected to be light grey lightened by 0.5
        // instead.
        assertEquals(IcoApp.iMain_ColorLighten(Color.LTGRAY, 0.5), ((ColorDrawable) button.getBackground().getCurrent()).getColor());
        button.setPressed(false);
        assertEquals(Color.WHITE, ((ColorDrawable) button.getBackground().getCurrent()).getColor());
    }

    @Test
    public void labelTapAndLongPressPostCommands() {
        TextLabel label = new TextLabel(app, 2, frameJid, 0, 0, 200, 40, spec("MANAGEGESTURE", "1"));
        label.setDisplayText("Hello");
        // Lays the label out so the text size can be measured.
        idle();
        assertTrue(label.getTextWidth() > 0);
        assertTrue(label.getTextHeight() > 0);
        long down = android.os.SystemClock.uptimeMillis();
        touch(label, MotionEvent.ACTION_DOWN, 12, 8, down);
        touch(label, MotionEvent.ACTION_UP, 12, 8, down);
        // 1000 ms is past the tap timeouts, so the tap is posted: type 7 with x in wParam and y in
        // lParam.
        idleFor(1000);
        IcoMsg tap = command(7, label.getHandleId());
        assertEquals(12, tap.getWParam());
        assertEquals(8, tap.getLParam());
        down = android.os.SystemClock.uptimeMillis();
        touch(label, MotionEvent.ACTION_DOWN, 5, 6, down);
        // Holding for 2000 ms is past the long-press timeout, so only type 9 is posted; command
        // fails if a tap was also posted.
        idleFor(2000);
        touch(label, MotionEvent.ACTION_UP, 5, 6, down);
        IcoMsg press = command(9, label.getHandleId());
        assertEquals(5, press.getWParam());
    }

    @Test
    public void labelDragScrollsSidewaysOnlyWithHScroll() {
        TextLabel plain = new TextLabel(app, 2, frameJid, 0, 0, 200, 40, spec("MANAGEGESTURE", "1"));
        TextLabel scrolling = new TextLabel(app, 2, frameJid, 0, 50, 200, 40, spec("MANAGEGESTURE", "1", "HSCROLL", "1"));
        for (TextLabel label : new TextLabel[] {plain, scrolling}) {
            long down = android.os.SystemClock.uptimeMillis();
            // Drags 90 px to the left in two moves, the same on both labels.
            touch(label, MotionEvent.ACTION_DOWN, 150, 10, down);
            touch(label, MotionEvent.ACTION_MOVE, 100, 10, down);
            touch(label, MotionEvent.ACTION_MOVE, 60, 10, down);
            touch(label, MotionEvent.ACTION_UP, 60, 10, down);
        }
        assertEquals(0, plain.getScrollX());
        assertTrue(scrolling.getScrollX() > 0);
        // HSCROLL scrolls sideways only, never up or down.
        assertEquals(0, scrolling.getScrollY());
    }

    @Test
    public void labelSpecKeys() {
        TextLabel leftWins = new TextLabel(app, 2, frameJid, 0, 0, 200, 40, spec("CENTER", "1", "LEFT", "1"));
        // With both CENTER and LEFT set, LEFT is the horizontal gravity; the mask leaves the
        // vertical part out.
        assertEquals(Gravity.LEFT, leftWins.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        TextLabel center = new TextLabel(app, 2, frameJid, 0, 0, 200, 40, spec("CENTER", "1", "VCENTER", "1"));
        assertEquals(Gravity.CENTER, center.getGravity());
        TextLabel right = new TextLabel(app, 2, frameJid, 0, 0, 200, 40, spec("RIGHT", "1", "VCENTER", "1", "MULTILINE", "1", "ELLIPSIZE", "1", "PADDINGLEFT", "7"));
        assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, right.getGravity());
        assertNotEquals(1, right.getMaxLines());
        assertEquals(android.text.TextUtils.TruncateAt.END, right.getEllipsize());
        assertEquals(7, right.getPaddingLeft());
        TextLabel single = new TextLabel(app, 2, frameJid, 0, 0, 200, 40, "");
        // Without keys a label is kept to one line and has no ellipsis.
        assertEquals(1, single.getMaxLines());
        assertNull(single.getEllipsize());
    }

    @Test
    public void editTextClearButtonEmptiesTheFieldAndPosts19() {
        IcoEditText edit = new IcoEditText(app, 3, frameJid, 10, 10, 200, 40,
                spec("B0", "ANNULLA", "B0.TEXT", "41", "B0.WIDTH", "20", "B0.HEIGHT", "20"));
        assertSame(frame, edit.getParent());
        // The clear button is expected as the frame's next child after the field.
        View clear = frame.getChildAt(frame.indexOfChild(edit) + 1);
        assertTrue(((android.widget.ImageView) clear).getDrawable() instanceof TextDrawable);
        // Hidden while the field is empty, and shown once there is text.
        assertEquals(View.INVISIBLE, clear.getVisibility());
        edit.requestFocus();
        edit.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_A));
        assertEquals("a", edit.getTextString());
        assertEquals(View.VISIBLE, clear.getVisibility());
        // laid inside the field's right edge: 10 + 200 - 20
        assertEquals(190, ((android.widget.RelativeLayout.LayoutParams) clear.getLayoutParams()).leftMargin);
        // The right padding equals B0.WIDTH, 20.
        assertEquals(20, edit.getPaddingRight());
        idle();
        android.graphics.Bitmap glyph = draw(clear);
        boolean ink = false;
        // Any pixel with alpha above 0 shows that the text drawable drew something.
        for (int x = 0; x < 20; x++) for (int y = 0; y < 20; y++) ink |= Color.alpha(glyph.getPixel(x, y)) > 0;
        assertTrue(ink);
        clear.performClick();
        assertEquals("", edit.getTextString());
        assertEquals(View.INVISIBLE, clear.getVisibility());
        // Clearing empties the field, hides the button and posts type 19 with wParam 1, owned by
        // the field's session id.
        assertEquals(1, command(19, edit.getSessionId()).getWParam());
    }

    @Test
    public void editTextTakesATapAndTypedKeysThroughTheWindow() {
        IcoEditText edit = new IcoEditText(app, 3, frameJid, 10, 10, 200, 40, "");
        idle();
        // The tap reaches the field through the window's touch routing, so focus comes from it and
        // not from requestFocus.
        tapInWindow(edit);
        View window = app.getWindow().getDecorView();
        for (int code : new int[] {android.view.KeyEvent.KEYCODE_H, android.view.KeyEvent.KEYCODE_I}) {
            window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
            window.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
        }
        assertEquals("hi", edit.getTextString());
    }

    @Test
    public void editTextRules() throws Exception {
        IcoEditText edit = new IcoEditText(app, 3, frameJid, 0, 0, 200, 40,
                spec("B1", "MIC", "B1.BITMAP", png("mic.png", 16, 12, Color.RED), "PADDINGTOP", "3"));
        View mic = frame.getChildAt(frame.indexOfChild(edit) + 1);
        int top = edit.getPaddingTop();
        // PADDINGTOP adds 3 on top of the default top padding of a field built with no keys.
        assertEquals(new IcoEditText(app, 3, frameJid, 0, 0, 200, 40, "").getPaddingTop() + 3, top);
        edit.setSize(200, 40);
        // Setting the same size twice must not add the padding a second time.
        edit.setSize(200, 40);
        assertEquals(top, edit.getPaddingTop());
        assertEquals(View.VISIBLE, mic.getVisibility());
        // The right padding and the mic button's width both come from the 16 px width of the PNG.
        assertEquals(16, edit.getPaddingRight());
        assertEquals(16, mic.getLayoutParams().width);
        edit.replaceText("0123456789");
        edit.setSelectionRange(-1, 5);
        // A start of -1 takes the end, reversed bounds are swapped, and -1, -1 gives 0, 0.
        assertArrayEquals(new int[] {5, 5}, edit.getSelectionRange());
        edit.setSelectionRange(7, 3);
        assertArrayEquals(new int[] {3, 7}, edit.getSelectionRange());
        edit.setSelectionRange(-1, -1);
        assertArrayEquals(new int[] {0, 0}, edit.getSelectionRange());
        edit.setPasswordMode(0);
        assertFalse(edit.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
        edit.setPasswordMode(-1);
        assertTrue(edit.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
        edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // The Done editor action posts type 14, owned by the session id.
        command(14, edit.getSessionId());
        edit.setReadOnly(-1);
        edit.requestFocus();
        edit.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_A));
        // Once read-only, a typed key leaves the text as it was.
        assertEquals("0123456789", edit.getTextString());
    }

    @Test
    public void spinnerItemsAndSelection() {
        IcoSpinner spinner = new IcoSpinner(app, 4, frameJid, 0, 0, 150, 40, "");
        // Inserting at -1 appends and returns the new index; inserting at 1 puts "b" before "c".
        assertEquals(0, spinner.insertItem(-1, "a"));
        assertEquals(1, spinner.insertItem(-1, "c"));
        assertEquals(1, spinner.insertItem(1, "b"));
        assertEquals("b", spinner.getItemAt(1));
        assertEquals(2, spinner.indexOfItem("c"));
        assertEquals(-1, spinner.indexOfItem("z"));
        spinner.removeItem(0);
        // An index past the end removes nothing, so two items are left.
        spinner.removeItem(9);
        assertEquals(2, spinner.getItemCount());
        assertEquals("b", spinner.getItemAt(0));
        idle();
        // Drains the commands from the inserts, so only those posted by the selection are checked.
        commands();
        spinner.selectIndex(1);
        idle();
        java.util.List<IcoMsg> posted = commands();
        assertFalse(posted.isEmpty());
        // Every message posted must be type 102, owned by the spinner's handle, with index 1.
        for (IcoMsg msg : posted) {
            assertEquals(102, msg.getMsgType());
            assertEquals(spinner.getHandle(), msg.getOwnerId());
            assertEquals(1, msg.getWParam());
        }
        assertEquals("c", spinner.getSelectedItemText());
        spinner.clearItems();
        assertEquals(0, spinner.getItemCount());
    }

    @Test
    public void spinnerRowPickedFromItsDialogPostsThePosition() {
        IcoSpinner spinner = new IcoSpinner(app, 4, frameJid, 0, 0, 150, 40, "");
        for (String item : new String[] {"a", "b", "c"}) spinner.insertItem(-1, item);
        idle();
        commands();
        tapInWindow(spinner);
        // The tap opens the item list as a dialog, which is looked up as the newest dialog shown.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Lays out the list, so its rows exist as children before one is tapped.
        idle();
        android.widget.ListView rows = ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        tapInWindow(rows.getChildAt(2));
        idle();
        // Picking row 2 closes the dialog and posts type 102 with index 2.
        assertFalse(dialog.isShowing());
        assertTrue(commands().stream().anyMatch(msg -> msg.getMsgType() == 102 && msg.getOwnerId() == spinner.getHandle() && msg.getWParam() == 2));
    }

    @Test
    public void imageShowsAScaledBitmapAndPostsClicks() {
        IcoBitmap bitmap = new IcoBitmap(android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888));
        IcoImage plain = new IcoImage(app, 5, frameJid, 0, 0, 80, 80, "");
        // The bitmap is registered to get a jid, and the image shows it at 40 wide.
        plain.setBitmap(IcoApp.iMain_GetJID(bitmap));
        assertEquals(40, plain.getBitmapWidth());
        // An unknown jid leaves the current bitmap in place.
        plain.setBitmap(-5);
        assertEquals(40, plain.getBitmapWidth());
        IcoImage half = new IcoImage(app, 5, frameJid, 0, 0, 80, 80, spec("BITMAPSCALE", "50"));
        half.setBitmap(IcoApp.iMain_GetJID(bitmap));
        // BITMAPSCALE 50 halves 40 × 20 to 20 × 10.
        assertEquals(20, half.getBitmapWidth());
        assertEquals(10, half.getBitmapHeight());
        IcoImage refY = new IcoImage(app, 5, frameJid, 0, 0, 80, 80, spec("BITMAPSCALE", "50", "BITMAPSCALEREFSY", "100"));
        refY.setBitmap(IcoApp.iMain_GetJID(bitmap));
        assertEquals(50, refY.getBitmapHeight());
        // With BITMAPSCALEREFSY 100 the height is 50% of 100, 50, and the width keeps the 2:1
        // ratio, 100.
        assertEquals(100, refY.getBitmapWidth());
        plain.performClick();
        command(4, plain.getHandle());
    }

    @Test
    public void bitmapButtonShowsTheImageOfItsState() throws Exception {
        String unchecked = png("off.png", 10, 10, Color.GRAY);
        String checked = png("on.png", 30, 20, Color.GREEN);
        BitmapButton button = new BitmapButton(app, 6, frameJid, 0, 0, 40, 40, spec("UNCHECKEDBITMAP", unchecked, "CHECKEDBITMAP", checked));
        assertEquals(10, ((android.graphics.drawable.BitmapDrawable) button.getDrawable()).getBitmap().getWidth());
        button.setState(2);
        // State 2 shows the checked image and state 0 the unchecked one, told apart by their
        // widths of 30 and 10.
        assertEquals(30, ((android.graphics.drawable.BitmapDrawable) button.getDrawable()).getBitmap().getWidth());
        button.setState(0);
        assertEquals(10, ((android.graphics.drawable.BitmapDrawable) button.getDrawable()).getBitmap().getWidth());
        // The image size reads 30 × 20, the checked PNG's size, even while the unchecked image
        // shows.
        assertEquals(30, button.getImageWidth());
        assertEquals(20, button.getImageHeight());
        button.performClick();
        // A click posts type 4, owned by the button's native id.
        command(4, button.getNativeId());
    }

    @Test
    public void progressBarHiddenIsGone() {
        IcoProgressBar bar = new IcoProgressBar(app, 7, frameJid, 0, 0, 40, 40, "", 0);
        assertSame(frame, bar.getParent());
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.setVisibilityFlag(0);
        // Hiding gives GONE, not INVISIBLE, so the bar takes no space in the layout.
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void webViewLoadsHtmlAndOpensLinks() throws Exception {
        IcoWebView web = new IcoWebView(app, 8, frameJid, 0, 0, 200, 200, "");
        web.loadHtml("<p>hi</p>");
        // The HTML is expected to go through loadDataWithBaseURL unchanged.
        assertEquals("<p>hi</p>", org.robolectric.Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data);
        org.robolectric.shadows.ShadowApplication shadowApp = org.robolectric.Shadows.shadowOf(app.getApplication());
        web.openUrl("https://example.test/page");
        android.content.Intent view = shadowApp.getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.test/page", view.getDataString());
        // An https link opens a VIEW intent started outside an activity task, so it carries
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((view.getFlags() & android.content.Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        web.openUrl("ftp://example.test/file");
        // A link with a scheme that is not http or https starts no activity.
        assertNull(shadowApp.getNextStartedActivity());
        String song = "http://example.test/song.mp3";
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(app.getApplicationContext(), android.net.Uri.parse(song)),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        // A link to an mp3 file is played through IcoSnd and starts no activity, once the shadow
        // player has media info for it.
        web.openUrl(song);
        // Waits up to 2 s for playback, running the main looper each round.
        for (int i = 0; i < 100 && IcoSnd.IsPlaying() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(IcoSnd.IsPlaying());
        assertNull(shadowApp.getNextStartedActivity());
        // The playing sound is static, so it is cleared here to keep it out of later tests.
        IcoSnd.SetIsPlaying(null);
    }
}
