/*
 * Shows a positioned text label whose layout options come from keys in a spec string. init
 * registers the view for an id, stores the spec in the handle, attaches the view to its parent
 * frame and places it by margins. It then reads padding, line mode, gravity, ellipsizing and
 * gesture handling from the spec. Displayed text goes through setDisplayText, which also keeps the
 * copy that the measuring methods check. When the spec asks for gestures, touches go to a detector
 * instead of the default handling.
 */
package it.velreto.icolib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

public class TextLabel extends AppCompatTextView {

    private IcoObjInfo handle = null;
    private int state = 0;
    private IcoGestureListener gestureListener = null;
    private GestureDetector gestureDetector = null;

    /**
     * Set only by setDisplayText; while it is null, getTextWidth and getTextHeight return 0 even
     * if text was set another way.
     */
    private String text = null;
    private int paddingTop = 0;
    private int paddingLeft = 0;
    private int paddingBottom = 0;
    private int paddingRight = 0;


    public TextLabel(Context ctx, int icoObjType, int targetFrameJid, int x, int y, int width, int height, String text) {
        super(ctx);
        init(ctx, icoObjType, targetFrameJid, x, y, width, height, text);
    }


    public void setFont(String fontName) {
        IcoApp.iMain_SetFont(this, fontName);
    }

    public void setPosition(int x, int y) {
        // Needs RelativeLayout.LayoutParams or none. When none exist, a fresh 0 by 0 set is
        // created, and x and y become the left and top margins.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)this.getLayoutParams();
        if (lp == null) {
            lp = new RelativeLayout.LayoutParams(0, 0);
        }
        lp.leftMargin = x;
        lp.topMargin = y;
        this.setLayoutParams(lp);
    }

    public void setSize(int width, int height) {
        RelativeLayout.LayoutParams tempLayoutParams = (RelativeLayout.LayoutParams)this.getLayoutParams();

        if (tempLayoutParams == null) {
            tempLayoutParams = new RelativeLayout.LayoutParams(0, 0);
        }

        tempLayoutParams.width = width;
        tempLayoutParams.height = height;

        this.setLayoutParams(tempLayoutParams);
    }

    public void setDisplayText(String value) {
        this.text = value;
        // Each newline is replaced with the platform's line separator whenever that property is
        // set.
        if (System.getProperty("line.separator") != null) {
            this.text = this.text.replace("\n", System.getProperty("line.separator"));
        }
        this.setText(this.text);
    }

    public void setFontColor(int color) {
        this.setTextColor(color);
    }

    public void setTypefaceValue(Typeface typeface) {
        this.setTypeface(typeface);
    }

    public void setShown(int state) {
        this.setVisibility(state == -1 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return super.getSuggestedMinimumWidth();
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return super.getSuggestedMinimumHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector != null) {
            // With a detector, its return value alone decides whether the event is consumed, and
            // the default TextView handling is skipped.
            return gestureDetector.onTouchEvent(event);
        }

        return super.onTouchEvent(event);
    }

    public void setBgColor(int color) {
        this.setBackgroundColor(color);
    }

    public void setStateValue(int state) {
        this.state = state;
    }



    public int getHandleId() {
        return this.handle.javaObjId;
    }

    public int getTextWidth() {

        int retVal = 0;

        if (this.text != null) {
            // Passing 0 for both specs means unspecified, so the result is the label's natural
            // unconstrained size including padding, not its laid-out size.
            this.measure(0, 0);
            retVal = this.getMeasuredWidth();
        }

        return retVal;
    }


    public int getTextHeight() {

        int retVal = 0;

        if (this.text != null) {
            this.measure(0, 0);
            retVal = this.getMeasuredHeight();
        }

        return retVal;
    }

    /**
     * Returns the spec string stored at init, not the displayed text.
     */
    public String getSpec() {
        return this.handle.getText();
    }

    public String getTextValue() {
        return this.getText().toString();
    }

    public void release() {

        if (this.handle != null) {
            this.handle.clear();
            this.handle = null;
        }
    }


