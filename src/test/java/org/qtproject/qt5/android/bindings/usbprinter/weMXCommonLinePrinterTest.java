/*
 * Exercises the line-printer driver over USB bulk traffic faked by UsbBulkShadow: tests queue
 * one-byte status replies in incoming, call queryStatus or sendToPrinter, and inspect the bytes
 * gathered in outgoing. A status check reads a door reply and then a paper reply, so replies
 * queues them in that order. Printing finishes after sendToPrinter returns, so the print test
 * waits on the queues rather than on the call.
 */
package org.qtproject.qt5.android.bindings.usbprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbConstants;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.qtproject.qt5.android.bindings.TestSupport;
import org.qtproject.qt5.android.bindings.TestSupport.UsbBulkShadow;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbBulkShadow.class)
public class weMXCommonLinePrinterTest {
    /**
     * Status reply under which both checks pass: the door reads closed and paper reads present.
     */
    private static final byte CLOSED_WITH_PAPER = 0x12;
    private QtActivity player;
    private weMXCommonLinePrinter printer;
    private String key;

    @Before
    public void setUp() throws Exception {
        TestSupport.installStandIns();
        // The shadow's queues are static, so leftovers from an earlier test would be read here as
        // replies or sent bytes.
        UsbBulkShadow.incoming.clear();
        UsbBulkShadow.outgoing.reset();
        // The key is "usb" followed by the device id, the same form getUSBPrinterList reports.
        key = "usb" + TestSupport.addUsbDevice("/dev/bus/usb/001/010", 7, 1, 2).getDeviceId();
        // A CDC data device, registered so the list test can show that interfaces other than the
        // printer's are left out.
        TestSupport.addUsbDevice("/dev/bus/usb/001/011", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        player = TestSupport.startPlayer(new Intent());
        printer = new weMXCommonLinePrinter();
        printer.setContext(player);
    }

    private static void replies(int door, int paper) {
        UsbBulkShadow.incoming.add(new byte[] {(byte) door});
        UsbBulkShadow.incoming.add(new byte[] {(byte) paper});
    }

    @Test
    public void onlyPrinterInterfacesAreListed() {
        assertEquals(key + "[Device /dev/bus/usb/001/010]\n", player.getUSBPrinterList());
    }

    @Test
    public void doorAndPaperStatusComeFromTheStatusReplies() {
        replies(CLOSED_WITH_PAPER, CLOSED_WITH_PAPER);
        // Both "DEFAULT" and a device key select the printer, and the query name matches
        // regardless of case, as ISDOORCLOSED below shows.
        assertEquals(1, printer.queryStatus("DEFAULT", "isDoorClosed"));
        byte[] sent = UsbBulkShadow.outgoing.toByteArray();
        // Compares only the first five bytes written and ignores whatever follows them.
        assertArrayEquals(new byte[] {0x1B, 0x40, 0x10, 0x04, 0x02}, Arrays.copyOf(sent, 5));

        // 0x16 differs from CLOSED_WITH_PAPER only in bit 0x04, which alone turns the door answer
        // to 0; likewise 0x72 differs from 0x32 only in bit 0x40 and turns paper to 0.
        replies(0x16, CLOSED_WITH_PAPER);
        assertEquals(0, printer.queryStatus(key, "ISDOORCLOSED"));
        replies(CLOSED_WITH_PAPER, 0x32);
        assertEquals(1, printer.queryStatus(key, "isPaperPresent"));
        replies(CLOSED_WITH_PAPER, 0x72);
        assertEquals(0, printer.queryStatus(key, "isPaperPresent"));
        // No reply counts as an open door.
        assertEquals(0, printer.queryStatus(key, "isDoorClosed"));

        // An unknown device key or an unknown query name gives -1 rather than 0.
        assertEquals(-1, printer.queryStatus("usb9999", "isDoorClosed"));
        assertEquals(-1, printer.queryStatus("DEFAULT", "isCutterOk"));
    }

    /**
     * Takes a snapshot of outgoing under its lock while a print job may still be writing, then
     * compares its tail with data.
     */
    private static boolean sentEndsWith(byte[] data) {
        byte[] sent;
        synchronized (UsbBulkShadow.outgoing) {
            sent = UsbBulkShadow.outgoing.toByteArray();
        }
        return sent.length >= data.length
                && Arrays.equals(data, Arrays.copyOfRange(sent, sent.length - data.length, sent.length));
    }

    @Test
    public void printsOnlyWithTheDoorClosedAndPaperPresent() throws Exception {
        byte[] data = "RECEIPT".getBytes();
        replies(0x16, CLOSED_WITH_PAPER);
        printer.sendToPrinter("DEFAULT", data);
        // With the door open, the job reads only the door reply and leaves the paper reply queued;
        // the sleep leaves time for any late write to show before the check.
        TestSupport.idleUntil(() -> UsbBulkShadow.incoming.size() == 1);
        Thread.sleep(300);
        assertFalse(sentEndsWith(data));

        // Drops the unread paper reply so it is not taken as the next door reply.
        UsbBulkShadow.incoming.clear();
        replies(CLOSED_WITH_PAPER, 0x72);
        printer.sendToPrinter("DEFAULT", data);
        TestSupport.idleUntil(() -> UsbBulkShadow.incoming.isEmpty());
        Thread.sleep(300);
        assertFalse(sentEndsWith(data));

        replies(CLOSED_WITH_PAPER, CLOSED_WITH_PAPER);
        printer.sendToPrinter("DEFAULT", data);
        TestSupport.idleUntil(() -> sentEndsWith(data));
        assertTrue(sentEndsWith(data));

        // Two jobs sent at once each print their own data.
        replies(CLOSED_WITH_PAPER, CLOSED_WITH_PAPER);
        // One reply pair per job; the wait passes once both texts are in outgoing, in any order.
        replies(CLOSED_WITH_PAPER, CLOSED_WITH_PAPER);
        printer.sendToPrinter("DEFAULT", "FIRST".getBytes());
        printer.sendToPrinter(key, "SECOND".getBytes());
        TestSupport.idleUntil(() -> new String(UsbBulkShadow.outgoing.toByteArray()).contains("FIRST")
                && new String(UsbBulkShadow.outgoing.toByteArray()).contains("SECOND"));
    }
}
