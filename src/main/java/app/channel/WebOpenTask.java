/*
 * Puts a web app on screen. It first calls activity.closeWebApp, then builds a WebView with
 * JavaScript and DOM storage on and loads the given HTML. It adds the view below contentTop,
 * stores appId and the view on the activity, and answers the result last.
 */
package app.channel;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import io.flutter.plugin.common.MethodChannel;

import org.lantevik.oronbox.MainActivity;

// Shows a web app's HTML in a WebView over the screen from contentTop down, replacing any open one.
public final class WebOpenTask implements Runnable {
  public final MainActivity activity;
  public final long appId;
  public final String html;
  public final MethodChannel.Result result;
  public final float contentTop;

  public WebOpenTask(MainActivity activity, long appId, String html, MethodChannel.Result result, float contentTop) {
    this.activity = activity;
    this.appId = appId;
    this.html = html;
    this.result = result;
    this.contentTop = contentTop;
  }

  @Override
  public final void run() {
    activity.closeWebApp();
    WebView webView = new WebView(activity);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    // With a null base URL, relative links in the HTML have no site to resolve against.
    webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    // contentTop is in logical pixels, as Flutter measures.
    params.topMargin = Math.round(contentTop * activity.getResources().getDisplayMetrics().density);
    activity.addContentView(webView, params);
    activity.webAppId = appId;
    activity.webAppView = webView;
    result.success(null);
  }
}
