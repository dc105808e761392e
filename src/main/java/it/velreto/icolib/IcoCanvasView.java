/*
 * Draws this view from lists of drawing commands, either onto its own canvas or into a shared
 * screen-layer bitmap (IcoApp.ScreenBitmap1 or 2, chosen by setScreenLayer) at the view's
 * on-screen position, and copies that region back in onDraw. Layer contents are tracked by
 * bitmapValid and bitmapAge, compared against the global IcoApp.BitmapAge, and redrawMsg is posted
 * whenever new commands are needed. Scrolling works in two steps: tryBitmapScroll shifts the
 * existing pixels and records the exposed strip, then a 0x81 command list from applyCommands
 * paints that strip through IcoApp.ScrollBitmap. scrollBy and fling turn gestures into posted
 * IcoMsg commands, with commandPending allowing one outstanding command at a time, and a Scroller
 * stepped by handler messages sent every 25 ms. init must run before any other method and release
 * must be the last call.
 */
package it.velreto.icolib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import java.nio.ByteBuffer;

public class IcoCanvasView extends View
{

    private GestureDetector gestureDetector;
    private IcoGestureListener gestureHandler;
    public Scroller scroller;
    /**
     * Scrollbar metrics pushed in by setHorizontalScrollMetrics and setVerticalScrollMetrics and
     * reported back to the framework by the compute*Scroll* overrides; fling starts from the
     * offsets and limits the Scroller to twice the ranges.
     */
    private int hScrollExtent;
    private int hScrollOffset;
    private int hScrollRange;
    private int vScrollExtent;
    private int vScrollOffset;
    private int vScrollRange;
    /**
     * Set when this view's area of the layer bitmap holds its current drawing; cleared on size or
     * visibility change and whenever bitmapAge no longer matches IcoApp.BitmapAge.
     */
    public boolean bitmapValid;
    /**
     * Strip exposed by the last tryBitmapScroll, in view coordinates and widened by
     * IcoApp.ScrollBitmapInflate on each side; scrollWidth <= 0 (0 or the -1 written elsewhere)
     * means no strip is waiting, and applyCommands then rejects a 0x81 list.
     */
    public int scrollOffsetX;
    public int scrollOffsetY;
    public int scrollWidth;
    public int scrollHeight;
    public Bitmap bitmap;
    /**
     * Copy of IcoApp.BitmapAge taken when this view last replayed a 0x80 list into the layer; a
     * later full replay by any view increments the global, so this view's contents then count as
     * stale.
     */
    public int bitmapAge;
    public Canvas canvas;
    public Canvas scrollCanvas;
    /**
     * Last command list received; its first byte picks the path in applyCommands and willNotDraw,
     * and onDraw replays it directly when no layer bitmap is set.
     */
    public byte[] commandBuffer;
    /**
     * Reused buffer for getLocationOnScreen; the layer bitmap is addressed in screen coordinates,
     * so this offset is added to every rectangle drawn into or read from it.
     */
    public int[] location;
    public IcoObjInfo node;
    public IcoMsg redrawMsg;
    public IcoMsg scrollMsg;
    public Rect srcRect;
    public Rect dstRect;
    public boolean scrollEnabled;
    public boolean lockAxis; //Keep only the dominant axis of each scroll step, zero the other
    public boolean clickPending;
    /**
     * messagePending is true while a scroll tick is queued; commandPending is true while a scroll
     * command is posted, and no further one is posted until it is cleared.
     */
    public boolean messagePending;
    public boolean commandPending;
    public int lastScrollX;
    public int lastScrollY;
    /**
     * Scroll distance held back while a command is outstanding or while it stays below one pixel;
     * zeroed each time a command carrying its integer part is posted.
     */
    public float pendingDx;
    public float pendingDy;

    /**
     * Defaults are set first and init runs last, because init registers the view, creates node and
     * the messages, and may assign bitmap through setScreenLayer.
     */
    public IcoCanvasView(Context contesto, int objType, int parentId, int x, int y, int w, int h, String prefs)
    {
        super(contesto);
        this.node = null;
        this.redrawMsg = null;
        this.scrollMsg = null;
        this.bitmap = null;
        this.scrollWidth = 0;
        this.bitmapAge = 0;
        this.canvas = null;
        this.scrollCanvas = null;
        this.commandBuffer = null;
        this.bitmapValid = false;
        this.scrollEnabled = true;
        this.lockAxis = true;
        this.messagePending = false;
        this.commandPending = false;
        this.clickPending = false;
        this.lastScrollX = 0;
        this.lastScrollY = 0;
        this.pendingDx = 0.0f;
        this.pendingDy = 0.0f;
        this.srcRect = new Rect();
        this.dstRect = new Rect();
        this.location = new int[2];
        init(contesto, objType, parentId, x, y, w, h, prefs);
    }

