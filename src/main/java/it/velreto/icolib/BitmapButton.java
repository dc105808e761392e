/*
 * Shows a two-state image button inside a RelativeLayout parent and reports clicks to the native
 * side. init registers the view for an id, attaches it to its parent frame and places it by layout
 * margins. It then loads an unchecked and a checked bitmap from file paths given as keys in the
 * text spec. setState picks which image is shown, and each click posts a message carrying the
 * registered id.
 */
package it.velreto.icolib;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.RelativeLayout;

public class BitmapButton extends androidx.appcompat.widget.AppCompatImageView {
	

    public IcoObjInfo handle;
    private BitmapDrawable uncheckedImage = null;
    private BitmapDrawable checkedImage = null;
    private int defaultState = 0;
    /**
     * 0 shows the unchecked image; any other value shows the checked one.
     */
    protected int state = 0;

    public BitmapButton(Context context, int icoObjType, int targetFrameJid, int x, int y, int width, int height, String text) {
        super(context);
        init(context, icoObjType, targetFrameJid, x, y, width, height, text);
    }


	public int getState() {
		return state;
	}


	public int getNativeId() {
		return this.handle.javaObjId;
	}


	/**
	 * Measured from the checked image only; returns 0 when that image or its bitmap is absent.
	 */
	public int getImageWidth() {
        if (checkedImage != null) {
            if (checkedImage.getBitmap() != null) {
                return checkedImage.getBitmap().getWidth();
            }
        }
		return 0;
	}


	public int getImageHeight() {
        if (checkedImage != null) {
            if (checkedImage.getBitmap() != null) {
                return checkedImage.getBitmap().getHeight();
            }
        }
		return 0;
	}


	public void release() {
		if(this.handle != null) {
			this.handle.clear();
			this.handle = null;
		}

		uncheckedImage = null;
		checkedImage = null;
	}

    public void init(Context context, int icoObjType, int targetFrameJid, int x, int y, int width, int height, String text) {
		this.handle = new IcoObjInfo();

		this.handle.objType = icoObjType;
		// The id returned here is what getNativeId reports and what each click message carries.
		this.handle.javaObjId = IcoApp.iMain_AddJavaObj(this);
		this.handle.parentJid = targetFrameJid;
		this.handle.frameJid = targetFrameJid;
		this.handle.setLabel(this.toString());


        this.handle.setText(text);

		IcoApp.iMain_AddToParent(this, this.handle.parentJid);
		// Size runs before position, and both reuse the same layout params object, so the second
		// call keeps the fields set by the first.
		this.setSize(width, height);
		this.setPosition(x, y);
		this.setDefaultState(this.defaultState);
		this.setPadding(0, 0, 0, 0);
		this.setShown(-1);

        // A missing key yields null and leaves that image null, so nothing is drawn in that state.
        String uncheckedPath = IcoApp.iMain_ParseStringGetString(text, "UNCHECKEDBITMAP", null);
        if (uncheckedPath != null) {
            this.uncheckedImage = loadBitmap(uncheckedPath);
        }

        String checkedPath = IcoApp.iMain_ParseStringGetString(text, "CHECKEDBITMAP", null);
        if (checkedPath != null) {
            this.checkedImage = loadBitmap(checkedPath);
        }

        // Called after both loads so the unchecked image is shown from the start.
        this.setState(0);

		this.bindClick();
	}


	public void setBackgroundTint(int tint) {
        this.setBackgroundColor(tint);
	}

	@Override
	protected int getSuggestedMinimumWidth() {

		return super.getSuggestedMinimumWidth();
	}

	 @Override
	 protected int getSuggestedMinimumHeight() {

		return super.getSuggestedMinimumHeight();
	}


	public void setDefaultState(int state) {
        this.defaultState = state;
	}


	/**
	 * Returns null when the native loader returns no bitmap, so the caller keeps a null image.
	 */
	public BitmapDrawable loadBitmap(String path) {
        BitmapDrawable retVal = null;
        IcoBitmap tempBitmap = IcoApp.iMain_CreateBitmapFromFile(path);

        if (tempBitmap != null) {
            retVal = new BitmapDrawable(this.getResources(), tempBitmap.GetBitmap());
        }

        return retVal;
    }

	public void setState(int state) {
        this.setImageDrawable(state == 0 ? uncheckedImage : checkedImage);
		this.state = state;
	}



    public void bindClick() {
        this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Command code 4 with the button's id; handle is read at click time, not when the
				// listener is bound.
				IcoApp.iMain_PostIcoCmd(new IcoMsg(4, handle.javaObjId));
			}
		});
	}



	public void setPosition(int x, int y) {
		// The cast needs params that are RelativeLayout.LayoutParams or null. When none exist, a
		// fresh 0 by 0 set is used, and x and y become the left and top margins.
		RelativeLayout.LayoutParams lp = ( RelativeLayout.LayoutParams)this.getLayoutParams();
		if (lp == null) {
			lp = new RelativeLayout.LayoutParams(0, 0);
		}
		lp.leftMargin = x;
		lp.topMargin = y;
		this.setLayoutParams(lp);
	}


	public void setSize(int width, int height) {
		RelativeLayout.LayoutParams tempLayoutParams = ( RelativeLayout.LayoutParams)this.getLayoutParams();
		if (tempLayoutParams == null) {
			tempLayoutParams = new RelativeLayout.LayoutParams(0, 0);
		}
		tempLayoutParams.width = width;
		tempLayoutParams.height = height;
		this.setLayoutParams(tempLayoutParams);
	}


	public void setShown(int state) {
		this.setVisibility(state == -1 ? View.VISIBLE : View.INVISIBLE);
	}

}
