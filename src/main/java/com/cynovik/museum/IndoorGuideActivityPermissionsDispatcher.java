/*
 * Runs IndoorGuideActivity.showBluetoothDialog only when the two Bluetooth permissions and coarse
 * location are held. It calls it at once when they are already granted; otherwise it requests them
 * under code 6 and calls it from onRequestPermissionsResult when the results verify, so a denial
 * shows nothing.
 */
package com.cynovik.museum;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class IndoorGuideActivityPermissionsDispatcher {
    private static final int REQUEST_SHOWBLUETOOTHDIALOG = 6;

    private static final String[] PERMISSION_SHOWBLUETOOTHDIALOG = new String[]{"android.permission.BLUETOOTH_ADMIN",
            "android.permission.BLUETOOTH", "android.permission.ACCESS_COARSE_LOCATION"};

    private IndoorGuideActivityPermissionsDispatcher() {
    }

    static void showBluetoothDialogWithPermissionCheck(IndoorGuideActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWBLUETOOTHDIALOG)) {
            target.showBluetoothDialog();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SHOWBLUETOOTHDIALOG, REQUEST_SHOWBLUETOOTHDIALOG);
        }
    }

    /**
     * Only results that the activity forwards from its own callback arrive here, and request codes
     * other than 6 are ignored.
     */
    static void onRequestPermissionsResult(IndoorGuideActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SHOWBLUETOOTHDIALOG:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.showBluetoothDialog();
                }
                break;
            default:
                break;
        }
    }
}
