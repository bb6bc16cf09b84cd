/*
 * Contract for USB printer backends: a context setter, a status query returning 1, 0 or -1, and
 * raw byte sending.
 */
package org.qtproject.qt5.android.bindings.usbprinter;

import android.content.Context;

public interface weMXPrinterInterface {
    public void  setContext(Context c);
	public int	 queryStatus(String productName, String item); // 0: FALSE, 1: TRUE, -1: other error
	public void  sendToPrinter(String productName, byte[] data);
}
