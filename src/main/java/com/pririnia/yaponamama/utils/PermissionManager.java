/*
 * Checks through the given Context whether the app already holds the fine location, camera or read
 * contacts permission. Each public check passes its permission to
 * ContextCompat.checkSelfPermission and returns true only on PERMISSION_GRANTED, without ever
 * requesting anything.
 */
package com.pririnia.yaponamama.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionManager {
    private Context context;

    public PermissionManager(Context context)
    {
        this.context = context;
    }

    public boolean canAccessLocation() {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public boolean canAccessCamera()
    {
        return hasPermission(Manifest.permission.CAMERA);
    }

    public boolean canAccessContacts()
    {
        return hasPermission(Manifest.permission.READ_CONTACTS);
    }

    private boolean hasPermission(String perm) {
            return (ContextCompat.checkSelfPermission(context, perm)
                    == PackageManager.PERMISSION_GRANTED);
    }
}
