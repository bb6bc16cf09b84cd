/*
 * Single no-argument callback used to report a license change.
 */
package org.qtproject.qt5.android.bindings.view;

public interface WEMXLicenseListener {
    public void onChanged();
}
