/*
 * A device-admin receiver with no overrides; the platform's default callbacks apply.
 */
package cn.melroren.roomassistant;

import android.app.admin.DeviceAdminReceiver;

public final class RoomDeviceAdminReceiver extends DeviceAdminReceiver {}
