/*
 * Runs a device-owner kiosk: it makes this app the only lock-task package and the persistent home
 * activity, starts lock task while the activity is in front and the device is unlocked, and
 * requires a PIN dialog before leaving. The activity reports its state through onResume/onPause,
 * reads status as JSON via info(), stops lock task for maintenance or exit through the request
 * methods, and calls close() at teardown. A screen-off/user-present receiver restores lock task or
 * relaunches the main activity after unlock. Errors are kept in one field and also passed to the
 * Host, which is told to refresh through changed().
 */
package cn.melroren.roomassistant;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

final class KioskPolicy {
  interface Host {
    void changed();

    void error(String message);
  }

  private final Activity activity;

  private final Host host;

  private final DevicePolicyManager policy;

  private final ActivityManager activities;

  private final KeyguardManager keyguard;

  private final SharedPreferences prefs;

  private final ComponentName admin;

  private final ComponentName main;

  /**
   * The one open PIN dialog, or null. Further requests are refused while it is set.
   */
  private AlertDialog dialog;

  /**
   * True from onResume until onPause or screen-off. It decides whether an unlock resumes here or
   * relaunches MainActivity.
   */
  private boolean foreground = false;

  /**
   * Set by close(). After that, onResume, the receiver and the request methods return early, and
   * the requests run their cancel callback.
   */
  private boolean closed = false;

  /**
   * Set only when configureOwner succeeds in this instance and not persisted, so a new instance
   * reconfigures on its first resume as owner.
   */
  private boolean configured = false;

  /**
   * Lets close() unregister the receiver only when registration succeeded, and only once.
   */
  private boolean registered = false;

  /**
   * Last error text, reported by info() and cleared by a successful onResume.
   */
  private String error = "";

