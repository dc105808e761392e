package it.velreto.icolib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The launcher activity and the hub between the UI and the native engine: it keeps the objects
 * known to the engine by id (jid), the queue of commands the engine reads, the delayed commands,
 * the screen layers and the helpers that the widgets call.
 */
public class IcoApp extends Activity {

    //Screen layers shared by the IcoCanvasViews; BitmapAge counts the full redraws into them
    public static int BitmapAge = 0;
    public static Bitmap ScreenBitmap1 = null;
    public static Bitmap ScreenBitmap2 = null;
    public static final int ScrollBitmapInflate = 4;
    public static Bitmap ScrollBitmap = null;

    //Read by the engine's loop, which ends once this is false
    public static volatile boolean AppRunning = false;

    private static IcoApp activity = null;
    private static IcoMainFrame mainFrame = null;
    private static IcoMessageHandler icoHandler = null;
    static AppThread appThread = null;
    //The jid of an object is its index
    private static final ArrayList<Object> javaObjs = new ArrayList<>();
    private static final ConcurrentLinkedQueue<IcoMsg> icoCommands = new ConcurrentLinkedQueue<>();
    private static final HashMap<String, Object> delayedCommands = new HashMap<>();

    static {
        System.loadLibrary("icoapp");
    }

    public static native void IcoCAppInitializeJNI();

    public static native void IcoCAppInitialize();

    public static native void IcoCAppLoop();

