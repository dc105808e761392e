package it.velreto.icolib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Shows an AlertDialog and blocks the caller in a nested Looper.loop() until a button or a cancel
 * sets a result code. showAndWait must run on the main thread. The exit message is handled by the
 * main looper, and its exception is caught only if the nested loop is on that thread.
 */
public class ModalDialogBuilder extends AlertDialog.Builder {

    private AlertDialog dialog = null;
    /**
     * Bound to the main looper, so the exit message is dispatched by whichever loop the main
     * thread is running, which is the nested one while showAndWait is blocked.
     */
    private ResultHandler handler = new ResultHandler(Looper.getMainLooper());
    private int result;

    private int positiveButtonId;
    private String positiveText;
    private int positiveResult;

    private int negativeButtonId;
    private String negativeText;
    private int negativeResult;

    private int neutralButtonId;
    private String neutralText;
    private int neutralResult;

    public ModalDialogBuilder(Context context, int preset, int theme) {
        super(context, theme);
        configure(preset);
    }

    /**
     * Needs the dialog that showAndWait created. The result is stored before the message is
     * posted, so showAndWait reads it once the loop unwinds.
     */
    public void finishWithResult(int r) {
        dialog.dismiss();
        setResult(r);
        Message m = handler.obtainMessage();
        handler.sendMessage(m);
    }

    /**
     * Afterwards, a button press or cancel throws NullPointerException on the handler or dialog,
     * so call this only after showAndWait has returned.
     */
    public void release() {
        dialog = null;
        handler = null;
        positiveText = null;
        negativeText = null;
        neutralText = null;
    }

    /**
     * Kinds 0 to 12 choose which of up to three button slots are used, with their labels and
     * result codes. Any other kind leaves all three ids at 0, so no buttons are added. A button id
     * of 0 marks an unused slot; the DialogInterface button constants are never 0.
     */
    public void configure(int kind) {

        positiveButtonId = 0;
        negativeButtonId = 0;
        neutralButtonId = 0;

        switch(kind) {

            case 0:

                positiveButtonId = DialogInterface.BUTTON_NEGATIVE;
                positiveText = "INTERROMPI";
                positiveResult = 1;

                negativeButtonId = DialogInterface.BUTTON_POSITIVE;
                negativeText = "RIPROVA";
                negativeResult = 6;

                neutralButtonId = DialogInterface.BUTTON_NEUTRAL;
                // Platform strings follow the device locale; the literal labels do not.
                neutralText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                neutralResult = 2;

                break;

            case 1:

                positiveButtonId = DialogInterface.BUTTON_POSITIVE;
                positiveText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.ok);
                positiveResult = 5;

                break;

            case 2:

                positiveButtonId = DialogInterface.BUTTON_POSITIVE;
                positiveText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.ok);
                positiveResult = 5;

                negativeButtonId = DialogInterface.BUTTON_NEGATIVE;
                negativeText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                negativeResult = 3;

                break;

            case 3:

                positiveButtonId = DialogInterface.BUTTON_POSITIVE;
                positiveText = "RIPROVA";
                positiveResult = 6;

                negativeButtonId = DialogInterface.BUTTON_NEGATIVE;
                negativeText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                negativeResult = 3;

                break;

            case 4:

