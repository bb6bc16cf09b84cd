/*
 * Host callbacks: finishing check, hide request (sent on WEMXHMXMain background touch), app start.
 */
package org.qtproject.qt5.android.bindings.view;

public interface WEMXHideListener {
    public boolean isActivityFinishing();
    public void onHide();
    public void startApp(boolean b);
}
