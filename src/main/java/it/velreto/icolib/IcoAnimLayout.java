/*
 * A RelativeLayout that paints itself from a byte command list and can be shown with an animated
 * change of position and size. init registers the view, builds one reusable refresh message
 * carrying its id, records size and position, and starts hidden. setVisibleFlag and animateBounds
 * attach the view to, or detach it from, the parent identified by parentJid. setCommands stores a
 * copy of the command bytes that onDraw replays through IcoGdi, and willNotDraw posts the refresh
 * message whenever no commands are held. Touches reach a GestureDetector only when the spec sets
 * MANAGEGESTURE to 1, and release drops every reference held here.
 */
package it.velreto.icolib;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class IcoAnimLayout extends RelativeLayout {

    //objects info
    protected IcoObjInfo objInfo = null;
    /**
     * Built once in init and posted again each time willNotDraw finds no commands; release
     * recycles it and sets it to null.
     */
    public IcoMsg postMsg = null;
    /**
     * A private copy taken by setCommands; null or zero length means there is nothing to paint and
     * a refresh is requested.
     */
    public byte[] cmdBuffer = null;
	/**
	 * Kept because setPosition applies margins only to RelativeLayout params, which a detached
	 * view does not have; setVisibleFlag(-1) applies them again after attaching.
	 */
	private int leftMargin = 0;
	private int topMargin = 0;
    private int width = 0;
    private int height = 0;
    private String cmdText = null;
    private boolean shadowOn = false;
    private boolean pending = false;
    private IcoGestureListener gestureListener = null;
	private GestureDetector gestureDetector = null;
    
    //constructor
	public IcoAnimLayout(Context p_ctx, int p_objType,int p_parent,int p_x, int p_y, int p_width, int p_height,String p_spec) {
    	super(p_ctx);
    	this.init(p_ctx,p_objType,p_parent,p_x,p_y,p_width,p_height,p_spec);
    }
    
    //add child by stub
    public void addChildView(View p_child) {
    	BillingStub.setEnabled(p_child != null);
        this.addView(p_child);
    }

    //measure height
    public int measureHeight() {
    	// A measure spec of 0 means UNSPECIFIED with size 0, so the view reports its own wanted
    	// size, unbounded by any parent.
    	this.measure(0,0);
    	return(this.getMeasuredHeight());
    }

    //get object id
    public int getObjId() {
    	// Valid only before release, which sets objInfo to null.
    	return(this.objInfo.javaObjId);
    }

    //get view position
    public void getPosition(int[] pos) {
    	// pos needs at least two slots; the values come from the last layout pass, so they are 0
    	// before the first one.
    	pos[0] = this.getLeft();
    	pos[1] = this.getTop();
    }

    //get view size
    public void getSize(int[] size) {
    	// Uses the same unbounded measure as measureWidth and writes width to size[0] and height
    	// to size[1].
    	this.measure(0,0);
    	size[0] = this.getMeasuredWidth();
    	size[1] = this.getMeasuredHeight();
    }
    
    //measure width
    public int measureWidth() {
    	this.measure(0,0);
    	return(this.getMeasuredWidth());
    }
    
    //release object
    public void release() {
        // Each reference is checked before it is cleared, so calling release twice does nothing
        // more; the view stays in its parent.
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
        // The id returned by the registry is what getObjId reports and what postMsg carries.
        this.objInfo.javaObjId = IcoApp.iMain_AddJavaObj(this);
        // The parent is always the main frame's id; p_parent is not read.
        this.objInfo.parentJid = IcoApp.iMain_GetJID(IcoApp.iMain_GetMainFrame());
        this.objInfo.frameJid = this.objInfo.parentJid;
        this.objInfo.setLabel(this.toString());
        // The spec string kept here is searched below for the SHADOW and MANAGEGESTURE keys.
        this.objInfo.setText(p_spec);
        //prepare post message
        this.postMsg = new IcoMsg(5, this.getObjId());
        //resize and set position
        this.setSize(p_width, p_height);
        this.setPosition(p_x, p_y);
        //hide always 
        this.setVisibleFlag(0);
        //shadow?
        String _useshadow = IcoApp.iMain_ParseStringGetString(this.objInfo.getText(),"SHADOW","");
        if(_useshadow.equals("1")) {
        	this.shadowOn = true;
            this.setBackground(androidx.core.content.ContextCompat.getDrawable(IcoApp.iMain_GetApplicationContext(),android.R.drawable.dialog_holo_light_frame));
        }
        //manage gesture?
        String _usegesture = IcoApp.iMain_ParseStringGetString(this.objInfo.getText(),"MANAGEGESTURE","");
        if(_usegesture.equals("1")) {
        	// The listener gets this view so it can post messages tagged with this view's id.
        	this.gestureListener = new IcoGestureListener(this);
        	this.gestureDetector = new GestureDetector(p_ctx,this.gestureListener);
        }
        // Layouts skip onDraw by default; clearing the flag lets the command list be painted.
        this.setWillNotDraw(false);
    }

	//commands
    public void setCommands(int p_len,ByteBuffer p_buff,boolean p_active) {
        // The buffer is rewound and p_len bytes are copied from position 0; p_active is not read.
        // A negative p_len or one larger than the buffer throws.
        byte[] _list = new byte[p_len];
        ((Buffer)p_buff).rewind();
        // Casting to Buffer calls Buffer.rewind, so this runs on runtimes where ByteBuffer has no
        // override of its own.
        p_buff.get(_list, 0, p_len);
        this.cmdBuffer = _list;
    	// postInvalidate can be called from a thread other than the UI thread.
    	this.postInvalidate();
    }

    public void setPosition(int p_x,int p_y) {
    	// Stored first, so the values survive even when the current params are not RelativeLayout
    	// params and nothing is applied yet.
    	this.leftMargin = p_x;
    	this.topMargin = p_y;
        ViewGroup.LayoutParams _lp = this.getLayoutParams();
        if(_lp instanceof RelativeLayout.LayoutParams) {
        	RelativeLayout.LayoutParams _rlp = (RelativeLayout.LayoutParams)_lp;
        	_rlp.leftMargin = this.leftMargin;
        	_rlp.topMargin = this.topMargin;
            this.setLayoutParams(_rlp);
        }
    }

    /**
     * Whatever type of params the view has, width and height are written into it; with no params,
     * plain ones are created.
     */
    public void setSize(int p_width, int p_height) {
    	this.width = p_width;
    	this.height = p_height;
        ViewGroup.LayoutParams _lp = this.getLayoutParams();
        if(_lp instanceof RelativeLayout.LayoutParams) {
        	RelativeLayout.LayoutParams _rlp = (RelativeLayout.LayoutParams)_lp;
        	_rlp.width = this.width;
        	_rlp.height = this.height;
        	_lp = _rlp;
        } else if(_lp instanceof FrameLayout.LayoutParams) {
        	FrameLayout.LayoutParams _rlp = (FrameLayout.LayoutParams)_lp;
        	_rlp.width = this.width;
        	_rlp.height = this.height;
        	_lp = _rlp;
        } else {
        	if(_lp == null) {
        		// The zero sizes are overwritten on the next two lines.
        		_lp = new ViewGroup.LayoutParams(0,0);        		
        	}
        	_lp.width = this.width;
        	_lp.height = this.height;
        }
        // setLayoutParams asks for a new layout with the new size.
        this.setLayoutParams(_lp);
    }
    
	public void setText(String p_text) {
		this.cmdText = p_text;
		// null is stored as an empty string.
		if(this.cmdText == null) {
			this.cmdText = "";
		}
	}
    
    public void setVisibleFlag(int p_flag) {
    	// Only -1 shows the view; any other value hides it, including the 0 passed by init.
    	if(p_flag == -1) {
    		IcoApp.iMain_AddToParent(this,this.objInfo.parentJid);
    		// Applies the recorded margins again, now that the view is attached and may hold
    		// RelativeLayout params.
    		this.setPosition(this.leftMargin,this.topMargin);
    		this.setVisibility(VISIBLE);
    	} else {
    	   IcoApp.iMain_RemoveFromParent(this,this.objInfo.parentJid);
           this.setVisibility(INVISIBLE);
    	}
    }

    /**
     * With p_flag -1 the view is attached at the source point and each axis whose coordinates
     * differ gets its own animator; any other flag hides it the way setVisibleFlag does.
     */
    public void animateBounds(int p_flag,int p_duration,int p_srcx, int p_srcy, int p_dstx, int p_dsty) {
        if(p_flag == -1) {
    		IcoApp.iMain_AddToParent(this,this.objInfo.parentJid);
            // setPosition also records the source point as the stored margins.
            this.setPosition(p_srcx,p_srcy);
            this.setVisibility(VISIBLE);
			ValueAnimator _anim1 = null;
            if((Math.abs(p_dstx - p_srcx)) > 0) {
                _anim1 = ValueAnimator.ofInt(p_srcx, p_dstx);
                _anim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // ofInt produces Integer values.
                        int _val = (Integer)animation.getAnimatedValue();
                        ViewGroup.LayoutParams _lp = getLayoutParams();
                        if(_lp instanceof RelativeLayout.LayoutParams) {
                            RelativeLayout.LayoutParams _rlp = (RelativeLayout.LayoutParams)_lp;
                            _rlp.leftMargin = _val;
                            // Width is the distance travelled from the source. Example: src 100,
                            // dst 300, at value 200 the margin is 200 and the width is 100; at the
                            // end the width is 200.
                            _rlp.width = Math.abs(p_srcx - _val);
                            setLayoutParams(_rlp);
                        }
                    }
               });
           }
			ValueAnimator _anim2 = null;
            if((Math.abs(p_dsty - p_srcy)) > 0) {
                _anim2 = ValueAnimator.ofInt(p_srcy,p_dsty);
                _anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int _val = (Integer)animation.getAnimatedValue();
                        ViewGroup.LayoutParams _lp = getLayoutParams();
                        if(_lp instanceof RelativeLayout.LayoutParams) {
                            RelativeLayout.LayoutParams _rlp = (RelativeLayout.LayoutParams)_lp;
                            _rlp.topMargin = _val;
                            // Height follows the same rule as width: distance from srcy to the
                            // current value.
                            _rlp.height = Math.abs(p_srcy - _val);
                            setLayoutParams(_rlp);
                        }
                    }
               });
            }
            AnimatorSet _as = new AnimatorSet();
            // On an AnimatorSet the duration is applied to every child animator.
            _as.setDuration(p_duration);
            if(_anim1 == null) {
            	_as.playTogether(_anim2);
            } else if(_anim2 == null) {
            	_as.playTogether(_anim1);
            } else {
            	_as.playTogether(_anim1,_anim2);
            }
            _as.start();
        } else {
     	   IcoApp.iMain_RemoveFromParent(this,this.objInfo.parentJid);
           this.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // willNotDraw also posts the refresh request when no commands are held.
        if(this.willNotDraw()) return;
        int _w = this.getWidth();
        int _h = this.getHeight();
        // getWidth and getHeight are 0 before the first layout, so nothing is painted then.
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
        // This runs on every check, so while the buffer stays empty each draw attempt posts the
        // same postMsg again.
        boolean _flag = (this.cmdBuffer == null) || (this.cmdBuffer.length <= 0);
        //refresh?
        if(_flag) {
            //post refresh message
            if(this.postMsg != null) {
                IcoApp.iMain_PostIcoCmd(this.postMsg);
            }
        }
        //return
        return(_flag);
    }

}
