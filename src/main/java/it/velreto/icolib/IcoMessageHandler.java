/*
 * A Handler on the given Looper that acts on two message codes and ignores all others. Code 5
 * looks up a registered object by arg1 and, when arg2 is 69 and the object is an IcoCanvasView,
 * calls continueScroll on it. Code 4 takes a stored delayed command keyed by arg1 and arg2,
 * deletes it from the store and posts it. The two delayed fields are only cleared by clear.
 */
package it.velreto.icolib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class IcoMessageHandler extends Handler {

    //members
    private int[] delayedIds;
    private String delayedTag;

    public IcoMessageHandler(Looper looper) {
        super(looper);
    }

    //release
    public void clear() {
        this.delayedIds = null;
        this.delayedTag = null;
    }

    @Override
    public void handleMessage(Message inputMessage) {
        switch (inputMessage.what) {
            case 5://GUI REFRESH MSG
                Object _jobj = IcoApp.iMain_GetJavaObj(inputMessage.arg1);
                if(_jobj != null) {
                    if(inputMessage.arg2 == 69) {//refresh request?
                    	if(_jobj instanceof IcoCanvasView) {
                    		((IcoCanvasView)_jobj).continueScroll();
                    	}
                    }
                }
                break;
            case 4://RUN COMMAND HANDLER
                // Fetched before it is deleted, since deleting first would lose the stored
                // message.
                IcoMsg _msg = (IcoMsg)IcoApp.iMain_GetPostDelayedCommand(inputMessage.arg1,inputMessage.arg2);
                IcoApp.iMain_DelPostDelayedCommand(inputMessage.arg1,inputMessage.arg2);
                IcoApp.iMain_PostIcoCmd(_msg);
                break;
        }
    }
}
