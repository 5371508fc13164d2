package cn.melroren.roomassistant;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView keeps only the last script; the page's part needs every one of them. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
  static final List<String> scripts = new ArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    synchronized (scripts) { scripts.add(script); }
    super.evaluateJavascript(script, callback);
  }
}
