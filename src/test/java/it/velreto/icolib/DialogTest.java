/*
 * Drives ModalDialogBuilder's blocking showAndWait under Robolectric. show builds a preset dialog
 * on a thread with its own looper and waits until an AlertDialog is showing. onDialogThread then
 * clicks or cancels on that thread, and finish collects the result. These helpers must be called
 * in that order, because show sets dialogLooper and result, which the other two read. The tests
 * check the label and result code of each button of every preset, and a preset with no buttons
 * that is only cancelled.
 */
package it.velreto.icolib;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * showAndWait's nested loop cannot return on Robolectric's main looper, so each dialog here is
 * shown from a thread with a looper of its own, whose loop the test ends once the result handler
 * has thrown on the main looper.
 */
public class DialogTest extends IcoTestBase {

    /**
     * Set by the dialog thread inside show and replaced by each show; onDialogThread posts to it
     * and finish quits it.
     */
    private Looper dialogLooper;
    private CompletableFuture<Integer> result;

    private AlertDialog show(int preset, String title, String message) throws Exception {
        // built completes before showAndWait blocks, so the get returns once the builder is set
        // up. The dialog may not be showing yet, hence the poll below.
        CompletableFuture<ModalDialogBuilder> built = new CompletableFuture<>();
        result = new CompletableFuture<>();
        Thread thread = new Thread(() -> {
            Looper.prepare();
            dialogLooper = Looper.myLooper();
            ModalDialogBuilder builder = new ModalDialogBuilder(app, preset, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            if (title != null) builder.setTitleText(title);
            if (message != null) builder.setMessageText(message);
            built.complete(builder);
            // Completes only after showAndWait returns, which needs the dialog looper to be quit
            // in finish.
            result.complete(builder.showAndWait());
        });
        thread.start();
        built.get(5, TimeUnit.SECONDS);
        // Polls up to 500 times at 10 ms until the latest dialog is an AlertDialog that is
        // showing.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()); i++) Thread.sleep(10);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void onDialogThread(Runnable action) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // The click or cancel runs on the looper the dialog was built on. done lets the test wait
        // until the action has run.
        new Handler(dialogLooper).post(() -> {
            action.run();
            done.complete(null);
        });
        done.get(5, TimeUnit.SECONDS);
    }

    /** Lets the result handler break the loop, then ends the dialog thread's loop. */
    private int finish() throws Exception {
        boolean thrown = false;
        for (int i = 0; i < 500 && !thrown; i++) {
            try {
                Thread.sleep(10);
                // idle runs the main looper. The result handler's throw comes out of it as a
                // RuntimeException, which is the expected signal.
                idle();
            } catch (RuntimeException expected) {
                thrown = true;
            }
        }
        assertTrue("the result handler did not run", thrown);
        // Quitting the dialog looper lets showAndWait return and complete result.
        dialogLooper.quit();
        return result.get(5, TimeUnit.SECONDS);
    }

    private static String label(AlertDialog dialog, int which) {
        Button button = dialog.getButton(which);
        // Gives null both for a missing button and for a hidden one, so a null in the table covers
        // either case.
        return button != null && button.getVisibility() == android.view.View.VISIBLE ? button.getText().toString() : null;
    }

    @Test
    public void pressingAButtonDismissesAndGivesItsResult() throws Exception {
        AlertDialog dialog = show(3, "Title", "Message");
        assertTrue(dialog.isShowing());
        assertEquals("Title", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
        assertEquals("Message", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // In preset 3 the positive button reads RIPROVA, and clicking it gives 6.
        assertEquals("RIPROVA", label(dialog, DialogInterface.BUTTON_POSITIVE));
        onDialogThread(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertEquals(6, finish());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void eachPresetShowsItsButtonsAndResults() throws Exception {
        String ok = app.getString(android.R.string.ok);
        String cancel = app.getString(android.R.string.cancel);
        int[] slots = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        // per preset: the label and result of the positive, negative and neutral buttons
        Object[][] presets = {
                {"RIPROVA", 6, "INTERROMPI", 1, cancel, 2},
                {ok, 5, null, 0, null, 0},
                {ok, 5, cancel, 3, null, 0},
                {"RIPROVA", 6, cancel, 3, null, 0},
                {ok, 7, cancel, 4, null, 0},
                {ok, 7, cancel, 4, cancel, 3},
                {"RIPROVA", 6, "INTERROMPI", 1, cancel, 2},
                {cancel, 2, "INTERROMPI", 1, "RIPROVA", 6},
                {ok, 5, null, 0, cancel, 3},
                {null, 0, null, 0, cancel, 3},
                {ok, 7, cancel, 4, null, 0},
                {ok, 7, cancel, 4, cancel, 3},
                {ok, 7, cancel, 4, cancel, 3},
                {null, 0, null, 0, null, 0},
        };
        // For each preset and each labelled slot, a fresh dialog is shown, all three labels are
        // checked, that slot is clicked and its result compared. For example, preset 7's neutral
        // slot shows RIPROVA and gives 6.
        for (int preset = 0; preset < presets.length; preset++) {
            int kind = preset < 13 ? preset : 99;
            for (int slot = 0; slot < 3; slot++) {
                Object[] expected = presets[preset];
                if (expected[slot * 2] == null) continue;
                AlertDialog dialog = show(kind, null, null);
                for (int i = 0; i < 3; i++) assertEquals("preset " + kind, expected[i * 2], label(dialog, slots[i]));
                int which = slots[slot];
                onDialogThread(() -> dialog.getButton(which).performClick());
                assertEquals("preset " + kind, expected[slot * 2 + 1], finish());
            }
        }
        AlertDialog none = show(99, null, null);
        for (int which : slots) assertNull(label(none, which));
        // Cancelling a dialog that has no buttons gives 1.
        onDialogThread(none::cancel);
        assertEquals(1, finish());
        assertFalse(none.isShowing());
    }
}