    static void requestParentsDisallow(final IcoCanvasView view, final View v, Boolean disallow) {
        view.disallowParentsIntercept(v,disallow);
    }

    /**
     * Walks up through every View ancestor, not only the nearest, and switches touch interception
     * on each ScrollView found, so a drag inside nested scroll containers keeps reaching this
     * view.
     */
    private void disallowParentsIntercept(View v, Boolean disallow) {
        while(v.getParent() != null && v.getParent() instanceof View) {
            if (v.getParent() instanceof ScrollView) {
                v.getParent().requestDisallowInterceptTouchEvent(disallow);
            }
            v = (View)v.getParent();
        }
    }

    @Override
    protected boolean awakenScrollBars(int startDelay)
    {
        return super.awakenScrollBars(startDelay);
    }

    /**
     * Valid only between init and release; once release has set node to null this throws
     * NullPointerException.
     */
    public int getObjectId()
    {
        return this.node.javaObjId;
    }

    /**
     * Drops every reference and releases node, the messages and the gesture handler; the shared
     * layer bitmap is only unreferenced, not recycled. Afterwards scroller, srcRect and dstRect
     * are null, so the scroll and draw methods must not be called again.
     */
    public void release()
    {
        if (this.node != null) {
            this.node.clear();
            this.node = null;
        }
        if (this.redrawMsg != null) {
            this.redrawMsg.recycle();
            this.redrawMsg = null;
        }
        if (this.scrollMsg != null) {
            this.scrollMsg.recycle();
            this.scrollMsg = null;
        }
        this.commandBuffer = null;
        this.bitmap = null;
        this.canvas = null;
        this.scrollCanvas = null;
        if (this.gestureHandler != null) {
            this.gestureHandler.release();
            this.gestureHandler = null;
        }
        this.gestureDetector = null;
        this.scroller = null;
        this.srcRect = null;
        this.dstRect = null;
    }

    @Override
    protected int computeHorizontalScrollExtent()
    {
        return this.hScrollExtent;
    }

    @Override
    protected int computeHorizontalScrollOffset()
    {
        return this.hScrollOffset;
    }

    @Override
    protected int computeHorizontalScrollRange()
    {
        return this.hScrollRange;
    }

    @Override
    protected int computeVerticalScrollExtent()
    {
        return this.vScrollExtent;
    }

    @Override
    protected int computeVerticalScrollOffset()
    {
        return this.vScrollOffset;
    }

    @Override
    protected int computeVerticalScrollRange()
    {
        return this.vScrollRange;
    }


    /**
     * Order matters: node and its id must exist before the messages are built with getObjectId,
     * and setSize and setMargins reuse whatever layout params the parent attached, creating
     * RelativeLayout params if none exist. setShowState(0) starts the view invisible, since only
     * -1 shows it.
     */
    public void init(Context contesto, int obj_type, int parentId, int x, int y, int w, int h, String prefs)
    {

        //Valori di Default
        this.node = new IcoObjInfo();
        this.node.objType = obj_type;
        this.node.javaObjId = IcoApp.iMain_AddJavaObj(this);
        this.node.parentJid = parentId;
        this.node.frameJid = parentId;
        this.node.setLabel(this.toString());
        // redrawMsg is reused for every redraw request that onDraw and willNotDraw post, rather
        // than building a new message each time.
        this.redrawMsg = new IcoMsg(5, getObjectId());
        this.scrollMsg = new IcoMsg(8, getObjectId());

        //Aggiungo Il Component al Parent
        IcoApp.iMain_AddToParent(this, this.node.parentJid);
        //Applico Le Misure
        this.setSize(w, h);
        this.setMargins(x, y);
        this.setShowState(0);
        //Registro Il Gesture Listener
        this.gestureHandler = new IcoGestureListener(this);

        this.gestureDetector = new GestureDetector(contesto, this.gestureHandler);
        this.scroller = new Scroller(IcoApp.iMain_GetApplicationContext());
        // The scroller starts finished so continueScroll and rescheduleFling do nothing until a
        // fling starts.
        this.scroller.forceFinished(true);

        //Altre Preferenze
        this.setWillNotDraw(false);
        this.setAlpha(1.0f);
        this.setBackground(null);

        // SCROLLENABLED set to "0" disables scrollBy, fling and tryBitmapScroll; SCROLLTYPE "1",
        // the default, installs the touch listener; SCREENLAYER 1 or 2 selects a shared bitmap,
        // while 0 leaves bitmap null and the view draws directly.
        if (IcoApp.iMain_ParseStringGetString(prefs,"SCROLLENABLED","1").equals("0")) {
            this.scrollEnabled = false;
        }
        if (IcoApp.iMain_ParseStringGetString(prefs, "SCROLLTYPE", "1").equals("1")) {
            this.setTouchScrollMode(-1);
        } else {
            this.setTouchScrollMode(0);
        }
        int layer = IcoApp.iMain_ParseStringGetInt(prefs, "SCREENLAYER", 0);
        if (layer != 0) {
            this.setScreenLayer(layer);
        }
    }

