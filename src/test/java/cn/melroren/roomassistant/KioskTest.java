/*
 * Checks kiosk mode through device ownership. Once AppHarness.provision makes the app device
 * owner, the activity runs in lock task mode as the persistent home. kiosk.exit leaves it only
 * after the right PIN is entered in a dialog, and then opens the launcher that provision returned.
 * Without provisioning, kiosk.info asks for setup and no lock task mode is entered.
 */
package cn.melroren.roomassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KioskTest {
  private final PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
  private final DevicePolicyManager policy = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
  private final ComponentName admin = new ComponentName(RuntimeEnvironment.getApplication(), RoomDeviceAdminReceiver.class);

  @Test public void locksTheTabletAsDeviceOwnerBehindThePin() throws Exception {
    ComponentName launcher = AppHarness.provision();
    try (AppHarness h = new AppHarness()) {
      String name = h.app.getPackageName();
      // Only the app's own package may run in lock task mode, and only the global actions and
      // keyguard features stay enabled there.
      assertArrayEquals(new String[] {name}, policy.getLockTaskPackages(admin));
      assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS | DevicePolicyManager.LOCK_TASK_FEATURE_KEYGUARD,
          policy.getLockTaskFeatures(admin));
      List<IntentFilter> filters = new ArrayList<>();
      List<ComponentName> homes = new ArrayList<>();
      // The shadow fills both lists with the app's persistent preferred activities; a single HOME
      // filter pointing at the main activity makes the app the home screen.
      shadowOf(packages).getPersistentPreferredActivities(filters, homes, name);
      assertEquals(List.of(h.activity().getComponentName()), homes);
      assertTrue(filters.get(0).hasCategory(Intent.CATEGORY_HOME));
      assertTrue(shadowOf(h.activity()).isLockTask());
      assertOwned(h.ok("kiosk.info", "{}"), true);

      h.ok("kiosk.exit", "{}");
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      assertTrue(dialog.isShowing());
      for (String key : new String[] {"1", "2", "3", "4"}) h.tap(key);
      // tap returns the other texts shown in the dialog: its title, the digits entered and, after
      // a wrong PIN, the error; the dialog stays open and the tablet stays locked.
      assertEquals(List.of("退出房间助手", "1234", "密码不正确"), h.tap("确认"));
      assertTrue(dialog.isShowing());
      assertTrue(shadowOf(h.activity()).isLockTask());

      // The entry is cleared before 0000 is keyed, the PIN that unlocks in this test.
      for (String key : new String[] {"清空", "0", "0", "0", "0", "确认"}) h.tap(key);
      assertFalse(dialog.isShowing());
      assertFalse(shadowOf(h.activity()).isLockTask());
      // Leaving the kiosk starts the launcher that provision returned, as a HOME intent.
      Intent opened = shadowOf(h.activity()).getNextStartedActivity();
      assertEquals(launcher, opened.getComponent());
      assertTrue(opened.hasCategory(Intent.CATEGORY_HOME));
      assertOwned(h.ok("kiosk.info", "{}"), false);
    }
  }

  @Test public void withoutDeviceOwnerNeedsSetup() throws Exception {
    try (AppHarness h = new AppHarness()) {
      JSONObject info = h.ok("kiosk.info", "{}");
      assertFalse(info.getBoolean("deviceOwner"));
      assertTrue(info.getBoolean("needsSetup"));
      assertEquals(ActivityManager.LOCK_TASK_MODE_NONE,
          h.app.getSystemService(ActivityManager.class).getLockTaskModeState());
    }
  }

  /**
   * Shared checks for a provisioned tablet: owner, home set, no setup needed and no error hold
   * whether or not it is locked.
   */
  private static void assertOwned(JSONObject info, boolean locked) throws Exception {
    assertTrue(info.getBoolean("deviceOwner"));
    assertTrue(info.getBoolean("homeConfigured"));
    assertFalse(info.getBoolean("needsSetup"));
    assertEquals(locked, info.getBoolean("locked"));
    assertEquals("", info.getString("error"));
  }
}
