/*
 * Turns gestures on one view into IcoMsg posts tagged with that view's id: type 7 for a confirmed
 * single tap, 9 for a long press and 13 for a strong horizontal fling. For an IcoCanvasView it
 * also drives scrolling and flinging, and onDown marks a click as pending when a scroll was still
 * running, so the confirmed tap that follows is swallowed. A TextLabel scrolls only sideways and
 * only when its spec sets HSCROLL. Each callback returning a boolean returns true.
 */
package it.velreto.icolib;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class IcoGestureListener extends GestureDetector.SimpleOnGestureListener {

    private View view;

    public IcoGestureListener(View p_view) {
    	this.view = p_view;
    }

    public void release() {

    }
    
    @Override    
    public boolean onDoubleTap(MotionEvent e) {
        return(true);
    } 

    @Override    
    public boolean onDoubleTapEvent(MotionEvent e) {
        return(true);
    }     
    
    @Override    
    public boolean onDown(MotionEvent e) {
    	// Clears the pending flag first, then sets it again only if the scroller is still moving,
    	// then calls resetScroll.
    	if(this.view instanceof IcoCanvasView) {
    		((IcoCanvasView)this.view).clickPending = false;
    		if(!(((IcoCanvasView)this.view).scroller.isFinished())) {
    			((IcoCanvasView)this.view).clickPending = true;
    		}
    		((IcoCanvasView)this.view).resetScroll();
    	}
        // Returning true from onDown lets the detector receive the rest of the gesture.
        return(true);
    }     
    
    @Override        
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    	// Example: vx 2500, vy 1000 posts type 13 (2500 > 2000 and > 2000); vx 2500, vy 1500 does
    	// not (2500 < 3000) and flings the canvas instead.
    	if((Math.abs(velocityX) > 2000) && (Math.abs(velocityX) > (Math.abs(velocityY) * 2))) {
            IcoApp.iMain_PostIcoCmd(new IcoMsg(13, IcoApp.iMain_GetJID(this.view),(int)velocityX,(int)velocityY));
    	} else {
    		if(this.view instanceof IcoCanvasView) {
    			((IcoCanvasView)this.view).fling(-velocityX,-velocityY);
    		}
    	}
        return(true);
    }     

    @Override    
    public void onLongPress(MotionEvent e) {
        IcoApp.iMain_PostIcoCmd(new IcoMsg(9, IcoApp.iMain_GetJID(this.view),(int)e.getX(),(int)e.getY()));
    }

    @Override    
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    	if(this.view instanceof IcoCanvasView) {
    		((IcoCanvasView)this.view).scrollBy(distanceX,distanceY);
    	} else if(this.view instanceof TextLabel) {
    		// The HSCROLL lookup defaults to "0", so horizontal scroll is off unless the spec sets
    		// it to 1; vertical distance is ignored.
    		if(IcoApp.iMain_ParseStringGetString(((TextLabel)this.view).getSpec(),"HSCROLL","0").equals("1")) {
    			((TextLabel)this.view).scrollBy((int)distanceX,0);
    		}
    	}
    	return(true);
    }     

    @Override    
    public void onShowPress(MotionEvent e) {
    }     

    @Override    
    public boolean onSingleTapConfirmed(MotionEvent e) {
    	if(this.view instanceof IcoCanvasView) {
    		// A tap that only halted a running scroll is consumed once and posts nothing.
    		if(((IcoCanvasView)this.view).clickPending) {
    			((IcoCanvasView)this.view).clickPending = false;
    			return(true);
    		}
    	}
        IcoApp.iMain_PostIcoCmd(new IcoMsg(7, IcoApp.iMain_GetJID(this.view),(int)e.getX(),(int)e.getY()));
        return(true);
    }     

    @Override    
    public boolean onSingleTapUp(MotionEvent e) {
        return(true);
    } 
    
}
