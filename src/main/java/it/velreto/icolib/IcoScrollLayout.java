/*
 * A ScrollView that registers itself, attaches to the parent given as p_parent, and is placed with
 * RelativeLayout margins and size. init gets a transparent background and full opacity, and it
 * starts visible. When the spec sets SHOWONTOP to 1, each call that shows it scrolls back to the
 * top. It neither paints commands nor handles gestures; postMsg and cmdBuffer are only cleared by
 * release.
 */
package it.velreto.icolib;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class IcoScrollLayout extends ScrollView {

    //members
    private IcoObjInfo objInfo = null;
    public IcoMsg postMsg = null;
    public byte[] cmdBuffer = null;
    private String cmdText = null;
	private boolean showOnTop = false;

    public IcoScrollLayout(Context p_ctx, int p_objType,int p_parent,int p_x, int p_y, int p_width, int p_height,String p_spec) {
        super(p_ctx);
        this.init(p_ctx, p_objType,p_parent,p_x,p_y,p_width,p_height,p_spec);
    }

    //add child by stub
    public void addChildView(View p_child) {
        BillingStub.setEnabled(p_child != null);
        this.addView(p_child);
    }

    //get object id
    public int getObjId() {
        return this.objInfo.javaObjId;
    }

    //release object
    public void release() {
        // Checks objInfo and postMsg, so calling release again does no harm; the view stays in its
        // parent.
        if(this.objInfo != null) {
            this.objInfo.clear();
            this.objInfo = null;
        }
        if(this.postMsg != null) {
            this.postMsg.recycle();
            this.postMsg = null;
        }
        this.cmdBuffer = null;
        this.cmdText = null;
    }

    //initialization
    public void init(Context p_ctx, int p_objType,int p_parent,int p_x, int p_y, int p_width, int p_height,String p_spec) {
        //save data
        this.objInfo = new IcoObjInfo();
        this.objInfo.objType = p_objType;
        this.objInfo.javaObjId = IcoApp.iMain_AddJavaObj(this);
        this.objInfo.parentJid = p_parent;
        this.objInfo.frameJid = p_parent;
        this.objInfo.setLabel(this.toString());
        this.objInfo.setText(p_spec);
        //add to parent
        IcoApp.iMain_AddToParent(this,this.objInfo.parentJid);
        //resize and set position
        this.setSize(p_width, p_height);
        this.setPosition(p_x, p_y);
        //always at top?
        String _onTop = IcoApp.iMain_ParseStringGetString(p_spec,"SHOWONTOP","0");
        if(_onTop.equals("1")) {
            this.showOnTop = true;
        }
        //visibility
        this.setVisibleFlag(-1);
        //set background color
        this.setBackgroundColor(0);
        //set alpha
        this.setAlpha(1f);
    }

    //set child position
    public void setPosition(int p_x, int p_y) {
        // Assumes the view has RelativeLayout params or none; params of any other type throw
        // ClassCastException. With none, new 0 by 0 params are created.
        RelativeLayout.LayoutParams _rlp = (RelativeLayout.LayoutParams)this.getLayoutParams();
        if(_rlp == null) {
            _rlp = new RelativeLayout.LayoutParams(0, 0);
        }
        _rlp.leftMargin = p_x;
        _rlp.topMargin = p_y;
        this.setLayoutParams(_rlp);
    }

    //resize object
    public void setSize(int p_width, int p_height) {
        // Same rule as setPosition: RelativeLayout params or none, otherwise the cast throws.
        RelativeLayout.LayoutParams _rlp = (RelativeLayout.LayoutParams)this.getLayoutParams();
        if(_rlp == null) {
            _rlp = new RelativeLayout.LayoutParams(0, 0);
        }
        _rlp.width  = p_width;
        _rlp.height = p_height;
        this.setLayoutParams(_rlp);
    }
    
    public void setVisibleFlag(int p_flag) {
        if(p_flag == -1) {
            this.setVisibility(VISIBLE);
            if(this.showOnTop) {
                // Scrolls back to the top each time the view is shown, not only the first time.
                this.smoothScrollTo(0, 0);
            }
        } else {
            // INVISIBLE keeps the view's space in layout; it stays attached.
            this.setVisibility(INVISIBLE);
        }
    }

}
