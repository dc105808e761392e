/*
 * Shows a bitmap taken from an IcoBitmap registered with IcoApp, in an image view placed in its
 * parent by RelativeLayout margins. initialize registers the view for a handle, adds it to its
 * parent, sizes and places it, and binds a click listener that posts a message with that handle.
 * setBitmap builds a scaled copy according to the BITMAPSCALE keys in the parameter text and keeps
 * it as bitmapDrawable; the size getters read that copy and release drops it. setBaseColor stores
 * idle and pressed fills that applyStateColors turns into a state-list background.
 */
package it.velreto.icolib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Image component implementation.
 * Uses IcoBitmap, applies optional bitmap scaling and provides touch click support.
 */
public class IcoImage extends androidx.appcompat.widget.AppCompatImageView {
    public IcoObjInfo widget            = null;
    /**
     * Drawable last built by setBitmap; it is null before the first bitmap and after release.
     */
    private BitmapDrawable bitmapDrawable  = null;
    private int backgroundColor = 0;
    private int pressedColor    = 0;

    public int getHandle()
    {return widget.javaObjId;}

    /**
     * Reports the width of the scaled copy being shown, not of the source bitmap, and 0 when
     * nothing is shown.
     */
    public int getBitmapWidth() {
        Bitmap bitmap;
        int width;

        width = 0;

        if( this.bitmapDrawable != null ) {
            bitmap = this.bitmapDrawable.getBitmap();

            if (bitmap != null) {
                width = bitmap.getWidth();
            }
        }

        return width;
    }

    /**
     * Height counterpart of getBitmapWidth, also 0 when no bitmap is shown.
     */
    public int getBitmapHeight() {
        Bitmap bitmap;
        int height;

        height = 0;

        if( this.bitmapDrawable != null ) {
            bitmap = this.bitmapDrawable.getBitmap();

            if (bitmap != null) {
                height = bitmap.getHeight();
            }
        }

        return height;
    }

    public IcoImage(Context context, int objType, int parentJid, int left, int top, int width, int height, String params) {
        super(context);
        
        this.initialize(context, objType, parentJid, left, top, width, height, params);
    }
    
    public void release() {
        if( this.widget != null ) {
            this.widget.clear();
            this.widget = null;
        }

        this.bitmapDrawable = null;
    }

    public void initialize(Context context, int objType, int parentJid, int left, int top, int width, int height, String params) {
        this.widget             = new IcoObjInfo();
        this.widget.objType     = objType;
        this.widget.javaObjId   = IcoApp.iMain_AddJavaObj(this);
        this.widget.parentJid   = parentJid;
        this.widget.frameJid    = parentJid;
        this.widget.setLabel(this.toString());
        this.widget.setText(params);

        IcoApp.iMain_AddToParent(this, this.widget.parentJid);

        this.setSize(width, height);
        this.setPosition(left, top);

        // Only stores the colors; no state-list background exists until applyBackgroundColor runs.
        this.setBaseColor(this.backgroundColor);

        this.setPadding(0, 0, 0, 0);

        this.setVisibilityFlag(-1);

        this.bindClickListener();
    }

    public void applyBackgroundColor(int color)
    {
        this.setBackgroundColor(color);
        this.applyStateColors();
    }

    public void setBaseColor(int color)
    {
        this.backgroundColor    = color;
        // The pressed fill is the idle color lightened by 0.5; unlike the button, white gets no
        // gray substitute.
        this.pressedColor       = IcoApp.iMain_ColorLighten(color, 0.5);
    }

    /**
     * The max with 0 keeps the reported minimum from going below zero.
     */
    @Override
    protected int getSuggestedMinimumHeight()
    {return Math.max(0, super.getSuggestedMinimumHeight());}

    @Override
    protected int getSuggestedMinimumWidth()
    {return Math.max(0, super.getSuggestedMinimumWidth());}

    /**
     * Shows the bitmap registered under the given handle, scaled by the BITMAPSCALE
     * percentage, relative to BITMAPSCALEREFSY when given.
     */
    public void setBitmap(int bitmapHandle) {
        Bitmap bitmap;
        float scaleF;
        float bitmapHeight;
        String params;

        scaleF = 1.f;
        bitmap = null;

        // An unknown handle leaves bitmap null, so the current image stays. A known handle must
        // belong to an IcoBitmap for the cast to succeed.
        if( IcoApp.iMain_GetJavaObj(bitmapHandle) != null ) {

            bitmap = ((IcoBitmap) IcoApp.iMain_GetJavaObj(bitmapHandle)).GetBitmap();

            // Both scale branches divide by the bitmap height.
            bitmapHeight = bitmap.getHeight();
            params      = this.widget.getText();

            float scale, refS;

            // A BITMAPSCALE of 1 is the same as an absent key and leaves scaleF at 1.
            scale       = IcoApp.iMain_ParseStringGetInt(params, "BITMAPSCALE", 1);
            refS        = IcoApp.iMain_ParseStringGetInt(params, "BITMAPSCALEREFSY", -1);

            if (scale != 1.f) {
                if (refS != -1.f) {
                    // With a reference, the shown height becomes refS * scale / 100 whatever the
                    // source size. For example, refS 200, scale 50 and a 400-pixel bitmap give
                    // scaleF 0.25 and a 100-pixel height.
                    scaleF = refS * scale / 100.0f / bitmapHeight;
                } else {
                    // bitmapHeight cancels out, leaving scale/100: a BITMAPSCALE of 50 halves both
                    // sides.
                    scaleF = scale * bitmapHeight / 100.0f / bitmapHeight;
                }
            }
        }

        if( bitmap != null ) {
            // One factor serves both sides, keeping the aspect ratio. The int cast truncates the
            // sizes, and scaling is unfiltered.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scaleF), (int) (bitmap.getHeight() * scaleF), false);
            this.bitmapDrawable = new BitmapDrawable(this.getResources(), scaledBitmap);
            // Centers the bitmap when the drawable's bounds are larger than the bitmap.
            this.bitmapDrawable.setGravity(Gravity.CENTER);
            this.setImageDrawable(this.bitmapDrawable);
        }
    }

    /**
     * Clicks post an IcoMsg of type 4 with this image's handle, read from widget at click time.
     */
    public void bindClickListener() {
        this.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                IcoApp.iMain_PostIcoCmd(new IcoMsg(4, widget.javaObjId));
            }
        });
    }
    
    /**
     * Keeps the existing RelativeLayout params, and with them the width and height, when only the
     * margins change.
     */
    public void setPosition(int left, int top) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();

        if(layoutParams==null) {
            layoutParams = new RelativeLayout.LayoutParams(0,0);
        }

        layoutParams.leftMargin = left;
        layoutParams.topMargin	= top;
        this.setLayoutParams(layoutParams);
    }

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
     * The pressed entry goes first because the empty state set would match every state.
     */
    public void applyStateColors() {
        StateListDrawable stateListDrawable = new StateListDrawable();

        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        stateListDrawable.addState(new int[] {}, new ColorDrawable(backgroundColor));

        this.setBackground(stateListDrawable);
    }

    // -1 shows the image, any other value hides it
    public void setVisibilityFlag(int flag) {
        // INVISIBLE keeps the image's layout space while it is hidden.
        this.setVisibility(flag == -1 ? View.VISIBLE : View.INVISIBLE);
    }
}
