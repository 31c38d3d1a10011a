/*
 * Runs MapFragment.onMapLoaded only once the WRITE_EXTERNAL_STORAGE runtime permission is held. If
 * it is already held, onMapLoadedWithCheck calls onMapLoaded at once. Otherwise it stores the
 * arguments in a static pending request and asks the fragment to request the permission. The
 * fragment must forward the outcome to onRequestPermissionsResult, which runs the pending call
 * when the permission is granted or shows one of two denial messages. It then clears the pending
 * slot.
 */
package com.torvalix.xlapp.map.fragments;

import com.torvalix.xlapp.map.MyOverlayItem;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class MapFragmentPermissionsDispatcher {

    private static final String[] PERMISSION_ONMAPLOADED = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final int REQUEST_ONMAPLOADED = 1;

    /**
     * There is a single shared slot, so a second check made before the first result arrives
     * replaces the earlier pending request and its item and index.
     */
    private static GrantableRequest PENDING_ONMAPLOADED;

    private MapFragmentPermissionsDispatcher() {
    }

    static void onMapLoadedWithCheck(MapFragment target, MyOverlayItem item, int index) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_ONMAPLOADED)) {
            target.onMapLoaded(item, index);
        } else {
            PENDING_ONMAPLOADED = new OnMapLoadedPermissionRequest(target, item, index);
            target.requestPermissions(PERMISSION_ONMAPLOADED, REQUEST_ONMAPLOADED);
        }
    }

    static void onRequestPermissionsResult(MapFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ONMAPLOADED:
                // Below target SDK 23 the permission is granted at install time, so grantResults
                // is not consulted and a missing permission counts as a denial. This branch breaks
                // before the pending slot is cleared.
                if (PermissionUtils.getTargetSdkVersion(target.getActivity()) < 23 && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_ONMAPLOADED)) {
                    target.showDeniedForCamera();
                    break;
                }
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_ONMAPLOADED != null) {
                        PENDING_ONMAPLOADED.grant();
                    }
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), PERMISSION_ONMAPLOADED)) {
                    target.showNeverAskForCamera();
                } else {
                    target.showDeniedForCamera();
                }
                // Every branch after the SDK check reaches this line, so a stored request can be
                // granted at most once.
                PENDING_ONMAPLOADED = null;
                break;
            default:
                break;
        }
    }

    private static final class OnMapLoadedPermissionRequest implements GrantableRequest {
        /**
         * The weak reference stops the pending request from keeping a destroyed fragment alive.
         * Each callback does nothing once the fragment has been collected.
         */
        private final WeakReference<MapFragment> weakTarget;

        private final MyOverlayItem item;

        private final int index;

        private OnMapLoadedPermissionRequest(MapFragment target, MyOverlayItem item, int index) {
            this.weakTarget = new WeakReference<>(target);
            this.item = item;
            this.index = index;
        }

        @Override
        public void proceed() {
            MapFragment target = weakTarget.get();
            if (target == null) return;
            target.requestPermissions(PERMISSION_ONMAPLOADED, REQUEST_ONMAPLOADED);
        }

        @Override
        public void cancel() {
            MapFragment target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForCamera();
        }

        @Override
        public void grant() {
            MapFragment target = weakTarget.get();
            if (target == null) return;
            target.onMapLoaded(item, index);
        }
    }
}
