/*
 * Provides a transparent, full-frame drawing surface that replays a byte command list supplied by
 * the native side. init registers the view, sizes it to the main frame and attaches it.
 * setCommands copies a new list and schedules a redraw, and onDraw hands that list to IcoGdi for
 * playback. When the overridden willNotDraw finds no commands, it posts a single reused exit
 * message carrying this view's id.
 */
package it.velreto.icolib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class CanvasView extends RelativeLayout {

    protected IcoObjInfo handle = null;

    private String text = null;
    private int marginLeft = 0;
    private int marginTop = 0;
    private int height = 0;
    private int width = 0;
    public byte [] commandList = null;
    /**
     * Created once in init with command code 5 and this view's id, and recycled in release.
     */
    public IcoMsg exitMessage = null;

    public CanvasView(Context ctx, int icoObjType, int targetFrameJid) {
        super(ctx);
        init(icoObjType, targetFrameJid);
    }



    public void addChildView(View child) {

        BillingStub.setEnabled(child != null);

        addView(child);
    }

    public int getFrameHeight() {
        return IcoApp.iMain_GetMainFrame().getFrameHeight();
    }


    public int getHandleId() {
        return this.handle.javaObjId;
    }



    public void zeroOut(int [] values) {
        values[0] = 0;
        values[1] = 0;
    }


    /**
     * Fills index 0 with the main frame's width and index 1 with its height, so the array needs at
     * least two elements.
     */
    public void getFrameSize(int [] size) {
        size[0] = IcoApp.iMain_GetMainFrame().getFrameWidth();
        size[1] = IcoApp.iMain_GetMainFrame().getFrameHeight();
    }


    public int getFrameWidth() {
        return IcoApp.iMain_GetMainFrame().getFrameWidth();
    }

    public void release() {
        if (handle != null) {
            this.handle.clear();
            this.handle = null;
        }

        if (exitMessage != null) {
            exitMessage.recycle();
            exitMessage = null;
        }

        commandList = null;
        text = null;
    }

    public void init(int icoObjType, int targetFrameJid) {

        this.handle = new IcoObjInfo();
        this.handle.objType = icoObjType;
        this.handle.javaObjId = IcoApp.iMain_AddJavaObj(this);
        this.handle.parentJid = targetFrameJid;
        this.handle.frameJid = targetFrameJid;
        this.handle.setLabel(this.toString());

        // Needs the id assigned just above.
        this.exitMessage = new IcoMsg(5, this.getHandleId());

        this.updateSize();
        this.resetMargins();

        this.setShown(-1);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setAlpha(1);

        // A RelativeLayout skips its own onDraw unless this flag is cleared.
        setWillNotDraw(false);
    }


    /**
     * Rewinds first so the copy starts at index 0 whatever the buffer's position. The first length
     * bytes become the new list; for example, length 12 copies bytes 0 to 11. postInvalidate lets
     * this run off the UI thread.
     */
    public void setCommands(int length, ByteBuffer buffer, boolean flag) {
        byte[] list = new byte[length];
        ((Buffer) buffer).rewind();
        buffer.get(list, 0, length);
        commandList = list;
        postInvalidate();
    }

    public void resetMargins() {
        marginLeft = 0;
        marginTop = 0;

        RelativeLayout.LayoutParams toUpdate = (RelativeLayout.LayoutParams)getLayoutParams();

        if (toUpdate == null) toUpdate = new RelativeLayout.LayoutParams(0, 0);

        toUpdate.leftMargin = marginLeft;
        toUpdate.topMargin = marginTop;
        setLayoutParams(toUpdate);
    }

    public void updateSize() {

        width = IcoApp.iMain_GetMainFrame().getFrameWidth();
        height = IcoApp.iMain_GetMainFrame().getFrameHeight();

        RelativeLayout.LayoutParams tempLayoutParams = (RelativeLayout.LayoutParams)this.getLayoutParams();
        if (tempLayoutParams == null) {
            tempLayoutParams = new RelativeLayout.LayoutParams(0, 0);
        }


        tempLayoutParams.width = width;
        tempLayoutParams.height = height;

        this.setLayoutParams(tempLayoutParams);
    }

    public void setText(String text) {

        this.text = text;

        if (this.text == null) {
            this.text = "";
        }

    }


    /**
     * -1 attaches the view to its parent frame and shows it; any other value detaches and hides
     * it.
     */
    public void setShown(int state) {
        int newVisibility = View.INVISIBLE;

        if (state == -1) {
            IcoApp.iMain_AddToParent(this, handle.parentJid);
            newVisibility = View.VISIBLE;
        } else {
            IcoApp.iMain_RemoveFromParent(this, handle.parentJid);
        }

        this.setVisibility(newVisibility);
    }


    @Override
    protected void onDraw(Canvas canvas) {

        if (willNotDraw()) return;

        // A main frame with zero or negative size skips drawing.
        if (getFrameWidth() <= 0 || getFrameHeight() <= 0) return;

        IcoGdi.PlayCmdList(commandList, canvas);
    }


    @Override
    public boolean willNotDraw() {
        // Returns true for a null or empty list, and then posts exitMessage again on every call,
        // including each draw pass.
        boolean hasNoContent = commandList == null || commandList.length <= 0;

        if (hasNoContent && exitMessage != null) {
            IcoApp.iMain_PostIcoCmd(exitMessage);
        }

        return hasNoContent;
    }

}
