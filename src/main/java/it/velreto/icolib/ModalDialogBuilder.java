/*
 * Builds an alert dialog from one of thirteen button presets and shows it so that the caller
 * blocks until the user answers, then returns an integer result code. configure fills up to three
 * slots, each with a button position, a label and a result code. showAndWait attaches a button for
 * each slot with a nonzero position, shows the dialog and runs a nested message loop. A button
 * press or a cancel stores the result and posts to a main-looper handler whose message throws,
 * which ends the nested loop so showAndWait can return the stored code.
 */
package it.velreto.icolib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ModalDialogBuilder extends AlertDialog.Builder {

    private AlertDialog dialog = null;
    /**
     * Bound to the main looper, so its throw only ends a loop running on the main thread;
     * showAndWait therefore has to be called there to block.
     */
    private ResultHandler handler = new ResultHandler(Looper.getMainLooper());
    /**
     * Holds the code of the last finish or cancel; it is read only after the nested loop ends.
     */
    private int result;

    private int firstButtonId;
    private String firstText;
    private int firstResult;

    private int secondButtonId;
    private String secondText;
    private int secondResult;

    private int thirdButtonId;
    private String thirdText;
    private int thirdResult;

    public ModalDialogBuilder(Context context, int preset, int theme) {
        super(context, theme);
        configure(preset);
    }

    /**
     * The result is stored before the message is sent, so the value is in place by the time the
     * handler throws and showAndWait returns it.
     */
    public void finishWithResult(int r) {
        dialog.dismiss();
        setResult(r);
        Message m = handler.obtainMessage();
        handler.sendMessage(m);
    }

    public void release() {
        dialog = null;
        handler = null;
        firstText = null;
        secondText = null;
        thirdText = null;
    }

    /**
     * Resets only the three button positions. Labels and codes from an earlier preset stay but are
     * unused, since a slot with position 0 gets no button. An unknown kind leaves every position
     * at 0, so the dialog has no buttons and can only end by cancel.
     */
    public void configure(int kind) {

        firstButtonId = 0;
        secondButtonId = 0;
        thirdButtonId = 0;

        switch(kind) {

            // In this preset the negative button returns 1, the positive 6, and the neutral, with
            // the system cancel label, 2.
            case 0:

                firstButtonId = DialogInterface.BUTTON_NEGATIVE;
                firstText = "INTERROMPI";
                firstResult = 1;

                secondButtonId = DialogInterface.BUTTON_POSITIVE;
                secondText = "RIPROVA";
                secondResult = 6;

                thirdButtonId = DialogInterface.BUTTON_NEUTRAL;
                thirdText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                thirdResult = 2;

                break;

            case 1:

                firstButtonId = DialogInterface.BUTTON_POSITIVE;
                firstText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.ok);
                firstResult = 5;

                break;

            // With preset 2, OK returns 5 and the system cancel label returns 3; dismissing by
            // back or a touch outside gives 1 instead.
            case 2:

                firstButtonId = DialogInterface.BUTTON_POSITIVE;
                firstText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.ok);
                firstResult = 5;

                secondButtonId = DialogInterface.BUTTON_NEGATIVE;
                secondText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                secondResult = 3;

                break;

            case 3:

                firstButtonId = DialogInterface.BUTTON_POSITIVE;
                firstText = "RIPROVA";
                firstResult = 6;

                secondButtonId = DialogInterface.BUTTON_NEGATIVE;
                secondText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                secondResult = 3;

                break;

            case 4:

                firstButtonId = DialogInterface.BUTTON_POSITIVE;
                firstText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.ok);
                firstResult = 7;

                secondButtonId = DialogInterface.BUTTON_NEGATIVE;
                secondText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                secondResult = 4;

                break;

            // Two buttons here share the system cancel label but return different codes: 4 for
            // negative and 3 for neutral.
            case 5:

                firstButtonId = DialogInterface.BUTTON_POSITIVE;
                firstText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.ok);
                firstResult = 7;

                secondButtonId = DialogInterface.BUTTON_NEGATIVE;
                secondText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                secondResult = 4;

                thirdButtonId = DialogInterface.BUTTON_NEUTRAL;
                thirdText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                thirdResult = 3;

                break;

            case 6:

                firstButtonId = DialogInterface.BUTTON_POSITIVE;
                firstText = "RIPROVA";
                firstResult = 6;

                secondButtonId = DialogInterface.BUTTON_NEGATIVE;
                secondText = "INTERROMPI";
                secondResult = 1;

                thirdButtonId = DialogInterface.BUTTON_NEUTRAL;
                thirdText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                thirdResult = 2;

                break;

            case 7:

                firstButtonId = DialogInterface.BUTTON_POSITIVE;
                firstText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                firstResult = 2;

                secondButtonId = DialogInterface.BUTTON_NEGATIVE;
                secondText = "INTERROMPI";
                secondResult = 1;

                thirdButtonId = DialogInterface.BUTTON_NEUTRAL;
                thirdText = "RIPROVA";
                thirdResult = 6;

                break;

            // Slot order is not screen order: the first slot here is the neutral button, and the
            // dialog places each button by its position constant.
            case 8:

                firstButtonId = DialogInterface.BUTTON_NEUTRAL;
                firstText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                firstResult = 3;

                secondButtonId = DialogInterface.BUTTON_POSITIVE;
                secondText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.ok);
                secondResult = 5;

                break;

            case 9:

                firstButtonId = DialogInterface.BUTTON_NEUTRAL;
                firstText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                firstResult = 3;

                break;

            case 10:

                firstButtonId = DialogInterface.BUTTON_NEGATIVE;
                firstText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                firstResult = 4;

                secondButtonId = DialogInterface.BUTTON_POSITIVE;
                secondText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.ok);
                secondResult = 7;

                break;

            case 11:

                firstButtonId = DialogInterface.BUTTON_NEGATIVE;
                firstText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                firstResult = 4;

                secondButtonId = DialogInterface.BUTTON_POSITIVE;
                secondText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.ok);
                secondResult = 7;

                thirdButtonId = DialogInterface.BUTTON_NEUTRAL;
                thirdText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                thirdResult = 3;

                break;

            case 12:

                firstButtonId = DialogInterface.BUTTON_NEUTRAL;
                firstText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                firstResult = 3;

                secondButtonId = DialogInterface.BUTTON_POSITIVE;
                secondText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.ok);
                secondResult = 7;

                thirdButtonId = DialogInterface.BUTTON_NEGATIVE;
                thirdText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                thirdResult = 4;

                break;

            default:
                break;
        }
    }

    // Throws to break out of the nested Looper.loop() in showAndWait().
    static class ResultHandler extends Handler {

        public ResultHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message m) {
            throw new RuntimeException();
        }
    }

    public void setResult(int r) {
        result = r;
    }

    public void setMessageText(String s) {
        setMessage(s);
    }

    public void setTitleText(String s) {
        setTitle(s);
    }

    /**
     * Each call creates a new dialog from the builder's current title, message and settings,
     * replacing the field that finishWithResult dismisses.
     */
    public int showAndWait() {
        dialog = this.create();
        // Touching outside or pressing back runs the cancel listener, which reports result 1
        // whatever the preset.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Uses the outer field rather than the listener's parameter; both refer to the
                // dialog created above.
                ModalDialogBuilder.this.dialog.dismiss();
                setResult(1);
                Message m = handler.obtainMessage();
                handler.sendMessage(m);
            }
        });
        // A slot whose position is still 0 is skipped, so presets with fewer buttons leave the
        // rest off.
        if (firstButtonId != 0)
            dialog.setButton(firstButtonId, firstText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishWithResult(firstResult);
                }
            });
        if (secondButtonId != 0)
            dialog.setButton(secondButtonId, secondText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishWithResult(secondResult);
                }
            });
        if (thirdButtonId != 0)
            dialog.setButton(thirdButtonId, thirdText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishWithResult(thirdResult);
                }
            });
        // show returns at once; the blocking happens in the loop below.
        dialog.show();
        // Blocks in a nested message loop until a button or cancel posts to the handler.
        try {
            // While nested, the loop keeps dispatching other main-thread messages, so the dialog's
            // own clicks still run. Any RuntimeException thrown by those messages also ends the
            // wait, not only the handler's.
            Looper.loop();
        } catch (RuntimeException e) {
        }
        // Holds 1 after a cancel or the clicked slot's code; if the loop ended some other way, it
        // holds whatever value was there before.
        return result;
    }
}
