package it.velreto.icolib;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

/**
 * Progress bar implementation.
 * Supports indeterminate spinner drawable sourced from app resources and size/position helpers.
 */
public class IcoProgressBar extends ProgressBar {
    /**
     * Stays null until initialize runs, so getHandle cannot be called earlier.
     */
    private IcoObjInfo widget     = null;

    public int getHandle()
    {return this.widget.javaObjId;}

    /**
     * Allocate progress bar, add to parent and optionally set indeterminate drawable.
     *
     * @param   context     Host context.
     * @param   objType     Object type.
     * @param   parentJid   Parent java object id.
     * @param   left        Left position in pixel.
     * @param   top         Top position in pixel.
     * @param   width       Width in pixel.
     * @param   height      Height in pixel.
     * @param   textParams  Object property string.
     * @param   style       Style identifier forwarded to the base constructor.
     */
    public IcoProgressBar(
            Context context, int objType, int parentJid, int left, int top, int width, int height, String textParams, int style
    ) {
        // style goes to the three-argument base constructor as its default style attribute.
        super(context, null, style);
        this.initialize(context, objType, parentJid, left, top, width, height, textParams);
    }

    public void initialize(Context context, int objType, int parentJid, int left, int top, int width, int height, String textParams)
    {
        String resName;
        int resImage;

        this.widget = new IcoObjInfo();
        this.widget.objType     = objType;
        // The registration id becomes the handle that getHandle returns.
        this.widget.javaObjId   = IcoApp.iMain_AddJavaObj(this);
        this.widget.parentJid   = parentJid;
        this.widget.frameJid    = parentJid;
        this.widget.setLabel(this.toString());
        this.widget.setText(textParams);

        IcoApp.iMain_AddToParent(this, this.widget.parentJid);

        this.setSize(width, height);
        this.setPosition(left, top);
        
        // RES must name a resource together with its type, as in "drawable/name", because
        // getIdentifier gets null for both type and package here.
        if( (resName = IcoApp.iMain_ParseStringGetString(this.widget.getText(), "RES", null)) != null ) {
            resName     = IcoApp.iMain_StringSystemInfo("AND.AppPackageName") + ":" + resName;
            resImage    = IcoApp.iMain_GetApplicationContext().getResources().getIdentifier(resName, null, null);

            // getIdentifier returns 0 when no such resource exists, so an unknown RES keeps the
            // default indeterminate drawable.
            if( resImage > 0 ) {
                this.setIndeterminate(true);
                this.setIndeterminateDrawable(ContextCompat.getDrawable(IcoApp.iMain_GetApplicationContext(), resImage));
            }
        }
        // Unlike the other widgets, a hidden progress bar is GONE and frees its layout space.
        this.setVisibilityFlag(-1);
    }

    // -1 shows the bar, any other value removes it from the layout
    public void setVisibilityFlag(int visible)
    {this.setVisibility(visible == -1 ? View.VISIBLE : View.GONE);}

    public void setSize(int width, int height)
    {
        // The cast needs RelativeLayout params; existing ones are reused, so the size and the
        // margins set in separate calls both survive.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();

        if(layoutParams==null)
        {layoutParams = new RelativeLayout.LayoutParams(0,0);}

        layoutParams.width  = width;
        layoutParams.height = height;
        this.setLayoutParams(layoutParams);
    }

    public void setPosition(int left, int top)
    {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();

        if(layoutParams==null)
        {layoutParams = new RelativeLayout.LayoutParams(0,0);}

        layoutParams.leftMargin = left;
        layoutParams.topMargin	= top;
        this.setLayoutParams(layoutParams);
    }
}
