/*
 * Receives the status broadcast of a package-install session and passes it to the live
 * TabletUpdater, or cleans up when none is registered. A private preferences file holds the
 * expected session id and a nonce. A broadcast is acted on only when the session id matches and
 * the nonce equals the last path segment of the intent's data URI.
 */
package cn.melroren.roomassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import java.lang.ref.WeakReference;

public final class InstallResultReceiver extends BroadcastReceiver {
  private static final String PREFERENCES = "tablet-update-install";
  /**
   * Weak, so a finished updater can be collected. An empty reference sends results down the
   * cleanup branch.
   */
  static WeakReference<TabletUpdater> active = new WeakReference<>(null);

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  static void clear(Context context) {
    // commit() writes synchronously, so the cleared state is on disk before this returns.
    prefs(context).edit().clear().commit();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    SharedPreferences preferences = prefs(context);
    int expected = preferences.getInt("session", -1);
    String nonce = preferences.getString("nonce", "");
    // A stored id of -1 means nothing is pending. The extra defaults to -2, which can never equal
    // a stored id that passed the non-negative check. Any mismatch drops the broadcast without
    // effect.
    if (expected < 0 || nonce.isEmpty() || intent.getData() == null
        || !nonce.equals(intent.getData().getLastPathSegment())
        || expected != intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2)) return;
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
        PackageInstaller.STATUS_FAILURE);
    TabletUpdater updater = active.get();
    if (updater != null) updater.installResult(expected, status, intent);
    else {
      // With no updater to show the confirmation, a session waiting on the user is abandoned,
      // ignoring errors. The stored state is cleared in either case.
      if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
        try { context.getPackageManager().getPackageInstaller().abandonSession(expected); }
        catch (Exception ignored) {}
      }
      clear(context);
    }
  }
}
