/*
 * Callback pair that reports a permission request's outcome, listing the refused permissions on
 * denial.
 */
package com.ixmevex.permission;

import java.util.ArrayList;

public interface PermissionListener {

  public void onPermissionGranted();
  public void onPermissionDenied(ArrayList<String> deniedPermissions);

}
