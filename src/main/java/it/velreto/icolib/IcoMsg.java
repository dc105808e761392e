/*
 * A plain message record holding a type, an owner id and four int parameters. The constructors
 * differ only in how many of owner id, wParam and lParam they take. Values not given are 0, and
 * the owner id is -1 when it is omitted. recycle has no effect.
 */
package it.velreto.icolib;

public class IcoMsg {

	private int ownerId;
	private int msgType;

	public int wParam;
	public int lParam;
	public int extra1;
	public int extra2;

	public IcoMsg(int msgType) {
		this.ownerId = -1;
		this.msgType = msgType;
		wParam = 0;
		lParam = 0;
		extra1 = 0;
		extra2 = 0;
	}

	public IcoMsg(int msgType, int ownerId) {
		this.msgType = msgType;
		this.ownerId = ownerId;
		wParam = 0;
		lParam = 0;
		extra1 = 0;
		extra2 = 0;
	}

	public IcoMsg(int msgType, int ownerId, int wParam) {
		this.msgType = msgType;
		this.ownerId = ownerId;
		this.wParam = wParam;
		lParam = 0;
		extra1 = 0;
		extra2 = 0;
	}

	public IcoMsg(int msgType, int ownerId, int wParam, int lParam) {
		this.msgType = msgType;
		this.ownerId = ownerId;
		this.wParam = wParam;
		this.lParam = lParam;
		extra1 = 0;
		extra2 = 0;
	}

	public int getOwnerId() {
		return ownerId;
	}

	public int getWParam() {
		return wParam;
	}

	public int getLParam() {
		return lParam;
	}

	public int getExtra1() {
		return extra1;
	}

	public int getExtra2() {
		return extra2;
	}

	public int getMsgType() {
		return msgType;
	}

	public void recycle() {

	}

}
