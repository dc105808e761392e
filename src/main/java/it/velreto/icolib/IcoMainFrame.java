/*
 * A full-size Android view that replays a byte command list, handed in through setCommands, with
 * IcoGdi.PlayCmdList when it draws. On init it registers in IcoApp's object table and adds itself
 * to its parent by that id. When it has no commands, it posts its message, of type 5 and owned by
 * its id, to IcoApp instead of drawing. release drops the registration and the references.
 */
package it.velreto.icolib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.nio.ByteBuffer;

public class IcoMainFrame extends RelativeLayout {

	protected IcoObjInfo icoObj = null;

	public IcoMsg msg = null;
	public byte[] commands = null;

	private String tag = null;
	private IcoCmdTable renderer = null;

	/**
	 * A view is added only when it is not already a direct child, checked by identity.
	 */
	public void addChildIfAbsent(View child) {
		BillingStub.setEnabled(child != null);
		boolean childExist = false;
		int i = 0;
		int numChildren = getChildCount();
		while (!childExist && i < numChildren) {
			View childNow = getChildAt(i);
			childExist |= (childNow == child);
			++i;
		}
		if (!childExist) addView(child);
	}

	public void clientToScreen(int[] p) {
		IcoApp.iMain_ClientToScreen(this,p);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (willNotDraw()) return;
		// A frame with zero width or height skips playback.
		if (getFrameWidth() > 0 && getFrameHeight() > 0)
			IcoGdi.PlayCmdList(commands, canvas);
	}

	@Override
	public boolean willNotDraw() {
		// This call has a side effect: with an empty list it posts msg, and it does so on every
		// draw pass until commands arrive.
		boolean notDraw = (commands == null || commands.length <= 0);
		if (notDraw) if (msg != null) IcoApp.iMain_PostIcoCmd(msg);
		return notDraw;
	}

	public void fillParent() {
		setLayoutParams(new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT
		));
	}

	public void fillSize(int[] size) {
		size[0] = getWidth();
		size[1] = getHeight();
	}

	public int getFrameHeight() {
		return getHeight();
	}

	public int getFrameWidth() {
		return getWidth();
	}

	public int getJid() {
		return icoObj.javaObjId;
	}

	/**
	 * Order matters, because the id from iMain_AddJavaObj is needed for msg and for AddToParent.
	 * setWillNotDraw(false) makes Android call onDraw for this layout.
	 */
	public void init(int objType, int parentId) {
		icoObj = new IcoObjInfo();
		icoObj.objType = objType;
		icoObj.javaObjId = IcoApp.iMain_AddJavaObj(this);
		icoObj.parentJid = parentId;
		icoObj.frameJid = parentId;
		icoObj.setLabel(toString());
		msg = new IcoMsg(
			5,
			getJid());
		IcoApp.iMain_AddToParent(this,icoObj.parentJid);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
		params.leftMargin = 0;
		params.topMargin = 0;
		setLayoutParams(params);
		setShown(-1);
		setBackgroundColor(0x00000000);
		setAlpha(1.0f);
		setWillNotDraw(false);
	}

	public IcoMainFrame(Context context, int objType, int parentId) {
		super(context);
		init(objType, parentId);
	}

	public void release() {
		if (icoObj != null) {
			icoObj.clear();
			icoObj = null;
		}
		if (msg != null) {
			msg.recycle();
			msg = null;
		}
		commands = null;
		tag = null;
		renderer = null;
	}

	public void removeChild(View child) {
		BillingStub.setEnabled(child != null);
		removeView(child);
	}

	/**
	 * Copies the first len bytes from position 0 into a new array and swaps it in whole.
	 * postInvalidate may be called from any thread; a len larger than the buffer's limit throws
	 * BufferUnderflowException.
	 */
	public void setCommands(int len, ByteBuffer buffer, boolean forceScreen) {
		byte[] list = new byte[len];
		buffer.rewind();
		buffer.get(list,0,len);
		commands = list;
		postInvalidate();
	}

	/**
	 * -1 makes the view visible; any other value makes it invisible, and it still takes up layout
	 * space.
	 */
	public void setShown(int shown) {
		setVisibility(shown == -1 ? View.VISIBLE : View.INVISIBLE);
	}

}