    /**
     * willNotDraw() is overridden and has side effects: in layer mode it may replay a 0x80 list
     * into the bitmap or post redrawMsg before this decides to skip drawing.
     */
    @Override
    public void draw(Canvas canvas)
    {
        if(this.getVisibility() != View.VISIBLE) return;
        if(this.bitmap != null && this.willNotDraw()) return;
        super.draw(canvas);
    }

    /**
     * Copies the first commandLength bytes of the buffer (rewind restarts at position 0). When
     * visible with a layer bitmap, commandLength must be at least 1 because byte 0 is read. A 0x80
     * first byte repaints the whole area, 0x81 paints the strip recorded by tryBitmapScroll, and
     * any other value is drawn on top only if the layer is already valid.
     */
    public void applyCommands(int commandLength, ByteBuffer commandBytes, boolean isVisible)
    {
        this.commandBuffer = new byte[commandLength];
        commandBytes.rewind();
        commandBytes.get(this.commandBuffer, 0, commandLength);
        if(this.getVisibility() == View.VISIBLE && isVisible) {
            if(this.bitmap != null) {
                if(((this.commandBuffer[0])&0xff)==0x80) {
                    // Translating by the screen position and then clipping to the view size puts
                    // view-coordinate commands at the right place in the shared bitmap and keeps
                    // them inside this view's area.
                    getLocationOnScreen(this.location);
                    this.canvas = new Canvas(this.bitmap);
                    this.canvas.translate(this.location[0], this.location[1]);
                    this.canvas.clipRect(0, 0, getWidth(), getHeight());

                    IcoGdi.PlayCmdList(this.commandBuffer, this.canvas);
                    this.bitmapValid = true;
                    // Incrementing the global marks every other view's copy as stale, while this
                    // view records the new value as its own.
                    IcoApp.BitmapAge++;
                    this.bitmapAge = IcoApp.BitmapAge;
                    this.canvas = null;
                } else if (((this.commandBuffer[0]) & 0xff) == 0x81) {
                    // Without a strip recorded by tryBitmapScroll the partial list cannot be
                    // placed, so the layer is marked invalid and the list dropped; the next draw
                    // then requests a full redraw.
                    if (this.scrollWidth <= 0) {
                        this.bitmapValid = false;
                        this.commandBuffer = null;
                    } else {
                        //SCROLLDRAW occured
                        this.scrollCanvas = new Canvas(IcoApp.ScrollBitmap);
                        // The scratch canvas covers the view plus a margin of ScrollBitmapInflate
                        // on every side, and the translation puts the view origin at (Inflate,
                        // Inflate) inside that margin.
                        this.scrollCanvas.clipRect(0,0,this.getWidth() + IcoApp.ScrollBitmapInflate * 2, this.getHeight() + IcoApp.ScrollBitmapInflate * 2);
                        this.scrollCanvas.translate(IcoApp.ScrollBitmapInflate,IcoApp.ScrollBitmapInflate);

                        IcoGdi.PlayCmdList(this.commandBuffer, this.scrollCanvas);

                        this.scrollCanvas = null;

                        // Undoes the widening done at the end of tryBitmapScroll: with Inflate 4
                        // and a strip at y 100 of height 20, it arrives as 96 and 28 and returns
                        // to 100 and 20.
                        this.scrollOffsetX += IcoApp.ScrollBitmapInflate;
                        this.scrollOffsetY += IcoApp.ScrollBitmapInflate;
                        this.scrollWidth -= (IcoApp.ScrollBitmapInflate * 2);
                        this.scrollHeight -= (IcoApp.ScrollBitmapInflate * 2);


                        // The source is shifted by Inflate to match the translation used while
                        // replaying; the destination is the strip at the view's screen position.
                        // Example: view at screen y 200, strip at y 100, Inflate 4 gives source
                        // top 104 and destination top 300.
                        this.srcRect.top = IcoApp.ScrollBitmapInflate + this.scrollOffsetY;
                        this.srcRect.left = IcoApp.ScrollBitmapInflate + this.scrollOffsetX;
                        this.srcRect.bottom = this.srcRect.top + this.scrollHeight;
                        this.srcRect.right = this.srcRect.left + this.scrollWidth;

                        this.getLocationOnScreen(this.location);
                        this.dstRect.top = this.location[1] + this.scrollOffsetY;
                        this.dstRect.left = this.location[0] + this.scrollOffsetX;
                        this.dstRect.bottom = this.dstRect.top + this.scrollHeight;
                        this.dstRect.right = this.dstRect.left + this.scrollWidth;


                        //Draw the image to selected Layer
                        this.canvas = new Canvas(this.bitmap);
                        this.canvas.clipRect(this.location[0], this.location[1], this.location[0] + this.getWidth(), this.location[1] + this.getHeight());
                        this.canvas.drawBitmap(IcoApp.ScrollBitmap, this.srcRect, this.dstRect, null);
                        this.canvas = null;
                        //POI RICORDARSI DI CENTRARE L'IMMAGINE
                    }
                } else if (this.bitmapValid) {
                    this.canvas = new Canvas(this.bitmap);
                    getLocationOnScreen(this.location);
                    this.canvas.translate(this.location[0], this.location[1]);
                    this.canvas.clipRect(0, 0, getWidth(), getHeight());
                    IcoGdi.PlayCmdList(this.commandBuffer, this.canvas);
                    this.bitmapValid = true;
                    this.canvas = null;
                }
            }
            // Any strip is consumed here, so a later 0x81 list needs a fresh tryBitmapScroll;
            // postInvalidate works from any thread and makes onDraw copy the result.
            this.scrollWidth = -1; //Forza un annullamento
            this.postInvalidate();
        } else {
            //Se la vista non è visibile resetto le info sull'immagine
            this.bitmapValid = false;
            this.canvas = null;
        }
    }

