// Stand-in for TedPermission 2.x's listener (the library is not served by the registry here).
package com.gun0912.tedpermission;

import java.util.ArrayList;

/**
 * Told whether all the permissions asked for are granted.
 */
public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