  /**
   * On screen-off, cancelling the dialog also dismisses it, so its dismiss listener runs the
   * pending cancel callback.
   */
  private final BroadcastReceiver screenReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (closed) return;
          if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            foreground = false;
            if (dialog != null) dialog.cancel();
            host.changed();
          } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            try {
              // Unlock is ignored unless this app is device owner. If still in front, onResume
              // restarts lock task; otherwise MainActivity is brought back with flags that reuse
              // an existing instance, and any failure is reported instead of thrown.
              if (!isOwner()) return;
              if (foreground) onResume();
              else
                activity.startActivity(
                    new Intent(activity, MainActivity.class)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            } catch (RuntimeException ex) {
              fail("无法返回房间助手：" + detail(ex));
            }
          }
        }
      };

  KioskPolicy(Activity activity, Host host) {
    this.activity = activity;
    this.host = host;
    policy = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
    activities = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
    keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
    prefs = activity.getSharedPreferences("room-kiosk", Context.MODE_PRIVATE);
    admin = new ComponentName(activity, RoomDeviceAdminReceiver.class);
    main = new ComponentName(activity, MainActivity.class);
    IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    screen.addAction(Intent.ACTION_USER_PRESENT);
    // From API 33 a runtime receiver must declare its export state; system broadcasts still reach
    // a not-exported receiver.
    try {
      if (Build.VERSION.SDK_INT >= 33) {
        activity.registerReceiver(screenReceiver, screen, Context.RECEIVER_NOT_EXPORTED);
      } else {
        activity.registerReceiver(screenReceiver, screen);
      }
      registered = true;
    } catch (RuntimeException ex) {
      // A failed registration is reported but construction continues, and close() then skips
      // unregistering.
      fail("无法监听解锁状态：" + detail(ex));
    }
  }

  /**
   * Reads live state. If a query throws, values already read are kept, needsSetup stays true and
   * error describes the failure. needsSetup also requires configured, so it stays true until
   * configureOwner has succeeded in this instance.
   */
  JSONObject info() {
    boolean owner = false, home = false, lock = false;
    boolean needsSetup = true;
    try {
      owner = isOwner();
      home = homeConfigured();
      lock = locked();
      needsSetup = !owner || !configured || !home
          || !policy.isLockTaskPermitted(activity.getPackageName());
    } catch (RuntimeException e) {
      error = "无法读取专用模式状态：" + detail(e);
    }
    JSONObject kiosk = new JSONObject();
    try {
      kiosk.put("deviceOwner", owner);
      kiosk.put("homeConfigured", home);
      kiosk.put("locked", lock);
      kiosk.put("needsSetup", needsSetup);
      kiosk.put("error", error);
    } catch (Exception ignored) {
    }
    return kiosk;
  }

  /**
   * Reconfigures when an earlier attempt failed or the system no longer lists this app as home or
   * lock-task permitted, then starts lock task only if the keyguard is down and lock task is not
   * already on. Without owner rights it only refreshes the host. Any failure clears configured, so
   * the next resume retries.
   */
  void onResume() {
    if (closed) return;
    foreground = true;
    try {
      if (!isOwner()) {
        host.changed();
        return;
      }
      if (!configured || !homeConfigured()
          || !policy.isLockTaskPermitted(activity.getPackageName())) configureOwner();
      if (!keyguard.isKeyguardLocked() && !locked()) {
        activity.startLockTask();
      }
      error = "";
      host.changed();
    } catch (RuntimeException e) {
      configured = false;
      fail("专用模式未能启用，当前配置已保留供核对：" + detail(e));
    }
  }

  void onPause() {
    foreground = false;
  }

  /**
   * After a correct PIN, lock task stops and then after runs.
   */
  void requestMaintenance(Runnable after, Runnable cancel) {
    request("维护设置", after, cancel);
  }

  /**
   * Skips the PIN, but runs only when not closed, in front and unlocked, and while no PIN dialog
   * is open; otherwise cancel runs.
   */
  void requestUpdateMaintenance(Runnable after, Runnable cancel) {
    if (closed || !foreground || keyguard.isKeyguardLocked()) {
      cancel.run();
      return;
    }
    if (dialog != null) {
      fail("请先关闭当前维护窗口");
      cancel.run();
      return;
    }
    runMaintenance(after, cancel);
  }

  /**
   * Stops lock task first so the action can leave the app. On failure, onResume tries to restore
   * lock task before the error is reported and cancel runs.
   */
  private void runMaintenance(Runnable after, Runnable cancel) {
    try {
      if (locked()) {
        activity.stopLockTask();
      }
      after.run();
      host.changed();
    } catch (RuntimeException e) {
      onResume();
      fail("未能打开维护操作：" + detail(e));
      cancel.run();
    }
  }

  /**
   * Restores lock task after maintenance ends, unless closed or in the background.
   */
  void cancelMaintenance() {
    if (!closed && foreground) onResume();
  }

  /**
   * The return home is found and saved before the dialog opens, so a missing home is reported
   * without asking for the PIN. After the PIN, runMaintenance stops lock task and launches that
   * home. Cancel does nothing.
   */
  void requestExit() {
    ComponentName home;
    try {
      home = originalHome();
    } catch (RuntimeException e) {
      fail("无法打开系统桌面：" + detail(e));
      return;
    }
    request("退出房间助手",
        () -> activity.startActivity(homeIntent().setComponent(home)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)),
        () -> {
        });
  }

  /**
   * Builds the PIN dialog with its own keypad. The field cannot take focus and never shows the
   * keyboard, so digits come only from the buttons.
   */
  private void request(String title, Runnable after, Runnable cancel) {
    if (closed) {
      cancel.run();
      return;
    }
    if (dialog != null) {
      fail("请先完成当前密码验证");
      cancel.run();
      return;
    }
    float density = activity.getResources().getDisplayMetrics().density;
    LinearLayout form = new LinearLayout(activity);
    form.setOrientation(LinearLayout.VERTICAL);
    int padding = Math.round(16 * density);
    form.setPadding(padding, 0, padding, 0);

    EditText pin = new EditText(activity);
    pin.setSingleLine(true);
    pin.setHint("请输入4位维护密码");
    pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    // Input filters also apply to setText, so the field never holds more than four characters.
    pin.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
    pin.setGravity(android.view.Gravity.CENTER);
    pin.setTextSize(24f);
    pin.setTextColor(0xfff0e9db);
    pin.setHintTextColor(0xffa3a997);
    pin.setBackgroundTintList(ColorStateList.valueOf(0xffd1ba8b));
    pin.setShowSoftInputOnFocus(false);
    pin.setFocusable(false);
    pin.setLongClickable(false);
    pin.setCursorVisible(false);
    pin.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI
        | EditorInfo.IME_FLAG_NO_FULLSCREEN);
    form.addView(pin, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, Math.round(56 * density)));

    TextView wrong = new TextView(activity);
    wrong.setText("密码不正确");
    wrong.setTextColor(0xffdd8f81);
    wrong.setGravity(android.view.Gravity.CENTER);
    wrong.setVisibility(View.GONE);
    form.addView(wrong, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    // Twelve keys in a 4×3 grid at index row*3+column; for example, row 3, column 0 is index 9,
    // the clear key.
    String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "清空", "0", "退格"};
    for (int row = 0; row < 4; row++) {
      LinearLayout line = new LinearLayout(activity);
      line.setOrientation(LinearLayout.HORIZONTAL);
      for (int column = 0; column < 3; column++) {
        String key = keys[row * 3 + column];
        Button button = new Button(activity);
        button.setText(key);
        button.setTextSize(18f);
        button.setAllCaps(false);
        button.setTextColor(0xfff0e9db);
        button.setBackgroundTintList(ColorStateList.valueOf(0xff282c23));
        // Clear empties the value, backspace drops the last character if there is one, and a digit
        // is appended only below four characters. Every press hides the error text.
        button.setOnClickListener(ignored -> {
          String value = pin.getText().toString();
          if (key.equals("清空")) value = "";
          else if (key.equals("退格")) value = value.isEmpty()
              ? "" : value.substring(0, value.length() - 1);
          else if (value.length() < 4) value += key;
          pin.setText(value);
          wrong.setVisibility(View.GONE);
        });
        line.addView(button, new LinearLayout.LayoutParams(
            0, Math.round(48 * density), 1f));
      }
      form.addView(line, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    ScrollView formScroll = new ScrollView(activity);
    formScroll.addView(form);
    // One-element array so the lambdas can share a mutable flag. It makes cancel run at most once
    // and never after a correct PIN.
    boolean[] completed = {false};
    // The positive listener is null here and replaced in the show listener, because a builder-set
    // button dismisses the dialog on every press, including a wrong PIN.
    AlertDialog active = new AlertDialog.Builder(activity).setTitle(title).setView(formScroll)
        .setNegativeButton("取消", (ignored, which) -> {
        }).setPositiveButton("确认", null).create();
    dialog = active;
    // Every dismissal ends here: the cancel button, back, the screen-off cancel and close(). The
    // field is cleared only if it still refers to this dialog.
    active.setOnDismissListener(ignored -> {
      if (dialog == active) dialog = null;
      if (!completed[0]) {
        completed[0] = true;
        cancel.run();
      }
    });
    active.setOnShowListener(ignored -> {
      GradientDrawable window = new GradientDrawable();
      window.setColor(0xff171916);
      window.setCornerRadius(20 * density);
      // Width is 420dp, capped at the screen width less 32dp; for example, density 2 on a
      // 720px-wide screen gives min(840, 656) = 656px.
      window.setStroke(Math.max(1, Math.round(density)), 0xff505240);
      active.getWindow().setBackgroundDrawable(window);
      active.getWindow().setLayout(Math.min(Math.round(420 * density),
          activity.getResources().getDisplayMetrics().widthPixels - Math.round(32 * density)),
          WindowManager.LayoutParams.WRAP_CONTENT);
      active.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
          | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      active.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xffd1ba8b);
      active.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xffd1ba8b);
      // On a match, completed is set before dismiss so the dismiss listener skips cancel, and then
      // maintenance runs. Otherwise the dialog stays open with the error shown.
      active.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
        if ("0000".equals(pin.getText().toString())) {
          completed[0] = true;
          active.dismiss();
          runMaintenance(after, cancel);
        } else {
          wrong.setVisibility(View.VISIBLE);
        }
      });
    });
    active.show();
  }

  /**
   * Captures the restore state first: originalHome() saves a home to return to, or throws before
   * anything changes, and the current lock-task packages and features are read for rollback. It
   * then allows only this package, enables global actions and keyguard during lock task, sets this
   * app as persistent home and checks the result. On failure, each attempted step is undone in
   * reverse order, and one exception carries the cause plus any restore errors.
   */
  private void configureOwner() {
    originalHome();
    String[] previousLockTaskPackages = policy.getLockTaskPackages(admin);
    int previousFeatures = Build.VERSION.SDK_INT >= 28
        ? policy.getLockTaskFeatures(admin) : 0;
    ComponentName restoreHome = resolvedHome();
    // If this app already resolves as home, restoreHome stays as it is. Otherwise it is kept only
    // when it is a valid home candidate from another package, else null.
    if (!main.equals(restoreHome)) {
      restoreHome = externalHome(activity.getPackageManager()
          .queryIntentActivities(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY), restoreHome);
    }
    // Flags mark each step as attempted, so a failing step is rolled back as well.
    boolean featuresChanged = false;
    boolean preferredHomeChanged = false;
    try {
      policy.setLockTaskPackages(admin, new String[] {activity.getPackageName()});
      if (Build.VERSION.SDK_INT >= 28) {
        featuresChanged = true;
        policy.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS
            | DevicePolicyManager.LOCK_TASK_FEATURE_KEYGUARD);
      }
      preferredHomeChanged = true;
      policy.addPersistentPreferredActivity(admin, homeFilter(), main);
      if (!homeConfigured() || !policy.isLockTaskPermitted(activity.getPackageName())) {
        throw new IllegalStateException("系统未确认桌面或锁定权限");
      }
      configured = true;
    } catch (RuntimeException e) {
      String restoreError = "";
      // Clearing removes all persistent preferences this package set before the earlier home, if
      // any, is added back.
      if (preferredHomeChanged) {
        try {
          policy.clearPackagePersistentPreferredActivities(admin,
              activity.getPackageName());
          if (restoreHome != null) {
            policy.addPersistentPreferredActivity(admin, homeFilter(), restoreHome);
          }
        } catch (RuntimeException ex) {
          restoreError += "；桌面恢复失败：" + detail(ex);
        }
      }
      if (featuresChanged) {
        try {
          policy.setLockTaskFeatures(admin, previousFeatures);
        } catch (RuntimeException ex) {
          restoreError += "；系统界面恢复失败：" + detail(ex);
        }
      }
      // Restored in every case because setting the package list is the first step.
      try {
        policy.setLockTaskPackages(admin, previousLockTaskPackages);
      } catch (RuntimeException ex) {
        restoreError += "；白名单恢复失败：" + detail(ex);
      }
      throw new IllegalStateException(detail(e) + restoreError, e);
    }
  }

  /**
   * Chooses the home to return to, in order: the current default if it is another app's valid
   * home, the saved previousHome if still a valid candidate, then the first valid system or
   * updated-system home from another package. The choice is committed to preferences before being
   * returned, so a failed write throws before any policy change.
   */
  private ComponentName originalHome() {
    List<ResolveInfo> homes = activity.getPackageManager().queryIntentActivities(
        homeIntent(), PackageManager.MATCH_DEFAULT_ONLY);
    ComponentName home = externalHome(homes, resolvedHome());
    if (home == null) {
      home = externalHome(homes, ComponentName.unflattenFromString(
          prefs.getString("previousHome", "")));
    }
    if (home == null) {
      for (ResolveInfo item : homes) {
        if (valid(item) && !item.activityInfo.packageName.equals(activity.getPackageName())
            && (item.activityInfo.applicationInfo.flags
                & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
          home = component(item);
          break;
        }
      }
    }
    if (home == null) {
      throw new IllegalStateException("未找到可返回的系统桌面，请先核对平板桌面配置");
    }
    String flat = home.flattenToString();
    // Writes only when the value differs; commit() is synchronous, so a failed write is caught
    // here.
    if (!flat.equals(prefs.getString("previousHome", "")) && !prefs.edit()
        .putString("previousHome", flat).commit()) {
      throw new IllegalStateException("无法保存原桌面，尚未更改专用模式");
    }
    return home;
  }

  /**
   * Returns target only when it belongs to another package and appears as a valid entry in homes.
   * Otherwise, including a null target, it returns null.
   */
  private ComponentName externalHome(List<ResolveInfo> homes, ComponentName target) {
    if (target == null || target.getPackageName().equals(activity.getPackageName())) {
      return null;
    }
    for (ResolveInfo item : homes) {
      if (valid(item) && component(item).equals(target)) return target;
    }
    return null;
  }

  /**
   * A candidate needs activity and application info, both enabled, and an exported activity.
   */
  private static boolean valid(ResolveInfo item) {
    return item != null && item.activityInfo != null
        && item.activityInfo.enabled && item.activityInfo.exported
        && item.activityInfo.applicationInfo != null
        && item.activityInfo.applicationInfo.enabled;
  }

  private static ComponentName component(ResolveInfo item) {
    return new ComponentName(item.activityInfo.packageName, item.activityInfo.name);
  }

  /**
   * Null when the resolved entry fails valid().
   */
  private ComponentName resolvedHome() {
    ResolveInfo home = activity.getPackageManager()
        .resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY);
    return valid(home) ? component(home) : null;
  }

  private static Intent homeIntent() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        .addCategory(Intent.CATEGORY_DEFAULT);
  }

  /**
   * Same action and categories as homeIntent(), so the persistent preference set with this filter
   * matches what resolvedHome() queries.
   */
  private static IntentFilter homeFilter() {
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_HOME);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    return filter;
  }

  /**
   * A missing DevicePolicyManager counts as not owner.
   */
  private boolean isOwner() {
    return policy != null && policy.isDeviceOwnerApp(activity.getPackageName());
  }

  private boolean homeConfigured() {
    return main.equals(resolvedHome());
  }

  /**
   * Only LOCK_TASK_MODE_LOCKED counts; pinned mode gives false.
   */
  private boolean locked() {
    return activities != null && activities.getLockTaskModeState()
        == ActivityManager.LOCK_TASK_MODE_LOCKED;
  }

  /**
   * Falls back to the exception's class name when it has no message.
   */
  private static String detail(Throwable e) {
    return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
  }

  /**
   * Stores the message for info() before notifying the host, so changed() already sees it.
   */
  private void fail(String message) {
    error = message;
    host.error(message);
    host.changed();
  }

  /**
   * A second call does nothing. Dismissing an open dialog still runs its cancel callback through
   * the dismiss listener. Teardown errors go into error only and are not sent to the host.
   */
  void close() {
    if (closed) return;
    closed = true;
    if (dialog != null) {
      try {
        dialog.dismiss();
      } catch (RuntimeException e) {
        error = "关闭密码窗口时发生异常：" + detail(e);
      }
    }
    if (registered) {
      try {
        activity.unregisterReceiver(screenReceiver);
      } catch (RuntimeException e) {
        error = "解除屏幕监听时发生异常：" + detail(e);
      }
      registered = false;
    }
  }
}