    /**
     * Reads mrect[2..7] as x, y, w, h, dx, dy; indices 0 and 1 are not read. Returns 0 when
     * scrolling is disabled, 1 after shifting the pixels and recording the exposed strip, 2 when
     * the layer cannot be reused (no bitmap, stale or invalid, a shift over 60% of the view, or
     * any dx), and 3 when nothing moves or the area is empty.
     */
    public int tryBitmapScroll(int[] mrect) { //int x, int y, int w, int h, int dx, int dy
        int dx = mrect[6];
        int dy = mrect[7];

        if(!this.scrollEnabled) {
            return 0; //Scroll Disabled -> inhibit it !
        }
        //SCROLLABLE RETURN SCROLLBITMAP_OK
        if ((dx!=0 || dy!=0) && mrect[4]!=0 && mrect[5]!=0) {
            if(this.bitmap == null) {
                this.scrollWidth=0;
                return 2; //-> NON CE LA FA
            }
            if(this.bitmapAge != IcoApp.BitmapAge) {
                this.bitmapValid = false;
            }
            if(!this.bitmapValid) {
                this.scrollWidth=0;
                return 2; //NON CE LA FA -> NON CE LA POSSO FASHIO
            }
            boolean scroll_too_much = false;
            // Example: for a view 500 high, any |dy| above 300 is refused.
            if (Math.abs(dx) > this.getWidth()*0.6) {
                scroll_too_much=true;
            } else if (Math.abs(dy) > this.getHeight()*0.6) {
                scroll_too_much=true;
            }
            if(scroll_too_much) {
                this.scrollWidth=0;
                return 2; //-> NON CE LA FA (VUOLE FARE UNO SCROLLO TROPPO GRANDE, SARA MEGLIO CANCELLARE LA LAYER)
            } else {
                this.scrollWidth=0;
            }
            if(dx != 0) {
                //NOT YET ENABLED
                return 2;
            }
            //VERTICAL SCROLL
            //CALCULATE SCROLL SIZE
            this.scrollOffsetX = mrect[2];
            this.scrollWidth = mrect[4];
            this.scrollHeight = mrect[5];
            // With dy > 0 the content moves up and the strip is at the bottom: y 0, h 400, dy 30
            // gives a strip from 370 to 400. With dy < 0 the strip is at the top, from y with
            // height -dy.
            if(dy > 0)
            {
                this.scrollOffsetY = mrect[3] + mrect[5] - dy;
                this.scrollHeight = dy;
            } else {
                this.scrollOffsetY = mrect[3];
                this.scrollHeight = -dy;
            } //LA ALTEZZA DI SCROLLAGGIO È STATA MISURATA
            // The area is copied out into IcoApp.ScrollBitmap and then drawn back shifted, so the
            // source and destination of each drawBitmap are never the same bitmap.
            this.scrollCanvas = new Canvas(IcoApp.ScrollBitmap);
            // MeasureSpec 0 is UNSPECIFIED, so onMeasure keeps the layout-params size, and that
            // size becomes the clip.
            this.measure(0,0);
            this.scrollCanvas.clipRect(0,0,this.getMeasuredWidth(),this.getMeasuredHeight());
            //Prendo L'origine della SorgenteOnScreen
            this.getLocationOnScreen(this.location);
            this.srcRect.top = this.location[1] + mrect[3];
            this.srcRect.left = this.location[0] + mrect[2];
            this.srcRect.bottom = this.location[1] + mrect[3] + mrect[5];
            this.srcRect.right = this.location[0] + mrect[2] + mrect[4];
            this.dstRect.top = 0;
            this.dstRect.left = 0;
            this.dstRect.bottom = mrect[5];
            this.dstRect.right = mrect[4];
            this.scrollCanvas.drawBitmap(this.bitmap,this.srcRect, this.dstRect, null);
            this.scrollCanvas = null;

            this.srcRect.top = 0;
            this.srcRect.left = 0;
            this.srcRect.bottom = mrect[5];
            this.srcRect.right = mrect[4];
            // The block is drawn back moved by -dy (dx is always 0 here) and clipped to the view's
            // screen rectangle, so rows pushed past the edge are lost.
            this.dstRect.top = this.location[1] + mrect[3] - dy;
            this.dstRect.left = this.location[0] + mrect[2] - dx;
            this.dstRect.bottom = this.location[1] + mrect[3] + mrect[5] - dy;
            this.dstRect.right = this.location[0] + mrect[2] + mrect[4] - dx;
            this.canvas = new Canvas(this.bitmap);
            this.canvas.clipRect(this.location[0], this.location[1], this.location[0] + this.getWidth(), this.location[1] + this.getHeight());
            this.canvas.drawBitmap(IcoApp.ScrollBitmap, this.srcRect, this.dstRect, null);
            this.canvas = null;
            // Widens the strip by Inflate on every side; applyCommands removes exactly this margin
            // before using it.
            this.scrollOffsetX -= IcoApp.ScrollBitmapInflate;
            this.scrollOffsetY -= IcoApp.ScrollBitmapInflate;
            this.scrollWidth += (IcoApp.ScrollBitmapInflate * 2);
            this.scrollHeight += (IcoApp.ScrollBitmapInflate * 2);

            return 1; //Scroll Performato
        } else {
            // No movement or a zero-size area: any strip is cleared and the throttle is released
            // so a new command can be posted.
            this.scrollWidth=0; //Allora non scrolliamo e riprisitniamo il mode
            this.commandPending = false;
            return 3; //Forza Redraw
        }
    }

