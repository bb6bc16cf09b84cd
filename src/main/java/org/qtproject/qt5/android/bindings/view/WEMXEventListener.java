/*
 * Callback that receives the id of the menu entry the user chose.
 */
package org.qtproject.qt5.android.bindings.view;

public interface WEMXEventListener {
    public void onSelect(int id);
}
