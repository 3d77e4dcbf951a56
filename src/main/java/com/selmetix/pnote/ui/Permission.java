/*
 * Checks and requests the runtime permissions the app needs for Bluetooth work, choosing the list
 * by API level. isPermissionGranted tests each entry of the chosen array. checkPermission returns
 * true at once when all of them are held. Otherwise it asks the system for that same array under
 * REQUEST_CODE and returns false, leaving the outcome to the activity's
 * onRequestPermissionsResult.
 */
package com.selmetix.pnote.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class Permission {

    /**
     * The activity compares against this code in onRequestPermissionsResult to recognise the
     * answer to checkPermission's request.
     */
    public static final int REQUEST_CODE = 5;
    /**
     * From API level S (31), scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
     * Below it, Bluetooth scans need fine location instead. From API level 33 the storage
     * permissions are never granted, so they are left out there.
     */
    private static final String[] permission31 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN}
            : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.BLUETOOTH_CONNECT,
            android.Manifest.permission.BLUETOOTH_SCAN};

    /**
     * Below S both methods use this array, so a denied storage permission fails the check even
     * when location is granted.
     */
    private static final String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION};

    public static boolean isPermissionGranted(Activity activity) {
        boolean isGranted = true;
        // The split here is at S, while the array behind permission31 is chosen at TIRAMISU, so on
        // levels 31 and 32 the storage permissions are checked as well.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            for (int i = 0; i < permission.length; i++) {
                // Stops at the first permission not granted; the result is true only if every
                // entry passed.
                if (ContextCompat.checkSelfPermission(activity, permission[i]) != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                    break;
                }
            }
        } else {
            for (int i = 0; i < permission31.length; i++) {
                if (ContextCompat.checkSelfPermission(activity, permission31[i]) != PackageManager.PERMISSION_GRANTED) {
                    isGranted = false;
                    break;
                }
            }
        }
        return isGranted;
    }

    public static boolean checkPermission(Activity activity) {
        if (isPermissionGranted(activity)) {
            return true;
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                ActivityCompat.requestPermissions(activity, permission, REQUEST_CODE);
            } else {
                ActivityCompat.requestPermissions(activity, permission31, REQUEST_CODE);
            }
            return false;
        }
    }
}