    /**
     * Steps the fling once per tick. When no command is outstanding it posts the distance moved
     * since the last post; otherwise lastScroll is left alone, so the next post covers the whole
     * gap (last y 100, scroller at 130 once cleared, sends 30). It keeps rescheduling until the
     * scroller finishes.
     */
    void continueScroll()
    {
        this.messagePending = false;

        this.scroller.computeScrollOffset();
        if (this.scroller.isFinished())
        {
            return;
        }

        if (!this.commandPending)
        {

            this.scroller.computeScrollOffset();
            if (!this.scroller.isFinished())
            {
                int currX = this.scroller.getCurrX();
                int currY = this.scroller.getCurrY();
                int deltaX = currX - this.lastScrollX;
                int deltaY = currY - this.lastScrollY;
                this.lastScrollX = currX;
                this.lastScrollY = currY;
                if ((deltaX != 0) || (deltaY != 0))
                {
                    this.commandPending = true;
                    IcoMsg mess = new IcoMsg(6, IcoApp.iMain_GetJID(this), deltaX, deltaY);
                    IcoApp.iMain_PostIcoCmd(mess);
                }
            }
        }

        scheduleScrollTick();
    }

    /**
     * Always releases the throttle, then sends the integer part of any held distance, cancelling
     * queued ticks and stopping a fling first. Parts below one pixel stay held for later.
     */
    void flushPendingScroll()
    {
        this.commandPending = false;

        int totalDX = (int)this.pendingDx;
        int totalDY = (int)this.pendingDy;
        if ((totalDX != 0) || (totalDY != 0))
        {
            IcoApp.iMain_GetIcoHandler().removeMessages(5, this);
            this.messagePending = false;
            this.scroller.forceFinished(true);
            this.commandPending = true;
            IcoMsg mess = new IcoMsg(6, IcoApp.iMain_GetJID(this), totalDX, totalDY);

            IcoApp.iMain_PostIcoCmd(mess);

            this.pendingDx = 0.0f;
            this.pendingDy = 0.0f;
        }
    }

