/*
 * A WebView that registers itself with IcoApp, is placed in a RelativeLayout parent through
 * margins and size, and loads HTML without cache. Every link navigation is intercepted and sent to
 * openUrl. openUrl plays http or https URLs ending in .mp3 with a SoundThread, hands other http or
 * https URLs to an external viewer, and drops any other scheme.
 */
package it.velreto.icolib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class IcoWebView extends WebView {

  protected IcoObjInfo session;
  protected String htmlContent;

  public IcoWebView(Context context, int objType, int parentJid, int marginLeft, int marginTop,
                    int width, int height, String sessionText) {
    super(context);
    session = null;
    htmlContent = null;
    init(context, objType, parentJid, marginLeft, marginTop, width, height, sessionText);
  }

  public void openUrl(String url) {

    // If invalid url
    if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://"))
      return;

    // If url points to an mp3 file
    if (url.endsWith(".mp3")) {

      // Play sound
      int sourceType = 2;
      boolean deleteOnComplete = false;
      // Source type 2 with the file kept after playback; the thread plays the URL without any page
      // load.
      SoundThread soundThread = new SoundThread(url, sourceType, deleteOnComplete);
      soundThread.start();
    }
    else {

      // Parse url into a Uri object
      Uri uri = Uri.parse(url);

      // Start web browser to show uri
      Intent i = new Intent(Intent.ACTION_VIEW, uri);
      // Started from the application context, which has no task of its own
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      IcoApp.iMain_GetApplicationContext().startActivity(i);
    }
  }

  public int getSessionId() {
    return session.javaObjId;
  }

  public void release() {
    if (session != null) {
      session.clear();
      session = null;
    }
    destroy();
  }

  public void init(Context context, int objType, int parentJid, int marginLeft, int marginTop,
                   int width, int height, String sessionText) {

    // New object info
    session = new IcoObjInfo();
    session.objType = objType;
    // Registers this view with IcoApp; getSessionId returns this id until release clears the
    // session.
    session.javaObjId = IcoApp.iMain_AddJavaObj(this);
    session.parentJid = parentJid;
    session.frameJid = parentJid;
    session.setLabel(toString());
    session.setText(sessionText);

    // Cross links
    IcoApp.iMain_AddToParent(this, session.parentJid);

    // Set size
    setSize(width, height);

    // Set margins
    setMargins(marginLeft, marginTop);

    // Set default visible
    setVisibleFlag(-1);

    // Set transparent background
    this.setBackgroundColor(0);

    // Set default alpha
    setAlpha(1.0f);

    // Cache control
    WebSettings webSettings = getSettings();
    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

    // Set web client
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
          IcoWebView icoWebView = (IcoWebView)webView;
          icoWebView.openUrl(request.getUrl().toString());
          // Returning true stops the WebView from loading the link itself; openUrl alone decides
          // what happens.
          return true;
        }
      };
      setWebViewClient(webViewClient);
    }
    else {
      WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
          IcoWebView icoWebView = (IcoWebView)webView;
          icoWebView.openUrl(url);
          return true;
        }
      };
      setWebViewClient(webViewClient);
    }
  }

  public void setMargins(int marginLeft, int marginTop) {

    // Set margins
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
    if (params == null) params = new RelativeLayout.LayoutParams(0, 0);
    params.leftMargin = marginLeft;
    params.topMargin = marginTop;
    setLayoutParams(params);
  }

  public void setSize(int width, int height) {

    // Set size
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
    if (params == null) params = new RelativeLayout.LayoutParams(0, 0);
    params.width = width;
    params.height = height;
    setLayoutParams(params);
  }

  public void loadHtml(String html) {
    htmlContent = html;
    // A null base URL means relative links in the HTML have nothing to resolve against;
    // htmlContent keeps the last HTML passed.
    loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
  }

  /**
   * Only -1 means visible; any other value hides the view but keeps its layout space.
   */
  public void setVisibleFlag(int visible) {
    if (visible == -1) setVisibility(VISIBLE);
    else setVisibility(INVISIBLE);
  }
}