                positiveButtonId = DialogInterface.BUTTON_POSITIVE;
                positiveText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.ok);
                positiveResult = 7;

                negativeButtonId = DialogInterface.BUTTON_NEGATIVE;
                negativeText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                negativeResult = 4;

                break;

            case 5:

                positiveButtonId = DialogInterface.BUTTON_POSITIVE;
                positiveText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.ok);
                positiveResult = 7;

                negativeButtonId = DialogInterface.BUTTON_NEGATIVE;
                negativeText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                negativeResult = 4;

                neutralButtonId = DialogInterface.BUTTON_NEUTRAL;
                neutralText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                neutralResult = 3;

                break;

            case 6:

                positiveButtonId = DialogInterface.BUTTON_POSITIVE;
                positiveText = "RIPROVA";
                positiveResult = 6;

                negativeButtonId = DialogInterface.BUTTON_NEGATIVE;
                negativeText = "INTERROMPI";
                negativeResult = 1;

                neutralButtonId = DialogInterface.BUTTON_NEUTRAL;
                neutralText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                neutralResult = 2;

                break;

            case 7:

                positiveButtonId = DialogInterface.BUTTON_POSITIVE;
                positiveText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                positiveResult = 2;

                negativeButtonId = DialogInterface.BUTTON_NEGATIVE;
                negativeText = "INTERROMPI";
                negativeResult = 1;

                neutralButtonId = DialogInterface.BUTTON_NEUTRAL;
                neutralText = "RIPROVA";
                neutralResult = 6;

                break;

            case 8:

                positiveButtonId = DialogInterface.BUTTON_NEUTRAL;
                positiveText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                positiveResult = 3;

                negativeButtonId = DialogInterface.BUTTON_POSITIVE;
                negativeText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.ok);
                negativeResult = 5;

                break;

            case 9:

                positiveButtonId = DialogInterface.BUTTON_NEUTRAL;
                positiveText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                positiveResult = 3;

                break;

            case 10:

                positiveButtonId = DialogInterface.BUTTON_NEGATIVE;
                positiveText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                positiveResult = 4;

                negativeButtonId = DialogInterface.BUTTON_POSITIVE;
                negativeText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.ok);
                negativeResult = 7;

                break;

            case 11:

                positiveButtonId = DialogInterface.BUTTON_NEGATIVE;
                positiveText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                positiveResult = 4;

                negativeButtonId = DialogInterface.BUTTON_POSITIVE;
                negativeText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.ok);
                negativeResult = 7;

                neutralButtonId = DialogInterface.BUTTON_NEUTRAL;
                neutralText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                neutralResult = 3;

                break;

            case 12:

                positiveButtonId = DialogInterface.BUTTON_NEUTRAL;
                positiveText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                positiveResult = 3;

                negativeButtonId = DialogInterface.BUTTON_POSITIVE;
                negativeText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.ok);
                negativeResult = 7;

                neutralButtonId = DialogInterface.BUTTON_NEGATIVE;
                neutralText = IcoApp.iMain_GetApplicationContext().getString(android.R.string.cancel);
                neutralResult = 4;

                break;

            // No buttons, so only a cancel (back key or outside touch) can end the wait, returning
            // 1.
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
            // The exception carries nothing; the result is read from the field after the loop
            // exits.
            throw new RuntimeException();
        }
    };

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
     * Creates a new dialog on every call. Returns the code of the pressed button, or 1 on cancel.
     */
    public int showAndWait() {
        dialog = this.create();
        // An outside touch counts as a cancel and yields result 1.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The parameter shadows the field, so the outer dialog is reached explicitly.
                ModalDialogBuilder.this.dialog.dismiss();
                setResult(1);
                Message m = handler.obtainMessage();
                handler.sendMessage(m);
            }
        });
        if (positiveButtonId != 0)
            dialog.setButton(positiveButtonId, positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishWithResult(positiveResult);
                }
            });
        if (negativeButtonId != 0)
            dialog.setButton(negativeButtonId, negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishWithResult(negativeResult);
                }
            });
        // Added last. If a preset gives this slot the same button id as another slot, this label
        // and result replace that one.
        if (neutralButtonId != 0)
            dialog.setButton(neutralButtonId, neutralText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishWithResult(neutralResult);
                }
            });
        // Shown before entering the loop; the nested loop then dispatches the dialog's events.
        dialog.show();
        // Blocks in a nested message loop until a button or cancel posts to the handler.
        try {
            Looper.loop();
        } catch (RuntimeException e) {
        }
        return result;
    }
}
