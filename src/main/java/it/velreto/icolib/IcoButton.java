/*
 * Builds a clickable Android button that is registered with IcoApp under a numeric handle and
 * placed in its parent by RelativeLayout margins. The constructor hands everything to initialize,
 * which reads padding, ALIGN and MULTILINE settings from a key-value parameter string.
 * setBaseColor stores an idle and a pressed fill. applyStateColors turns those stored fills into a
 * state-list background, so setBaseColor must come first. Each click posts a message carrying the
 * handle back to IcoApp.
 */
package it.velreto.icolib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Custom button implementation.
 * Handles color states, click dispatch, positioning, sizing and text configuration.
 */
public class IcoButton extends AppCompatButton {
    /**
     * Registration record created by initialize; it holds the handle returned by IcoApp, the
     * parent ids, the label and the parameter text. getHandle and the click listener read it, so
     * both rely on it being set; release clears it and sets it to null.
     */
    public IcoObjInfo widget = null;
    /**
     * Idle and pressed fills written by setBaseColor and read only by applyStateColors. initialize
     * passes this field's starting 0 to setBaseColor, which is a transparent color.
     */
    private int backgroundColor = 0;
    private int pressedColor = 0;
    /**
     * Filled from the PADDINGTOP, PADDINGLEFT, PADDINGBOTTOM and PADDINGRIGHT keys during
     * initialize, which is the only place they are applied.
     */
    private int paddingTop = 0;
    private int paddingLeft = 0;
    private int paddingBottom = 0;
    private int paddingRight = 0;

    public int getHandle()
    {return this.widget.javaObjId;}

    /**
     * A spec of 0 on both axes is the unspecified mode, so the view reports its natural
     * label-plus-padding size, raised to the suggested minimum when smaller.
     */
    public int getPreferredWidth()
    {
        measure(0, 0);

        return Math.max(getMeasuredWidth(), getSuggestedMinimumWidth());
    }

    public int getPreferredHeight()
    {
        measure(0, 0);

        return Math.max(getMeasuredHeight(), getSuggestedMinimumHeight());
    }

    public IcoButton(Context context, int objType, int parentJid, int left, int top, int width, int height, String textParams) {
        super(context);
        
        this.initialize(context, objType, parentJid, left, top, width, height, textParams);
    }
    
    public void release() {
        if( this.widget != null ) {
            this.widget.clear();
            this.widget = null;
        }
    }