    public static native void IcoCAppDestroy();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        synchronized (javaObjs) {
            javaObjs.clear();
        }
        icoCommands.clear();
        IcoGdi.iGdi_GetMetricsInfo();
        int width = IcoGdi.iGdi_DisplayMetrics_widthPixels;
        int height = IcoGdi.iGdi_DisplayMetrics_heightPixels;
        ScreenBitmap1 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ScreenBitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ScrollBitmap = Bitmap.createBitmap(width + ScrollBitmapInflate * 2, height + ScrollBitmapInflate * 2, Bitmap.Config.ARGB_8888);
        icoHandler = new IcoMessageHandler(Looper.getMainLooper());
        mainFrame = new IcoMainFrame(this, 0, -1);
        setContentView(mainFrame);
        AppRunning = true;
        appThread = new AppThread();
        appThread.start();
        appThread.awaitReady();
    }

    @Override
    protected void onDestroy() {
        AppRunning = false;
        super.onDestroy();
    }

    public static Activity iMain_GetActivity() {
        return activity;
    }

    public static Context iMain_GetApplicationContext() {
        return activity.getApplicationContext();
    }

    public static IcoMainFrame iMain_GetMainFrame() {
        return mainFrame;
    }

    public static IcoMessageHandler iMain_GetIcoHandler() {
        return icoHandler;
    }

    public static int iMain_AddJavaObj(Object obj) {
        synchronized (javaObjs) {
            javaObjs.add(obj);
            return javaObjs.size() - 1;
        }
    }

    public static Object iMain_GetJavaObj(int jid) {
        synchronized (javaObjs) {
            return (jid >= 0 && jid < javaObjs.size()) ? javaObjs.get(jid) : null;
        }
    }

    public static int iMain_GetJID(Object obj) {
        synchronized (javaObjs) {
            return javaObjs.indexOf(obj);
        }
    }

    /**
     * Attaches the view to the registered parent unless it is already its child; with no
     * registered parent it does nothing.
     */
    public static void iMain_AddToParent(View view, int parentJid) {
        Object parent = iMain_GetJavaObj(parentJid);
        if (parent instanceof IcoMainFrame) {
            ((IcoMainFrame) parent).addChildIfAbsent(view);
        } else if (view.getParent() != parent) {
            if (parent instanceof IcoRelativeLayout) ((IcoRelativeLayout) parent).addChildView(view);
            else if (parent instanceof IcoAnimLayout) ((IcoAnimLayout) parent).addChildView(view);
            else if (parent instanceof IcoScrollLayout) ((IcoScrollLayout) parent).addChildView(view);
            else if (parent instanceof CanvasView) ((CanvasView) parent).addChildView(view);
        }
    }

    public static void iMain_RemoveFromParent(View view, int parentJid) {
        Object parent = iMain_GetJavaObj(parentJid);
        if (parent instanceof IcoMainFrame) {
            ((IcoMainFrame) parent).removeChild(view);
        } else if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    //Queues a command for the engine; callable from any thread
    public static void iMain_PostIcoCmd(IcoMsg msg) {
        if (msg != null) icoCommands.add(msg);
    }

    //The engine takes the queued commands in order; null when there is none
    public static IcoMsg iMain_GetIcoCmd() {
        return icoCommands.poll();
    }

    /**
     * Stores msg under (arg1, arg2) and has IcoMessageHandler post it after delayMillis.
     */
    public static void iMain_SetPostDelayedCommand(int arg1, int arg2, IcoMsg msg, int delayMillis) {
        synchronized (delayedCommands) {
            delayedCommands.put(arg1 + "," + arg2, msg);
        }
        icoHandler.sendMessageDelayed(icoHandler.obtainMessage(4, arg1, arg2), delayMillis);
    }

    public static Object iMain_GetPostDelayedCommand(int arg1, int arg2) {
        synchronized (delayedCommands) {
            return delayedCommands.get(arg1 + "," + arg2);
        }
    }

    public static void iMain_DelPostDelayedCommand(int arg1, int arg2) {
        synchronized (delayedCommands) {
            delayedCommands.remove(arg1 + "," + arg2);
        }
    }

    /**
     * A spec is a list of "$KEY=value|||" fields; a null spec or an absent key gives nDefault.
     */
    public static String iMain_ParseStringGetString(String spec, String key, String nDefault) {
        if (spec != null) {
            for (String field : spec.split("\\|\\|\\|")) {
                if (field.startsWith("$" + key + "=")) return field.substring(key.length() + 2);
            }
        }
        return nDefault;
    }

    public static int iMain_ParseStringGetInt(String spec, String key, int nDefault) {
        String value = iMain_ParseStringGetString(spec, key, null);
        try {
            return (value != null) ? Integer.parseInt(value.trim()) : nDefault;
        } catch (NumberFormatException e) {
            return nDefault;
        }
    }

    //"r,g,b,a" to an ARGB colour
    public static int iMain_GetColor(String rgba) {
        String[] parts = rgba.split(",");
        return Color.argb(Integer.parseInt(parts[3].trim()), Integer.parseInt(parts[0].trim()),
                Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
    }

    //Moves each of R, G, B toward 255 by the fraction f; alpha is kept
    public static int iMain_ColorLighten(int color, double f) {
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) + (255 - Color.red(color)) * f),
                (int) (Color.green(color) + (255 - Color.green(color)) * f),
                (int) (Color.blue(color) + (255 - Color.blue(color)) * f));
    }

    //Applies the typeface of the family name to a Paint, a TextView, an IcoSpinner or a TextDrawable
    public static void iMain_SetFont(Object target, String name) {
        Typeface typeface = Typeface.create(name, Typeface.NORMAL);
        if (target instanceof Paint) ((Paint) target).setTypeface(typeface);
        else if (target instanceof TextView) ((TextView) target).setTypeface(typeface);
        else if (target instanceof IcoSpinner) ((IcoSpinner) target).setItemTypeface(typeface);
        else if (target instanceof TextDrawable) ((TextDrawable) target).setTypefaceValue(typeface);
    }

    //null when the file cannot be decoded
    public static IcoBitmap iMain_CreateBitmapFromFile(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return (bitmap != null) ? new IcoBitmap(bitmap) : null;
    }

    public static String iMain_StringSystemInfo(String key) {
        return key.equals("AND.AppPackageName") ? activity.getPackageName() : "";
    }

    public static String iMain_GetTmpDataDir() {
        return activity.getCacheDir().getAbsolutePath();
    }

    //Adds the view's position on screen to the point p
    public static void iMain_ClientToScreen(View view, int[] p) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        p[0] += location[0];
        p[1] += location[1];
    }

    public static void iMain_ExitApp(int code) {
        activity.runOnUiThread(activity::finish);
    }
}