    /**
     * With lockAxis a tie keeps X: (3, -5) sends only Y, while (4, -4) sends only X. Casts
     * truncate toward zero, so 0.6 and then 0.6 more send 1 on the second call. Any step stops a
     * running fling and drops its queued ticks.
     */
    void scrollBy(float distanceX, float distanceY)
    {
        if(!this.scrollEnabled) {
            return; //Scroll Disabled
        }
        if(this.lockAxis) {
            if(Math.abs(distanceX) < Math.abs(distanceY)) {
                distanceX = 0;
            } else {
                distanceY = 0;
            }
        }
        this.pendingDx = this.pendingDx + distanceX;
        this.pendingDy = this.pendingDy + distanceY;

        int deltaX = (int)this.pendingDx;
        int deltaY = (int)this.pendingDy;
        if ((deltaX == 0) && (deltaY == 0))
        {
            return;
        }

        IcoApp.iMain_GetIcoHandler().removeMessages(5, this);
        this.messagePending = false;

        this.scroller.forceFinished(true);
        // While a command is outstanding the distance stays in pendingDx and pendingDy until
        // flushPendingScroll runs at the end of onDraw.
        if (!this.commandPending)
        {
            this.commandPending = true;
            IcoMsg mess = new IcoMsg(6, IcoApp.iMain_GetJID(this), deltaX, deltaY);
            IcoApp.iMain_PostIcoCmd(mess);

            this.pendingDx = 0.0f;
            this.pendingDy = 0.0f;
        }
    }

    /**
     * Velocity is halved and has 0.5 added before truncation: 1001 gives 501, and -3 gives -1.
     * Held drag distance is sent first, the remaining fraction is dropped, and the Scroller then
     * runs from the current offsets, limited to 0 through twice each range.
     */
    void fling(float velocityX, float velocityY)
    {
        if(!this.scrollEnabled) {
            return; //Scroll Disabled
        }
        if(this.lockAxis) {
            if(Math.abs(velocityX) < Math.abs(velocityY)) {
                velocityX = 0;
            } else {
                velocityY = 0;
            }
        }

        int velX = (int)(velocityX / 2.0F + 0.5D);
        int velY = (int)(velocityY / 2.0F + 0.5D);
        if ((velX == 0) && (velY == 0))
        {
            return;
        }

        flushPendingScroll();

        this.pendingDx = 0.0f;
        this.pendingDy = 0.0f;

        this.scroller.forceFinished(true);
        this.lastScrollX = this.hScrollOffset;
        this.lastScrollY = this.vScrollOffset;

        this.scroller.fling(this.lastScrollX, this.lastScrollY, velX, velY, 0, this.hScrollRange * 2,
                0, this.vScrollRange * 2);
        rescheduleFling();
    }

    /**
     * Releases the throttle so the next scrollBy or tick may post a command.
     */
    void clearCommandPending()
    {
        this.commandPending = false;
    }