    public void initialize(Context context, int objType, int parentJid, int left, int top, int width, int height, String textParams) {

        this.widget             = new IcoObjInfo();
        this.widget.objType     = objType;
        // The view is registered before it is added to the parent, and the returned number becomes
        // the handle that every message from this button carries.
        this.widget.javaObjId   = IcoApp.iMain_AddJavaObj(this);
        this.widget.parentJid   = parentJid;
        this.widget.frameJid    = parentJid;
        this.widget.setLabel(this.toString());
        this.widget.setText(textParams);

        IcoApp.iMain_AddToParent(this, this.widget.parentJid);

        // Size and position both edit the same RelativeLayout params object, and each call keeps
        // the fields the other one set.
        this.setSize(width, height);
        this.setPosition(left, top);

        // Only stores colors; no state-list background is built here, so the button keeps its
        // default background until applyBackgroundColor runs.
        this.setBaseColor(this.backgroundColor);

        this.setVisibilityFlag(-1);

        // The padding keys are read from the stored text, which is the textParams just saved, with
        // 0 passed as the fallback for each.
        this.paddingTop     = IcoApp.iMain_ParseStringGetInt(this.widget.getText(), "PADDINGTOP", 0);
        this.paddingLeft    = IcoApp.iMain_ParseStringGetInt(this.widget.getText(), "PADDINGLEFT", 0);
        this.paddingBottom  = IcoApp.iMain_ParseStringGetInt(this.widget.getText(), "PADDINGBOTTOM", 0);
        this.paddingRight   = IcoApp.iMain_ParseStringGetInt(this.widget.getText(), "PADDINGRIGHT", 0);
        this.setPadding(this.paddingLeft, this.paddingTop, this.paddingRight, this.paddingBottom);

        this.bindClickListener();

        String  buttonLabelAlign;
        buttonLabelAlign  = IcoApp.iMain_ParseStringGetString(textParams, "ALIGN", "");

        // L, R, T and B pin the label to one edge, and a trailing C adds centering on the other
        // axis; LC, for example, gives left edge and vertical centering. Any other value,
        // including the empty default, leaves the button's gravity unchanged.
        if( buttonLabelAlign.equals("L") )
        {
            this.setGravity( Gravity.LEFT);
        }
        else if( buttonLabelAlign.equals("LC") )
        {
            this.setGravity( Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }
        else if( buttonLabelAlign.equals("R") )
        {
            this.setGravity( Gravity.RIGHT);
        }
        else if( buttonLabelAlign.equals("RC") )
        {
            this.setGravity( Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        }
        else if( buttonLabelAlign.equals("B") )
        {
            this.setGravity( Gravity.BOTTOM);
        }
        else if( buttonLabelAlign.equals("BC") )
        {
            this.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        }
        else if( buttonLabelAlign.equals("T") )
        {
            this.setGravity( Gravity.TOP);
        }
        else if( buttonLabelAlign.equals("TC") )
        {
            this.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        }

        // The label is single-line unless MULTILINE is present with a value other than 0.
        if( IcoApp.iMain_ParseStringGetString(textParams, "MULTILINE", "0").equals("0") )
        {
            this.setSingleLine();
        }

        // Keeps the label in the case it was given, overriding any all-caps transform from the
        // theme.
        this.setAllCaps(false);
    }

    /**
     * applyStateColors replaces this background with a state list built from the colors last given
     * to setBaseColor, so set those first.
     */
    public void applyBackgroundColor(int color)
    {
        this.setBackgroundColor(color);
        this.applyStateColors();
    }

    public void setBaseColor(int color)
    {
        int pressedBase;
        pressedBase = color;

        // white would not lighten visibly, so the pressed color is derived from light gray
        if( pressedBase == Color.WHITE ) {
            pressedBase = Color.LTGRAY;
        }

        this.backgroundColor    = color;
        // The pressed color is pressedBase lightened by 0.5, while the idle color stays the caller's
        // value, so white keeps a white idle face.
        this.pressedColor       = IcoApp.iMain_ColorLighten(pressedBase, 0.5);
    }

    @Override
    protected int getSuggestedMinimumHeight()
    {return super.getSuggestedMinimumHeight();}

    @Override
    protected int getSuggestedMinimumWidth()
    {return super.getSuggestedMinimumWidth();}

    public void setFont(String fontName)
    {IcoApp.iMain_SetFont(this, fontName);}

    /**
     * Each click posts an IcoMsg of type 4 with this button's handle, read from widget at click
     * time.
     */
    public void bindClickListener() {
        this.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                IcoApp.iMain_PostIcoCmd(new IcoMsg(4, widget.javaObjId));
            }
        });
    }

    /**
     * Reuses the current layout params so that width and height survive; any existing params must
     * be RelativeLayout.LayoutParams or the cast fails. Fresh params start at 0 by 0, and
     * setLayoutParams makes the change take effect.
     */
    public void setPosition(int left, int top) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();

        if(layoutParams==null) {
            layoutParams = new RelativeLayout.LayoutParams(0,0);
        }

        layoutParams.leftMargin = left;
        layoutParams.topMargin	= top;
        this.setLayoutParams(layoutParams);
    }

    /**
     * Uses the same reuse as setPosition, so the margins survive a resize.
     */
    public void setSize(int width, int height) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();

        if(layoutParams==null) {
            layoutParams = new RelativeLayout.LayoutParams(0,0);
        }

        layoutParams.width  = width;
        layoutParams.height = height;
        this.setLayoutParams(layoutParams);
    }

    /**
     * The pressed entry must come first: a StateListDrawable uses the first matching entry, and
     * the empty state set matches every state.
     */
    public void applyStateColors() {
        StateListDrawable drawable = new StateListDrawable();

        //pressed
        drawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(this.pressedColor));
        //default
        drawable.addState(new int[] {}, new ColorDrawable(this.backgroundColor));

        this.setBackground(drawable);
    }

    public void setLabel(String text) {
        this.setText(text);
    }

    public void setLabelColor(int color) {
        this.setTextColor(color);
    }

    public void setLabelScaleX(float scale) {
        this.setTextScaleX(scale);
    }

    public void setLabelSize(float size) {
        this.setTextSize(size);
    }

    // -1 shows the button, any other value hides it
    public void setVisibilityFlag(int flag) {
        // INVISIBLE keeps the button's layout space while it is hidden.
        this.setVisibility(flag == -1 ? View.VISIBLE : View.INVISIBLE);
    }

    public void setLabelTypeface(Typeface tf) {
        this.setTypeface(tf);
    }
    
}
