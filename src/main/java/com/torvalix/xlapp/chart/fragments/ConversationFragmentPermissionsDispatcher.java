/*
 * Checks and requests the camera permission before the fragment's joinTeam runs, then routes the
 * request result to joinTeam or to one of the fragment's two denial handlers.
 */
package com.torvalix.xlapp.chart.fragments;

import permissions.dispatcher.PermissionUtils;

final class ConversationFragmentPermissionsDispatcher {
  private static final String[] PERMISSION_JOINTEAM = new String[] {"android.permission.CAMERA"};

  /**
   * Request code matched in onRequestPermissionsResult; other codes are ignored.
   */
  private static final int REQUEST_JOINTEAM = 0;

  private ConversationFragmentPermissionsDispatcher() {
  }

  /**
   * If the permission is already held, joinTeam runs at once; otherwise the result comes back
   * later through the fragment's onRequestPermissionsResult.
   */
  static void joinTeamWithCheck(ConversationFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_JOINTEAM)) {
      target.joinTeam();
    } else {
      target.requestPermissions(
          PERMISSION_JOINTEAM,
          REQUEST_JOINTEAM);
    }
  }

  static void onRequestPermissionsResult(ConversationFragment target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_JOINTEAM:
        // Below target SDK 23 the grant array is not trusted, so the permission is checked
        // directly.
        if (PermissionUtils.getTargetSdkVersion(target.getActivity()) < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_JOINTEAM)) {
          target.showDeniedForCamera();
        }else {
          if (PermissionUtils.verifyPermissions(grantResults)) {
            target.joinTeam();
          } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), PERMISSION_JOINTEAM)) {
            target.showNeverAskForCamera();
          } else {
            target.showDeniedForCamera();
          }
        }
        break;
      default:
        break;
    }
  }
}
