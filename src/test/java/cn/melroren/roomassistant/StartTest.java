/*
 * Drives MainActivity's startup under Robolectric through its WebView client and its AndroidHost
 * JavaScript interface, and reaches private fields such as web and the startup views by
 * reflection. The client must serve the bundled page and script itself with strict headers and
 * refuse everything else. The page signals readiness by calling startupReady; without it, a 20 s
 * timeout shows a failure screen. A renderer crash recreates the activity once and a second crash
 * leaves a retry button, while back with no page answer shows an exit dialog about a second later.
 * Time is simulated by idling the main looper.
 */
package cn.melroren.roomassistant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  private static final String PAGE = "https://tablet-host.example/tablet/index.html";
  /**
   * controller.get() returns the activity currently shown, which changes when crash recovery
   * recreates it, so the helpers below look it up on every call instead of keeping one.
   */
  private ActivityController<MainActivity> controller;

  @Before public void start() throws Exception {
    // The recovery budget is static, so an earlier test's crash must not spend this one's.
    Object recovery = ReflectionHelpers.getStaticField(MainActivity.class, "rendererRecovery");
    ReflectionHelpers.setField(recovery, "attemptedAt", -1L);
    // setup() takes the activity through create, start and resume, so the WebView has already been
    // given the page when a test begins.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
  }

  @Test public void loadsAndServesOnlyTheBundledPage() throws Exception {
    // Only the URL handed to loadUrl is recorded; the content comes from shouldInterceptRequest,
    // which serve exercises.
    assertEquals(PAGE, shadowOf(web()).getLastLoadedUrl());
    WebResourceResponse page = serve(PAGE), script = serve("https://tablet-host.example/tablet/app.js");
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    // The page loads its script by the relative path app.js, which resolves to the second URL
    // served here.
    assertTrue(body(page).contains("src=\"app.js\""));
    assertEquals("text/javascript", script.getMimeType());
    assertTrue(body(script).contains("AndroidHost.startupReady()"));
    for (WebResourceResponse r : new WebResourceResponse[] {page, script}) {
      assertEquals("no-store", r.getResponseHeaders().get("Cache-Control"));
      String csp = r.getResponseHeaders().get("Content-Security-Policy");
      // Each served file must forbid caching, limit scripts to its own origin and allow no network
      // connections.
      assertTrue(csp.contains("script-src 'self';") && csp.contains("connect-src 'none'"));
    }
    // Three refusals are told apart: an unlisted file on the page's host and the right file on
    // another host give 403, while brand.svg on the right host gives 404.
    assertEquals(403, serve("https://tablet-host.example/tablet/other.js").getStatusCode());
    assertEquals(403, serve("https://elsewhere.example/tablet/app.js").getStatusCode());
    assertEquals(404, serve("https://tablet-host.example/tablet/brand.svg").getStatusCode());
  }

  @Test public void startupReadyHidesTheOverlay() throws Exception {
    assertEquals(View.VISIBLE, view("startupView").getVisibility());
    // startupInfo can be read before readiness and returns text naming Android.
    assertTrue(((String) bridge("startupInfo")).contains("Android"));
    bridge("startupReady");
    // 25 s is past the 20 s startup timeout, so this also shows that readiness cancels it.
    idle(Duration.ofSeconds(25));
    assertEquals(View.GONE, view("startupView").getVisibility());
  }

  @Test public void withoutStartupReadyTheTimeoutShowsFailureAndDiagnostics() throws Exception {
    // Idling 19.9 s and then 0.2 s more pins the timeout between 19.9 and 20.1 s.
    idle(Duration.ofMillis(19900));
    assertEquals(View.GONE, view("startupRetry").getVisibility());
    idle(Duration.ofMillis(200));
    assertEquals(View.VISIBLE, view("startupRetry").getVisibility());
    assertTrue(text("startupMessage").startsWith("界面暂时未能打开"));
    assertTrue(text("startupDetail").contains("Android"));
    // The detail mentions Android and ends with the reason for the failure, a timeout waiting for
    // the page to start.
    assertTrue(text("startupDetail").endsWith("等待页面启动超时"));
  }

  @Test public void rendererCrashRecreatesOnceThenWaitsForRetry() throws Exception {
    MainActivity first = controller.get();
    crash();
    // The first crash shows a reopening message and a detail naming the web component crash, and
    // within a second the activity is replaced.
    assertEquals("页面中断，正在重新打开…", text("startupMessage"));
    assertTrue(text("startupDetail").contains("网页组件发生崩溃"));
    idle(Duration.ofSeconds(1));
    MainActivity second = controller.get();
    assertNotSame(first, second);
    // A second crash brings no new activity even after 5 s. It leaves the retry button labelled
    // 重新打开 and a detail about repeated interruptions.
    crash();
    idle(Duration.ofSeconds(5));
    assertSame(second, controller.get());
    assertEquals(View.VISIBLE, view("startupRetry").getVisibility());
    assertEquals("重新打开", text("startupRetry"));
    assertTrue(text("startupDetail").contains("网页组件连续中断"));
  }

  @Test public void backWithoutPageAnswerAsksToExit() throws Exception {
    // Robolectric resolves no home activity by default, so the test registers a system app for the
    // MAIN, HOME and DEFAULT intent before pressing back.
    ResolveInfo home = new ResolveInfo();
    home.activityInfo = new ActivityInfo();
    home.activityInfo.packageName = "example.launcher";
    home.activityInfo.name = "example.launcher.Home";
    home.activityInfo.exported = true;
    home.activityInfo.applicationInfo = new ApplicationInfo();
    home.activityInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
    shadowOf(controller.get().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
      .addCategory(Intent.CATEGORY_HOME).addCategory(Intent.CATEGORY_DEFAULT), home);
    bridge("startupReady");
    // Idling for zero runs the tasks already due, so work posted by startupReady is done before
    // back is pressed.
    idle(Duration.ZERO);
    controller.get().onBackPressed();
    // No page script answers the back press here, so the dialog is absent at 900 ms and showing by
    // 1100 ms.
    idle(Duration.ofMillis(900));
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    idle(Duration.ofMillis(200));
    AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(exit.isShowing());
    assertEquals("退出房间助手", shadowOf(exit).getTitle().toString());
  }

  private void crash() throws Exception {
    // The test requires onRenderProcessGone to return true; returning false lets WebView end the
    // whole app process.
    assertTrue(shadowOf(web()).getWebViewClient().onRenderProcessGone(web(), new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    }));
  }

  private WebResourceResponse serve(String url) throws Exception {
    // Sends a minimal GET for a subresource with no headers; only the URL varies between calls.
    return shadowOf(web()).getWebViewClient().shouldInterceptRequest(web(), new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return false; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    });
  }

  private static String body(WebResourceResponse r) throws Exception {
    // readAllBytes drains the response stream, so each body can be read only once.
    return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  private Object bridge(String method) throws Exception {
    // Calls the no-argument bridge method by name on the object the activity registered under
    // AndroidHost, and returns its result, or null for a void method.
    return ReflectionHelpers.callInstanceMethod(shadowOf(web()).getJavascriptInterface("AndroidHost"), method);
  }

  private WebView web() throws Exception { return ReflectionHelpers.getField(controller.get(), "web"); }

  private View view(String name) throws Exception { return ReflectionHelpers.getField(controller.get(), name); }

  private String text(String name) throws Exception { return ((TextView) view(name)).getText().toString(); }

  /**
   * idleFor advances the main looper's clock by d and runs every task that falls due on the way.
   */
  private static void idle(Duration d) { shadowOf(Looper.getMainLooper()).idleFor(d); }
}
