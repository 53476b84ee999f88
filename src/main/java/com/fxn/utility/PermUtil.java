package com.fxn.utility;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorveria.common.model.namevalue;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions that are not granted yet, naming them to the user by their namevalue
 * names.
 */
public class PermUtil {
    /** The names of the permissions last asked for, for the dialog shown when one is denied. */
    public static String permissionStr = "";

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * With every permission granted the callback runs at once; otherwise the missing ones are
     * requested and the activity's onRequestPermissionsResult receives the answer.
     */
    public static void checkForPermissions(
            Activity activity,
            int requestCode,
            List<namevalue> permissionItems,
            OnRequestPermissionsResultCallback callback) {
        List<String> missing = new ArrayList<>();
        List<String> missingNames = new ArrayList<>();
        for (namevalue item : permissionItems) {
            if (ContextCompat.checkSelfPermission(activity, item.value)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(item.value);
                missingNames.add(item.name);
            }
        }
        if (missing.isEmpty()) {
            String[] permissions = new String[permissionItems.size()];
            for (int i = 0; i < permissions.length; i++) {
                permissions[i] = permissionItems.get(i).value;
            }
            // PERMISSION_GRANTED is 0, the value every element starts with.
            callback.onRequestPermissionsResult(requestCode, permissions, new int[permissions.length]);
        } else {
            permissionStr = TextUtils.join("، ", missingNames);
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
    }
}
