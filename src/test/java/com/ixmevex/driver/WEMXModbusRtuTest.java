/*
 * Checks the Modbus RTU channel API over one USB serial device. Port numbers count from 0, and a
 * port stays with one channel until disconnect. A read may return more bytes than were asked for.
 * At most eight channels, indexes 0 to 7, can be opened.
 */
package com.ixmevex.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.usb.UsbConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.TestSupport;
import org.qtproject.qt5.android.bindings.TestSupport.UsbBulkShadow;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbBulkShadow.class)
public class WEMXModbusRtuTest {

    @Test
    public void channelsOverUsbAtMostEight() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UsbBulkShadow.incoming.clear();
        UsbBulkShadow.outgoing.reset();
        TestSupport.addUsbDevice("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);

        int ch = WEMXModbusRtu.open(activity);
        // A channel that is opened but not connected refuses writes.
        assertEquals(-1, WEMXModbusRtu.write(ch, new byte[] {1}, 1));
        // Port indexes start at 0 here, so with one device, index 1 fails.
        assertEquals(-1, WEMXModbusRtu.connect(ch, 1, 9600, 0, 8, 1, 'E'));
        assertEquals(0, WEMXModbusRtu.connect(ch, 0, 9600, 0, 8, 1, 'E'));
        assertEquals(2, WEMXModbusRtu.write(ch, new byte[] {0x11, 0x03, 0x00}, 2));
        assertArrayEquals(new byte[] {0x11, 0x03}, UsbBulkShadow.outgoing.toByteArray());
        UsbBulkShadow.incoming.add(new byte[] {0x11, 0x03, 0x02});
        byte[] buf = new byte[8192];
        // All three queued bytes come back though only two were asked for, so buf must be larger
        // than the requested length.
        assertEquals(3, WEMXModbusRtu.readTimeout(ch, buf, 2, 500));
        // With nothing queued and a zero timeout, the read returns 0 at once.
        assertEquals(0, WEMXModbusRtu.readTimeout(ch, buf, 2, 0));

        int other = WEMXModbusRtu.open(activity);
        assertEquals(-1, WEMXModbusRtu.connect(other, 0, 9600, 0, 8, 1, 'N'));
        assertEquals(0, WEMXModbusRtu.disconnect(ch));
        assertEquals(-1, WEMXModbusRtu.readTimeout(ch, buf, 1, 10));
        assertEquals(0, WEMXModbusRtu.connect(other, 0, 9600, 0, 8, 1, 'N'));
        assertEquals(0, WEMXModbusRtu.disconnect(other));

        int last = other;
        int next;
        // Opens channels until open gives -1; the last index handed out is 7, so connect rejects
        // index 8.
        while ((next = WEMXModbusRtu.open(activity)) != -1) {
            last = next;
        }
        assertTrue(last == 7);
        assertEquals(-1, WEMXModbusRtu.connect(8, 0, 9600, 0, 8, 1, 'N'));
    }
}
