/*
 * Checks the built-in serial driver with a temporary file as its device node. Writes on a port
 * named /dev/ttyS3 must be bracketed by GPIO 2 settings logged under SmdtManager, and other ports
 * must log none. Reads must hand out bytes left over from an earlier read before the call waits
 * out its timeout.
 */
package com.ixmevex.bltindriver.SIBO_Q896S;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WEMXBltinDriverTest {

    /**
     * Collects every message logged under the SmdtManager tag from Robolectric's log capture; the
     * GPIO settings show up there.
     */
    private static List<String> gpioSettings() {
        List<String> settings = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SmdtManager")) {
            settings.add(item.msg);
        }
        return settings;
    }

    @Test
    public void gpio2SwitchesAroundWritesOnTtyS3Only() throws Exception {
        File device = File.createTempFile("tty", null);
        WEMXBltinDriver plain = WEMXBltinDriver.connect(device.getPath(), 9600, 0, 8, 1, 'N');
        assertEquals(2, plain.write(new byte[] {1, 2}, 2));
        assertEquals(0, gpioSettings().size());

        // The (String, int) constructor is reached through reflection, which builds a driver named
        // /dev/ttyS3 without opening that path.
        Constructor<WEMXBltinDriver> open = WEMXBltinDriver.class.getDeclaredConstructor(String.class, int.class);
        open.setAccessible(true);
        WEMXBltinDriver rs485 = open.newInstance("/dev/ttyS3", 9600);
        // The serial port is swapped for one on the temporary file, so the write succeeds while
        // the driver still carries the ttyS3 name.
        rs485.mSerialPort = new SerialPort(device, 9600);
        rs485.write(new byte[] {3}, 1);
        // Three settings in this order: GPIO 2 to 0, to 1, then back to 0.
        assertEquals("[setGpioValue 2 0, setGpioValue 2 1, setGpioValue 2 0]", gpioSettings().toString());
    }

    @Test
    public void readTimeoutServesLeftoverBytesFirst() throws Exception {
        File device = File.createTempFile("tty", null);
        WEMXBltinDriver driver = WEMXBltinDriver.connect(device.getPath(), 9600, 0, 8, 1, 'N');
        FileOutputStream line = new FileOutputStream(device, true);
        line.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        line.close();

        byte[] buf = new byte[8];
        // The file holds bytes 1 to 8; three are asked for and buf[2] holds 3, so bytes 1 to 3
        // come first.
        assertEquals(3, driver.readTimeout(buf, 3, 100));
        assertEquals(3, buf[2]);
        // The next four are 4 to 7, with 7 in buf[3], so each call continues where the last one
        // stopped.
        assertEquals(4, driver.readTimeout(buf, 4, 100));
        assertEquals(7, buf[3]);
        // One byte is left; the device has no more, so the timeout gives a partial count.
        assertEquals(1, driver.readTimeout(buf, 3, 50));
        assertEquals(8, buf[0]);
        assertEquals(0, driver.disconnect());
    }
}