    /**
     * The message has what 5 and this view as obj, which is exactly what removeMessages(5, this)
     * in scrollBy and flushPendingScroll cancels.
     */
    void scheduleScrollTick()
    {
        this.messagePending = true;
        Message msg = IcoApp.iMain_GetIcoHandler().obtainMessage(5);
        msg.obj = this;
        msg.arg1 = IcoApp.iMain_GetJID(this);
        msg.arg2 = 69;

        IcoApp.iMain_GetIcoHandler().sendMessageDelayed(msg, 25);
    }

    void resetScroll()
    {
        this.scroller.forceFinished(true);
        this.messagePending = false;
        this.commandPending = false;
        this.pendingDx = 0.0f;
        this.pendingDy = 0.0f;
    }

    /**
     * Queues a tick only if the fling still runs and none is already queued, so two tick chains
     * never run at once.
     */
    void rescheduleFling()
    {
        this.scroller.computeScrollOffset();
        if (!this.scroller.isFinished()) {
            if (!this.messagePending) {
                scheduleScrollTick();
            }
        }
    }

    public void setHorizontalScrollMetrics(final int range, final int offset, final int extent) {
        this.hScrollRange = range;
        this.hScrollOffset = offset;
        this.hScrollExtent = extent;
    }

    /**
     * A zero-size view draws nothing and only flushes. In layer mode a valid layer is copied
     * unscaled from the view's screen rectangle; an invalid one posts redrawMsg and leaves the
     * canvas empty. Without a layer the stored list is replayed straight onto this canvas. Each
     * pass ends with flushPendingScroll, so every frame releases the scroll throttle.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        final int w = this.getWidth();
        final int h = this.getHeight();
        if ((w <= 0) || (h <= 0)) {
            flushPendingScroll();
            return;
        }
        if (this.bitmap != null) {
            if (this.bitmapAge != IcoApp.BitmapAge) {
                this.bitmapValid = false;
            }
            if(this.bitmapValid) {
                getLocationOnScreen(this.location);
                //DRAW UNSCALED
                this.srcRect.left = 0;
                this.srcRect.top = 0;
                this.srcRect.right = w;
                this.srcRect.bottom = h;
                // Example: a view at screen (0, 200) sized 300 by 400 copies (0, 200)-(300, 600)
                // of the layer into (0, 0)-(300, 400).
                this.srcRect.offset(this.location[0],this.location[1]);

                this.dstRect.left = 0;
                this.dstRect.top = 0;
                this.dstRect.right = w;
                this.dstRect.bottom = h;

                canvas.clipRect(0,0,w,h);

                canvas.drawBitmap(this.bitmap, this.srcRect, this.dstRect, null);
            } else {
                if(this.getVisibility() == View.VISIBLE) {
                    this.scrollWidth = -1; //Forza un annullamento
                    if(this.redrawMsg != null) {
                        IcoApp.iMain_PostIcoCmd(this.redrawMsg);
                    }
                }
            }
        } else {
            if (this.commandBuffer != null && commandBuffer.length > 0) {
                IcoGdi.PlayCmdList(this.commandBuffer, canvas);
            }
        }
        //ALLA FINE DEL DRAW CONTROLLA SE SONO IN UNO STATO DI SCROLLING
        flushPendingScroll();
    }

    /**
     * Starts from the layout-params size set by setSize: EXACTLY takes the spec size, AT_MOST caps
     * it (300 against 250 gives 250), and UNSPECIFIED keeps it. Layout params must be set before
     * measuring.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        ViewGroup.LayoutParams params = this.getLayoutParams();

        int width = params.width;
        int height = params.height;

        final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);

        final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, heightSize);
        }

        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Old commands and layer contents no longer fit the new size. With commandBuffer cleared,
        // willNotDraw() reports a skip here and, while visible, posts redrawMsg itself.
        this.commandBuffer = null;
        this.bitmapValid = false;
        this.scrollWidth = -1; //Cancella il ridisegno a freddo
        if (this.getVisibility() == View.VISIBLE) { //TBD QUI NON CHIAMA
            if(!this.willNotDraw()) {
                this.postInvalidate();

            }//DEVO ATTIVARE PURE IL REDRAW
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        //TODO: Verificare i costi di questo colpaccio > includere il codice gestionale nella GestureCanvas eliminando il back listener
        return this.gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        if(visibility == View.VISIBLE) {
            if(!this.willNotDraw()) {
                this.postInvalidate();
            }
        } else { //QUAL'È IL DIFFERENZA TRA GONE E INVISIBLE !?
            // Hiding the view, whether GONE or INVISIBLE, makes its layer area untrusted and drops
            // any strip.
            this.bitmapValid = false;
            this.scrollWidth = -1; //Forza un annullamento
        }
        this.clickPending = false;
        super.onVisibilityChanged(changedView, visibility);
    }

    public void setMargins(int l, int t) {
        // Reuses the attached params, cast to RelativeLayout.LayoutParams, or creates 0x0 params;
        // setLayoutParams triggers a new layout.
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)this.getLayoutParams();
        if(p == null) p = new RelativeLayout.LayoutParams(0,0);
        p.leftMargin = l;
        p.topMargin = t;
        this.setLayoutParams(p);
    }

    @Override
    public boolean performClick() {
        return super.performClick(); //TBD: Invocare Evento Java per Click dell'oggetto
    }

    /**
     * Only 1 and 2 select a layer; any other value leaves bitmap null and the view draws directly.
     * Validity resets because the layer's current contents were not drawn by this view.
     */
    public void setScreenLayer(int layer) {
        this.bitmap = null;
        this.bitmapValid = false;
        if(layer == 1) {
            this.bitmap = IcoApp.ScreenBitmap1;
        } else if (layer == 2) {
            this.bitmap = IcoApp.ScreenBitmap2;
        }
    }

