/*
 * Shows a full-screen rear-camera preview under a shaded square viewfinder and hands the caller
 * back the first pairing QR code it reads. Preview frames are sampled at most once every 250 ms
 * and copied to a single background thread for decoding. Each decoded result is posted back to the
 * main thread, which checks it. The camera opens only when the activity is resumed, the surface
 * exists, permission is granted and nothing has finished, so each lifecycle, surface and
 * permission callback calls openCamera and whichever arrives last actually opens it. Success
 * returns a "text" extra; a denied permission, a missing camera, an open error or the two-minute
 * timeout returns an "error" extra, both with RESULT_OK.
 */
package cn.melroren.roomassistant;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ScanActivity extends Activity implements SurfaceHolder.Callback {
  private SurfaceView preview;
  private TextView hint;
  private Camera camera;
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final ExecutorService decoder = Executors.newSingleThreadExecutor();
  /**
   * These flags are only read and written on the main thread, because decode results come back
   * through ui.post; decoding stays true from a sampled frame until its result returns, so at most
   * one frame is being decoded at a time.
   */
  private boolean resumed = false, surfaceReady = false, decoding = false, finished = false;
  /**
   * These defaults are replaced by the chosen preview size in openCamera.
   */
  private int cameraId = 0, frameWidth = 1280, frameHeight = 720;
  private long lastFrame = 0, lastBadCode = 0;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setStatusBarColor(0xFF171916);
    getWindow().setNavigationBarColor(0xFF171916);
    FrameLayout root = new FrameLayout(this); root.setBackgroundColor(0xFF171916);
    preview = new SurfaceView(this);
    preview.getHolder().addCallback(this);
    root.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    View overlay = new View(this) {
      final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
      @Override protected void onDraw(Canvas c) {
        // The viewfinder is 62% of the shorter side, centred; for a 1920x1200 view that is 744,
        // giving l = 588 and t = 228.
        float size = Math.min(getWidth(), getHeight()) * 0.62f;
        float l = (getWidth()-size)/2f, t = (getHeight()-size)/2f;
        // The four shaded rectangles (above, below, left, right) cover everything outside the
        // square without overlapping, so the alpha never doubles.
        p.setColor(0x55000000); c.drawRect(0,0,getWidth(),t,p); c.drawRect(0,t+size,getWidth(),getHeight(),p);
        c.drawRect(0,t,l,t+size,p); c.drawRect(l+size,t,getWidth(),t+size,p);
        // The style goes back to FILL because the same Paint is reused on the next draw, which
        // starts with the shaded fills.
        p.setColor(0xFFD1BA8B); p.setStrokeWidth(4); p.setStyle(Paint.Style.STROKE); c.drawRoundRect(l,t,l+size,t+size,18,18,p); p.setStyle(Paint.Style.FILL);
      }
    };
    root.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(24,12,24,12); top.setBackgroundColor(0xD9171916);
    Button back = new Button(this); back.setText("取消"); back.setOnClickListener(v -> finish()); top.addView(back);
    TextView title = new TextView(this); title.setText("   扫描前台的房间配对二维码"); title.setTextSize(22); title.setTextColor(0xFFF0E9DB); top.addView(title);
    root.addView(top, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    hint = new TextView(this); hint.setText("对准 Windows 助手中的二维码，识别后自动连接"); hint.setTextColor(0xFFF0E9DB); hint.setTextSize(18); hint.setGravity(Gravity.CENTER); hint.setPadding(20,18,20,18); hint.setBackgroundColor(0xD9171916);
    root.addView(hint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    setContentView(root);
    // Request code 92 is matched in onRequestPermissionsResult; if permission is already granted,
    // onResume opens the camera directly.
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.CAMERA}, 92);
    // 2 分钟内未成功扫码则超时结束
    ui.postDelayed(() -> { if (!finished) fail("扫码已超时，请重新打开扫码或使用手动连接"); }, 120_000);
  }
  @Override protected void onResume() { super.onResume(); resumed = true; openCamera(); }
  @Override protected void onPause() { resumed = false; closeCamera(); super.onPause(); }
  /**
   * Setting finished first makes any pending timeout or queued decode result do nothing, and
   * shutdownNow stops the decoder thread from taking more work.
   */
  @Override protected void onDestroy() { finished = true; closeCamera(); ui.removeCallbacksAndMessages(null); decoder.shutdownNow(); super.onDestroy(); }
  @Override public void surfaceCreated(SurfaceHolder holder) { surfaceReady = true; openCamera(); }
  /**
   * Reopening on every surface change recomputes the display orientation and preview size for the
   * new geometry.
   */
  @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { closeCamera(); openCamera(); }
  @Override public void surfaceDestroyed(SurfaceHolder holder) { surfaceReady = false; closeCamera(); }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 92) {
      // An empty grantResults, as when the request is interrupted, is treated as a denial.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) openCamera();
      else fail("未允许相机权限，可在系统设置中允许后扫码，或使用手动连接");
    }
  }
  private void fail(String message) {
    // The guard means only the first of success, timeout or error sets the result.
    if (finished) return; finished = true;
    Intent intent = new Intent().putExtra("error", message);
    setResult(Activity.RESULT_OK, intent); finish();
  }
  private void closeCamera() {
    // release and the null reset still run if stopping the preview throws, so the camera is always
    // freed.
    if (camera != null) { try { camera.setPreviewCallback(null); camera.stopPreview(); } catch (Exception ignored) {} camera.release(); camera = null; }
  }
  private void openCamera() {
    if (!resumed || !surfaceReady || camera != null || finished || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
    try {
      int count = Camera.getNumberOfCameras(); if (count == 0) { fail("这台平板未检测到相机，请使用手动连接"); return; }
      Camera.CameraInfo info = new Camera.CameraInfo();
      // This takes the first back-facing camera; if there is none, cameraId keeps its earlier
      // value, initially 0.
      for (int i = 0; i < count; i++) { Camera.getCameraInfo(i, info); if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { cameraId = i; break; } }
      // The info is read again because the loop may have left it holding the last camera it
      // checked rather than the chosen one.
      Camera.getCameraInfo(cameraId, info); camera = Camera.open(cameraId);
      Camera.Parameters parameters = camera.getParameters();
      // 选择面积不超过 1280x960 的最大预览尺寸，没有则取第一个
      Camera.Size chosen = null;
      // For example, from 1920x1080 (2,073,600 pixels, over the 1,228,800 cap), 1280x720 and
      // 640x480, this picks 1280x720.
      for (Camera.Size size : parameters.getSupportedPreviewSizes())
        if (size.width * size.height <= 1280*960 && (chosen == null || size.width * size.height > chosen.width * chosen.height)) chosen = size;
      if (chosen == null) chosen = parameters.getSupportedPreviewSizes().get(0);
      frameWidth = chosen.width; frameHeight = chosen.height; parameters.setPreviewSize(frameWidth, frameHeight); parameters.setPreviewFormat(ImageFormat.NV21);
      if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
      camera.setParameters(parameters);
      int rotation = getWindowManager().getDefaultDisplay().getRotation(), degrees = 0;
      if (rotation == android.view.Surface.ROTATION_90) degrees = 90; else if (rotation == android.view.Surface.ROTATION_180) degrees = 180; else if (rotation == android.view.Surface.ROTATION_270) degrees = 270;
      // For a back camera mounted at 90 with the display at rotation 0 this gives 90, and at
      // rotation 90 it gives 0; a front camera at 270 with rotation 0 gives 90, which offsets its
      // mirroring.
      int orientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360;
      camera.setDisplayOrientation(orientation);
      // At 90 or 270 degrees the frame shows rotated, so width and height swap.
      int outputWidth = orientation % 180 == 0 ? frameWidth : frameHeight, outputHeight = orientation % 180 == 0 ? frameHeight : frameWidth;
      // The smaller ratio fits the whole frame inside the parent; a 1200x1920 parent and 720x1280
      // output give a scale of 1.5, so the surface is 1080x1920.
      View parent = (View) preview.getParent(); float scale = Math.min(parent.getWidth()/(float)outputWidth, parent.getHeight()/(float)outputHeight);
      int surfaceWidth = Math.round(outputWidth*scale), surfaceHeight = Math.round(outputHeight*scale);
      // The size is set only when it differs and is non-zero, since a new size fires
      // surfaceChanged and reopens the camera; a parent not yet laid out gives zero and is
      // skipped.
      if (surfaceWidth > 0 && surfaceHeight > 0 && (preview.getLayoutParams().width != surfaceWidth || preview.getLayoutParams().height != surfaceHeight)) preview.setLayoutParams(new FrameLayout.LayoutParams(surfaceWidth, surfaceHeight, Gravity.CENTER));
      camera.setPreviewDisplay(preview.getHolder());
      camera.setPreviewCallback((data, ignored) -> {
        // The Camera API delivers this callback on the looper of the thread that opened the
        // camera, which is the main thread here.
        long now = SystemClock.elapsedRealtime(); if (decoding || finished || !resumed || now - lastFrame < 250) return;
        // The decoder gets its own copy of the frame and the dimensions it was captured at, so a
        // later reopen at another size cannot mismatch them.
        decoding = true; lastFrame = now; byte[] frame = data.clone(); int width = frameWidth, height = frameHeight;
        decoder.execute(() -> { String text = QrDecoder.decode(frame, width, height); ui.post(() -> {
          // decoding is cleared before the checks so sampling resumes even when no code was found.
          decoding = false; if (finished || !resumed || text == null) return;
          // Only JSON of at most 2000 characters with type "melroren-room-pair" is accepted.
          // Anything else shows the hint, at most once every 2.5 seconds.
          try { JSONObject object = new JSONObject(text); if (text.length() > 2000 || !"melroren-room-pair".equals(object.optString("type"))) throw new Exception(); finished = true; setResult(Activity.RESULT_OK, new Intent().putExtra("text", text)); finish(); }
          catch (Exception notPairingCode) { if (SystemClock.elapsedRealtime() - lastBadCode > 2500) { lastBadCode = SystemClock.elapsedRealtime(); hint.setText("请扫描前台「平板连接」中的配对码，其他二维码无法连接"); } }
        }); });
      });
      camera.startPreview();
      // Tapping the preview asks for a one-shot autofocus; the result and any error are ignored.
      preview.setOnClickListener(v -> { try { if (camera != null) camera.autoFocus((success, ignored) -> {}); } catch (Exception ignored) {} });
    } catch (Exception exception) {
      // Release the camera and report the failure.
      closeCamera(); fail("相机暂时无法打开，请关闭占用相机的应用后重试，或使用手动连接");
    }
  }
}
