/*
 * A RelativeLayout that registers itself, attaches to the parent given as p_parent, shows at once
 * and paints from a byte command list. init reads an optional gradient, shadow and gesture setting
 * from the spec; a shadow set after a gradient replaces it. setCommands stores a copy of the bytes
 * that onDraw replays through IcoGdi, and willNotDraw posts the refresh message held in postMsg
 * whenever no commands are present. Unlike the animated layout, position is not remembered here,
 * and setVisibleFlag changes only visibility without attaching or detaching.
 */
package it.velreto.icolib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IcoRelativeLayout extends RelativeLayout {

	//members
	protected IcoObjInfo objInfo = null;
    /**
     * Built once in init with code 5 and this object's id; posted from willNotDraw when there are
     * no commands.
     */
    public IcoMsg postMsg = null;
    /**
     * null or zero length means nothing is painted and a refresh is requested.
     */
    public byte[] cmdBuffer = null;
    private String cmdText = null;
    private IcoGestureListener gestureListener = null;
	private GestureDetector gestureDetector = null;

    public IcoRelativeLayout(Context p_ctx, int p_objType,int p_parent,int p_x, int p_y, int p_width, int p_height,String p_spec) {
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
        // Checks each reference, so a second call is harmless; the view is not removed from its
        // parent.
        if(this.objInfo != null) {
            this.objInfo.clear();
            this.objInfo = null;
        }
        if(this.postMsg != null) {
            this.postMsg.recycle();
            this.postMsg = null;
        }
        if(this.gestureListener != null) {
        	this.gestureListener.release();
        	this.gestureListener = null;
        }
        this.gestureDetector = null;
        this.cmdBuffer = null;
        this.cmdText = null;
    }

    //initialization
    public void init(Context p_ctx, int p_objType,int p_parent,int p_x, int p_y, int p_width, int p_height,String p_spec) {
        //save data
        this.objInfo = new IcoObjInfo();
        this.objInfo.objType = p_objType;
        // This id is what getObjId returns and what postMsg carries.
        this.objInfo.javaObjId = IcoApp.iMain_AddJavaObj(this);
        this.objInfo.parentJid = p_parent;
        this.objInfo.frameJid = p_parent;
        this.objInfo.setLabel(this.toString());
        this.objInfo.setText(p_spec);
        //prepare post message
        this.postMsg = new IcoMsg(5, this.getObjId());
        //add to parent
        IcoApp.iMain_AddToParent(this,this.objInfo.parentJid);
        //resize and set position
        this.setSize(p_width, p_height);
        // The view is attached before sizing, so setSize and setPosition work on whatever params
        // the parent gave it; margins apply only if those are RelativeLayout params.
        this.setPosition(p_x, p_y);
        this.setVisibleFlag(-1);
        //gradient?
        String _gradType = IcoApp.iMain_ParseStringGetString(this.objInfo.getText(),"GRAD.TYPE","");
        // Any non-empty GRAD.TYPE turns the gradient on; the value itself is not read further.
        if(!_gradType.equals("")) {
            // Unknown or missing orientation values keep TOP_BOTTOM.
            GradientDrawable.Orientation _go = GradientDrawable.Orientation.TOP_BOTTOM;
            String _orientation = IcoApp.iMain_ParseStringGetString(this.objInfo.getText(),"GRAD.ORIENTATION","");
            if(_orientation.equals("TOP_BOTTOM")) {
                _go = GradientDrawable.Orientation.TOP_BOTTOM;
            } else if(_orientation.equals("BOTTOM_TOP")) {
            	_go = GradientDrawable.Orientation.BOTTOM_TOP;
            }
            // Colors are written as "r,g,b" in decimal. Example: "255,0,0" gives
            // Color.rgb(255,0,0), opaque red. A missing first color or one with the wrong number
            // of parts stays 0, which is transparent; a part that is not a number throws
            // NumberFormatException.
            String _color1 = IcoApp.iMain_ParseStringGetString(this.objInfo.getText(),"GRAD.COLOR1","NoColor");
            int _col1 = 0;
            if(!_color1.equals("NoColor")) {
                String[] _cols = _color1.split(",");
                if(_cols.length == 3) {
                    _col1 = Color.rgb(Integer.valueOf(_cols[0]), Integer.valueOf(_cols[1]), Integer.valueOf(_cols[2]));
                }
            }
            String _color2 = IcoApp.iMain_ParseStringGetString(this.objInfo.getText(),"GRAD.COLOR2","NoColor");
            // A missing second color stays 0, transparent, unlike a malformed one.
            int _col2 = 0;
            if(!_color2.equals("NoColor")) {
                //malformed second color falls back to white
                _col2 = Color.WHITE;
                String[] _cols = _color2.split(",");
                if(_cols.length == 3) {
                    _col2 = Color.rgb(Integer.valueOf(_cols[0]), Integer.valueOf(_cols[1]), Integer.valueOf(_cols[2]));
                }
            }
            GradientDrawable _gd = new GradientDrawable();
            _gd.setOrientation(_go);
            _gd.setColors(new int[] {_col1,_col2});
            _gd.setGradientType(GradientDrawable.RECTANGLE);
            this.setBackground(_gd);
        }
        //shadow?
        String _useshadow = IcoApp.iMain_ParseStringGetString(this.objInfo.getText(),"SHADOW","");
        // Runs after the gradient, so SHADOW set to 1 replaces any gradient background.
        if(_useshadow.equals("1")) {
            this.setBackground(androidx.core.content.ContextCompat.getDrawable(IcoApp.iMain_GetApplicationContext(),android.R.drawable.dialog_holo_light_frame));
        }
        //manage gesture?
        String _usegesture = IcoApp.iMain_ParseStringGetString(this.objInfo.getText(),"MANAGEGESTURE","");
        if(_usegesture.equals("1")) {
        	this.gestureListener = new IcoGestureListener(this);
        	this.gestureDetector = new GestureDetector(p_ctx,this.gestureListener);
        }
        // Layouts skip onDraw by default; clearing the flag lets the command list be painted.
        this.setWillNotDraw(false);
    }   

    //set commands
    public void setCommands(int p_len,ByteBuffer p_buff,boolean p_active) {
        // Copies p_len bytes from position 0 after rewinding, through the Buffer cast, whatever
        // the buffer's position was; p_active is not read.
        byte[] _list = new byte[p_len];
        ((Buffer)p_buff).rewind();
        p_buff.get(_list, 0, p_len);
        this.cmdBuffer = _list;
        // postInvalidate can be called from a thread other than the UI thread.
        this.postInvalidate();
    }

    //set child position
    public void setPosition(int p_x, int p_y) {
        // Margins are set only on RelativeLayout params; otherwise the call does nothing and keeps
        // no record of the values.
        ViewGroup.LayoutParams _lp = this.getLayoutParams();
        if(_lp instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams _rlp = (RelativeLayout.LayoutParams)_lp;
            _rlp.leftMargin = p_x;
            _rlp.topMargin = p_y;
            this.setLayoutParams(_rlp);
        }
    }

    //resize object
    public void setSize(int p_width, int p_height) {
        // Width and height are written into whatever params the view has, or into new plain params
        // when it has none.
        ViewGroup.LayoutParams _lp = this.getLayoutParams();
        if(_lp instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams _rlp = (RelativeLayout.LayoutParams)_lp;
            _rlp.width = p_width;
            _rlp.height = p_height;
            _lp = _rlp;
        } else if(_lp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams _rlp = (FrameLayout.LayoutParams)_lp;
            _rlp.width = p_width;
            _rlp.height = p_height;
            _lp = _rlp;
        } else {
            if(_lp == null) {
                _lp = new ViewGroup.LayoutParams(0,0);             
            }
            _lp.width = p_width;
            _lp.height = p_height;
        }
        this.setLayoutParams(_lp);
    }
    
    public void setVisibleFlag(int p_flag) {
        // Only -1 shows the view; every other value makes it invisible while it keeps its place in
        // layout.
        this.setVisibility(p_flag == -1 ? VISIBLE : INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(this.willNotDraw()) return;
        // The laid-out size; nothing is painted when either side is 0.
        int _w = this.getWidth();
        int _h = this.getHeight();
        if((_w > 0) && _h > 0) {
        	//paint
        	IcoGdi.PlayCmdList(this.cmdBuffer, canvas);
        }
    }

    @Override
	public boolean onTouchEvent(MotionEvent ev) {
        // With a detector, its result decides whether the view keeps receiving the rest of the
        // gesture.
        return (gestureDetector != null ? gestureDetector.onTouchEvent(ev) : super.onTouchEvent(ev));            
    }

    @Override
    public boolean willNotDraw() {
        // While the buffer stays empty, each draw check posts the same postMsg again.
        boolean _flag = (this.cmdBuffer == null) || (this.cmdBuffer.length <= 0);
        //refresh?
        if(_flag) {
            //post refresh message
            if(this.postMsg != null) {
                IcoApp.iMain_PostIcoCmd(this.postMsg);
            }
        }
        //return
        return _flag;
    }

}
