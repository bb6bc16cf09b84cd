/*
 * Checks the channel-based communication manager. open hands out a channel index, connect binds it
 * to a port by name, and write, readTimeout and disconnect then work on that index. Port names
 * take these forms: COMn or USB:COMn for USB serial, BT:name for a Bluetooth client, BT: alone for
 * a listening server, and BLTIN:path for built-in serial. Every failure is reported as -1: a bad
 * name, an out-of-range index, a port held by another channel, or a call on an unconnected
 * channel. USB transfers run through UsbBulkShadow's static queues, and Bluetooth sockets are
 * driven through Robolectric shadows.
 */
package com.ixmevex.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbConstants;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.TestSupport;
import org.qtproject.qt5.android.bindings.TestSupport.UsbBulkShadow;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbBulkShadow.class)
public class WEMXCommManagerTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The shadow's queues are static, so they are emptied before each test to keep one test's
        // bytes out of the next.
        UsbBulkShadow.incoming.clear();
        UsbBulkShadow.outgoing.reset();
    }

    private static WEMXComm channel(int index) throws Exception {
        // chCtxs is the private static array holding each channel's WEMXComm; reading it gives the
        // tests the Bluetooth sockets behind an index.
        Field field = WEMXCommManager.class.getDeclaredField("chCtxs");
        field.setAccessible(true);
        return ((WEMXComm[]) field.get(null))[index];
    }

    @Test
    public void usbSerialChannelMovesBytesBothWays() {
        // Registers one CDC data device at that bus path, the only USB port these tests can reach.
        TestSupport.addUsbDevice("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        int ch = WEMXCommManager.open(activity);
        // Prefix and port name match without regard to case.
        assertEquals(0, WEMXCommManager.connect(ch, "usb:com1", 9600, 0, 8, 1, 'N'));
        // Only the count given is sent: three of the four bytes reach the outgoing stream.
        assertEquals(3, WEMXCommManager.write(ch, new byte[] {1, 2, 3, 4}, 3));
        assertArrayEquals(new byte[] {1, 2, 3}, UsbBulkShadow.outgoing.toByteArray());

        // The bytes arrive as two transfers, and the read of three must join them.
        UsbBulkShadow.incoming.add(new byte[] {9, 8});
        UsbBulkShadow.incoming.add(new byte[] {7});
        byte[] buf = new byte[8192];
        assertEquals(3, WEMXCommManager.readTimeout(ch, buf, 3, 1000));
        assertArrayEquals(new byte[] {9, 8, 7}, java.util.Arrays.copyOf(buf, 3));
        WEMXCommManager.setLatencyTimer(ch, 1);
        // Nothing is queued, so after the 50 ms timeout the read returns 0, not -1.
        assertEquals(0, WEMXCommManager.readTimeout(ch, buf, 1, 50));

        // The same port name on a second channel is refused until the first lets it go.
        int ch2 = WEMXCommManager.open(activity);
        // COM1 is still held by ch, so a second channel is refused even with another parity.
        assertEquals(-1, WEMXCommManager.connect(ch2, "USB:COM1", 9600, 0, 8, 1, 'E'));
        assertEquals(0, WEMXCommManager.disconnect(ch));
        assertEquals(-1, WEMXCommManager.write(ch, new byte[] {1}, 1));
        // Once released, the port can be taken again, and a bare COM1 reaches the same USB device.
        assertEquals(0, WEMXCommManager.connect(ch2, "COM1", 19200, 0, 8, 2, 'O'));
        assertEquals(1, WEMXCommManager.write(ch2, new byte[] {5}, 1));
        assertEquals(0, WEMXCommManager.disconnect(ch2));
    }

    @Test
    public void badNamesAndIndexesGiveMinusOne() {
        TestSupport.addUsbDevice("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        int ch = WEMXCommManager.open(activity);
        // Only one USB device is present, so COM2 has nothing to bind.
        assertEquals(-1, WEMXCommManager.connect(ch, "USB:COM2", 9600, 0, 8, 1, 'N'));
        // COM numbering starts at 1, and a suffix that is not a number is rejected too.
        assertEquals(-1, WEMXCommManager.connect(ch, "USB:COM0", 9600, 0, 8, 1, 'N'));
        assertEquals(-1, WEMXCommManager.connect(ch, "USB:COMX", 9600, 0, 8, 1, 'N'));
        // Names without a known prefix fail, as do the channel indexes -1 and 256.
        assertEquals(-1, WEMXCommManager.connect(ch, "TTY1", 9600, 0, 8, 1, 'N'));
        assertEquals(-1, WEMXCommManager.connect(-1, "COM1", 9600, 0, 8, 1, 'N'));
        assertEquals(-1, WEMXCommManager.connect(256, "COM1", 9600, 0, 8, 1, 'N'));
        // The connects above all failed, so ch is not connected and write refuses it.
        assertEquals(-1, WEMXCommManager.write(ch, new byte[] {1}, 1));
        assertEquals(-1, WEMXCommManager.readTimeout(255, new byte[1], 1, 10));
        assertEquals(-1, WEMXCommManager.disconnect(-5));
    }

    @Test
    public void bluetoothClientAndServer() throws Exception {
        // Grants BLUETOOTH_CONNECT and enables the shared btAdapter before any connect, because
        // the connects below look up the adapter's bonded devices.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(WEMXCommManager.btAdapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setAlias("Plc1");
        shadowOf(WEMXCommManager.btAdapter).setBondedDevices(Collections.singleton(device));

        int client = WEMXCommManager.open(activity);
        // No bonded device is called OTHER, while bt:PLC1 matches the alias Plc1 without regard to
        // case.
        assertEquals(-1, WEMXCommManager.connect(client, "BT:OTHER", 9600, 0, 8, 1, 'N'));
        assertEquals(0, WEMXCommManager.connect(client, "bt:PLC1", 9600, 0, 8, 1, 'N'));
        WEMXComm comm = channel(client);
        assertEquals(2, WEMXCommManager.write(client, new byte[] {4, 2}, 2));
        // What the manager wrote comes out of the shadow socket's output sink in order.
        InputStream sink = shadowOf(comm.btSocket).getOutputStreamSink();
        assertEquals(4, sink.read());
        assertEquals(2, sink.read());
        shadowOf(comm.btSocket).getInputStreamFeeder().write(new byte[] {6, 6, 6});
        byte[] buf = new byte[16];
        assertEquals(3, WEMXCommManager.readTimeout(client, buf, 3, 1000));
        assertEquals(0, WEMXCommManager.disconnect(client));

        int server = WEMXCommManager.open(activity);
        // An empty name after BT: opens a listening server instead of a client.
        assertEquals(0, WEMXCommManager.connect(server, "BT:", 9600, 0, 8, 1, 'N'));
        // Until a client connects there is no socket to write to, so write gives -1, while
        // readTimeout just times out with 0.
        assertEquals(-1, WEMXCommManager.write(server, new byte[] {1}, 1));
        assertEquals(0, WEMXCommManager.readTimeout(server, buf, 1, 30));
        WEMXComm serverComm = channel(server);
        shadowOf(serverComm.mmServerSocket).deviceConnected(device);
        // Even after a device connects, the read returns 0 until bytes are fed into the accepted
        // socket.
        assertEquals(0, WEMXCommManager.readTimeout(server, buf, 1, 30));
        shadowOf(serverComm.btSocket).getInputStreamFeeder().write(new byte[] {1});
        assertEquals(1, WEMXCommManager.readTimeout(server, buf, 1, 1000));
        assertEquals(0, WEMXCommManager.disconnect(server));
    }

    @Test
    public void builtinPortFollowsTheDeviceModel() throws Exception {
        File device = File.createTempFile("ttyS", null);
        int ch = WEMXCommManager.open(activity);
        ShadowBuild.setModel("Unknown-1");
        // An unknown model has no built-in port, so BLTIN fails even for a path that exists.
        assertEquals(-1, WEMXCommManager.connect(ch, "BLTIN:" + device.getPath(), 9600, 0, 8, 1, 'N'));

        ShadowBuild.setModel("Q896S");
        int ch2 = WEMXCommManager.open(activity);
        // On model Q896S the BLTIN path is opened as the serial port.
        assertEquals(0, WEMXCommManager.connect(ch2, "BLTIN:" + device.getPath(), 9600, 0, 8, 1, 'N'));
        assertEquals(3, WEMXCommManager.write(ch2, "abc".getBytes(), 3));
        byte[] buf = new byte[8];
        // The temporary file is both written and read, so the three bytes written come back.
        assertEquals(3, WEMXCommManager.readTimeout(ch2, buf, 3, 500));
        assertEquals("abc", new String(buf, 0, 3));
        assertEquals(0, WEMXCommManager.disconnect(ch2));

        // A port that can't be opened fails the connect.
        int ch3 = WEMXCommManager.open(activity);
        assertEquals(-1, WEMXCommManager.connect(ch3, "BLTIN:" + device.getPath() + ".missing/tty", 9600, 0, 8, 1, 'N'));
    }
}
