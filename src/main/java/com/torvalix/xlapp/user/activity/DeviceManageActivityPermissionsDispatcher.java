/*
 * Gates the activity's scanLeDevice call behind both location permissions. scanLeDeviceWithCheck
 * scans at once if the permissions are held; otherwise it parks the call in a static pending
 * request and asks the system. onRequestPermissionsResult then either replays that call or picks a
 * denial handler.
 */
package com.torvalix.xlapp.user.activity;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class DeviceManageActivityPermissionsDispatcher {
  /**
   * Request code that onRequestPermissionsResult matches to recognise answers to this prompt.
   */
  private static final int REQUEST_SCANLEDEVICE = 2;

  private static final String[] PERMISSION_SCANLEDEVICE = new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

  private static GrantableRequest PENDING_SCANLEDEVICE;

  private DeviceManageActivityPermissionsDispatcher() {
  }

  static void scanLeDeviceWithCheck(DeviceManageActivity target, boolean enable) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SCANLEDEVICE)) {
      target.scanLeDevice(enable);
    } else {
      // The enable flag is stored so that a later grant replays the scan with the same argument.
      PENDING_SCANLEDEVICE = new ScanLeDevicePermissionRequest(target, enable);
      ActivityCompat.requestPermissions(target, PERMISSION_SCANLEDEVICE, REQUEST_SCANLEDEVICE);
    }
  }

  static void onRequestPermissionsResult(DeviceManageActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SCANLEDEVICE:
      // Below target SDK 23 the actual permission state decides, not grantResults, and missing
      // permissions count as a denial.
      if ((PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SCANLEDEVICE))) {
        target.showDeniedForCamera();
        break;
      }
      if (PermissionUtils.verifyPermissions(grantResults)) {
        if (PENDING_SCANLEDEVICE != null) {
          PENDING_SCANLEDEVICE.grant();
        }
      } else if(!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SCANLEDEVICE)) {
        target.showNeverAskForCamera();
      } else {
        target.showDeniedForCamera();
      }
      // Cleared after both a grant and a denial, so a later result cannot replay an old scan.
      PENDING_SCANLEDEVICE = null;
      break;
      default:
        break;
    }
  }

  private static final class ScanLeDevicePermissionRequest implements GrantableRequest {
    /**
     * Held weakly so the pending request does not keep the activity alive; each callback does
     * nothing once the activity is gone.
     */
    private final WeakReference<DeviceManageActivity> weakTarget;

    private final boolean enable;

    private ScanLeDevicePermissionRequest(DeviceManageActivity target, boolean enable) {
      this.weakTarget = new WeakReference<DeviceManageActivity>(target);
      this.enable = enable;
    }

    @Override
    public void proceed() {
      DeviceManageActivity target = weakTarget.get();
      if(target == null) {
        return;
      }
      ActivityCompat.requestPermissions(target, PERMISSION_SCANLEDEVICE, REQUEST_SCANLEDEVICE);
    }

    @Override
    public void cancel() {
      DeviceManageActivity target = weakTarget.get();
      if(target == null) {
        return;
      }
      target.showDeniedForCamera();
    }

    @Override
    public void grant() {
      DeviceManageActivity target = weakTarget.get();
      if(target == null) {
        return;
      }
      target.scanLeDevice(enable);
    }
  }
}