    /**
     * Only -1 installs a listener; other values install nothing and leave any earlier listener in
     * place. The listener returns false, so onTouchEvent still gets every event. ScrollView
     * ancestors stop intercepting from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     */
    public void setTouchScrollMode(int mode)  {
        if(mode == -1) {
            this.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        requestParentsDisallow(IcoCanvasView.this,v,true);
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        requestParentsDisallow(IcoCanvasView.this, v,false);
                    }
                    if(event.getAction() == MotionEvent.ACTION_UP) {
                        v.performClick();
                    }
                    return false;
                }
            });
        }
    }

    public void setSize(int w, int h) {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)this.getLayoutParams();
        if(p == null) p = new RelativeLayout.LayoutParams(0,0);
        p.width = w;
        p.height = h;
        this.setLayoutParams(p);
    }

    public void setVerticalScrollMetrics(final int range, final int offset, final int extent)
    {
        this.vScrollRange = range;
        this.vScrollOffset = offset;
        this.vScrollExtent = extent;
    }

    public void setShowState(int state) {
        // Only -1 shows the view; every other value, including 0, makes it INVISIBLE, which keeps
        // its layout space.
        this.setVisibility((state == -1) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Returns true when there is nothing to draw, and while visible also posts redrawMsg and drops
     * any strip. Without a layer only a list starting with 0x80 can be drawn; with a layer, a
     * stale or invalid one is repainted on the spot from such a list, which also increments the
     * global age.
     */
    @Override
    public boolean willNotDraw() {
        boolean skip_redraw = false;
        if(this.bitmap == null) {
            if(!(this.commandBuffer != null && this.commandBuffer.length > 0 && ((this.commandBuffer[0]) & 0xff) == 0x80)) {
                skip_redraw = true;
            }
        } else {
            if (this.bitmapAge != IcoApp.BitmapAge) {
                this.bitmapValid = false;
            }
            if(!this.bitmapValid) {
                if (this.commandBuffer != null && this.commandBuffer.length > 0 && ((this.commandBuffer[0]) & 0xff) == 0x80) {
                    this.canvas = new Canvas(this.bitmap);
                    getLocationOnScreen(this.location);
                    this.canvas.translate(this.location[0], this.location[1]);
                    this.canvas.clipRect(0, 0, getWidth(), getHeight());

                    IcoGdi.PlayCmdList(this.commandBuffer, this.canvas);

                    this.bitmapValid = true;
                    IcoApp.BitmapAge++;
                    this.bitmapAge = IcoApp.BitmapAge;
                    this.canvas = null;
                } else {
                    skip_redraw = true;
                }
            }
        }
        if (skip_redraw && this.getVisibility() == View.VISIBLE) {
            this.scrollWidth = -1; //Forza un annullamento
            if (this.redrawMsg != null) {
                IcoApp.iMain_PostIcoCmd(this.redrawMsg); //Request redraw via message
            }
        }
        return skip_redraw;
    }

}