    public void init(Context ctx, int icoObjType, int targetFrameJid, int x, int y, int width, int height, String text) {

        this.handle = new IcoObjInfo();

        this.handle.objType = icoObjType;
        this.handle.javaObjId = IcoApp.iMain_AddJavaObj(this);
        this.handle.parentJid = targetFrameJid;
        this.handle.frameJid = targetFrameJid;
        this.handle.setLabel(this.toString());

        this.handle.setText(text);

        IcoApp.iMain_AddToParent(this, this.handle.parentJid);
        this.setSize(width, height);
        this.setPosition(x, y);
        this.setStateValue(state);

        // Each padding key defaults to 0 when absent; for example, a spec giving only PADDINGLEFT
        // as 8 pads the left edge by 8 and the other edges by 0.
        paddingTop = IcoApp.iMain_ParseStringGetInt(this.handle.getText(), "PADDINGTOP", 0);

        paddingLeft = IcoApp.iMain_ParseStringGetInt(this.handle.getText(), "PADDINGLEFT", 0);

        paddingBottom = IcoApp.iMain_ParseStringGetInt(this.handle.getText(), "PADDINGBOTTOM", 0);

        paddingRight = IcoApp.iMain_ParseStringGetInt(this.handle.getText(), "PADDINGRIGHT", 0);

        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        this.setShown(-1);


        this.setAlpha(1);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setTextColor(Color.BLACK);

        // Single-line unless MULTILINE is present with a value other than "0"; a missing key
        // counts as "0".
        String holderStr = IcoApp.iMain_ParseStringGetString(text, "MULTILINE", "0");
        if (holderStr.equals("0")) {
            this.setSingleLine(true);
        } else
        {
            this.setSingleLine(false);
        }


        // Gravity keys are applied in the order VCENTER, CENTER, RIGHT, LEFT, and each call
        // replaces the last, so the last matching key wins. For example, CENTER and LEFT both set
        // to 1 with VCENTER 1 end as LEFT with vertical centering.
        holderStr = IcoApp.iMain_ParseStringGetString(text, "VCENTER", "0");
        if (holderStr.equals("1")) {
            this.setGravity(Gravity.CENTER_VERTICAL);
        }

        holderStr = IcoApp.iMain_ParseStringGetString(text, "CENTER", "0");
        if (holderStr.equals("1"))
        {
            holderStr = IcoApp.iMain_ParseStringGetString(text, "VCENTER", "0");
            if (holderStr.equals("1")) {
                this.setGravity(Gravity.CENTER);
            } else {
                this.setGravity(Gravity.CENTER_HORIZONTAL);
            }
        }

        holderStr = IcoApp.iMain_ParseStringGetString(text, "RIGHT", "0");
        if (holderStr.equals("1")) {

            holderStr = IcoApp.iMain_ParseStringGetString(text, "VCENTER", "0");
            if (holderStr.equals("1")) {
                this.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            } else this.setGravity(Gravity.RIGHT);

        }

        holderStr = IcoApp.iMain_ParseStringGetString(text, "LEFT", "0");
        if (holderStr.equals("1")) {

            holderStr = IcoApp.iMain_ParseStringGetString(text, "VCENTER", "0");
            if (holderStr.equals("1")) {
                this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else this.setGravity(Gravity.LEFT);
        }

        // An ELLIPSIZE value of 1 cuts overflowing text at the end with an ellipsis.
        holderStr = IcoApp.iMain_ParseStringGetString(text, "ELLIPSIZE", "0");
        if (holderStr.equals("1")) {
            this.setEllipsize(TextUtils.TruncateAt.END);
        }


        // Read from the stored spec; only the value "1" installs a detector, so without it touches
        // take the default path.
        holderStr = IcoApp.iMain_ParseStringGetString(this.handle.getText(), "MANAGEGESTURE", "");
        if (holderStr.equals("1")) {
            gestureListener = new IcoGestureListener(this);
            gestureDetector = new GestureDetector(ctx, gestureListener);
        }
    }

}
