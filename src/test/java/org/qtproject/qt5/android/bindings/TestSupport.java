/*
 * Shared Robolectric setup for these tests. installStandIns registers the store package, routes
 * the billing and licensing bind intents to BillingServiceStandIn and LicensingServiceStandIn, and
 * grants the runtime permissions and the overlay; it also starts PlayerServiceStandIn once per
 * JVM. startPlayer clears the ProjectService singleton and stops QtPlayerStandIn before building
 * QtActivity. idleFor and idleUntil advance the main looper, and texts and dialogTexts collect
 * on-screen text for assertions. addUsbDevice and UsbBulkShadow let USB code under test exchange
 * bytes through static queues.
 */
package org.qtproject.qt5.android.bindings;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.licensing.ILicensingService;
import com.android.vending.licensing.LicensingServiceStandIn;
import com.ixmevex.server.PlayerServiceStandIn;
import com.ixmevex.services.ProjectService;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.qtproject.qt5.android.QtPlayerStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Puts the stand-ins from stubs/ in place as a device with the store app would have them, and
 * drives the main looper.
 */
public class TestSupport {
    /**
     * Bind intents that installStandIns routes to service objects; a bindService call with an
     * intent equal to one of these gets the matching object.
     */
    public static final Intent BILLING_INTENT =
            new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    public static final Intent LICENSING_INTENT =
            new Intent(ILicensingService.class.getName()).setPackage("com.android.vending");

    /**
     * Static, so PlayerServiceStandIn.start runs once per JVM even though installStandIns runs
     * before every test.
     */
    private static boolean sServerStarted = false;

    /**
     * Adds an attached USB device with one interface of the given class and a bulk in/out pair,
     * with the app allowed to open it.
     */
    public static UsbDevice addUsbDevice(String name, int interfaceClass, int subclass, int protocol) {
        // Interface 0 has a bulk IN endpoint at 0x81 and a bulk OUT endpoint at 0x01, with 64-byte
        // packets each; the 0x80 bit of a USB endpoint address marks the IN direction.
        UsbInterface usbInterface = new UsbInterface(0, 0, "if0", interfaceClass, subclass, protocol);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, "maker", "Device " + name, "1.0",
                new UsbConfiguration[] {configuration}, "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Passing true grants the app permission on the device, so opening it needs no permission
        // request.
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /**
     * USB bulk transfers: what the app writes collects in outgoing, and reads on an IN endpoint
     * are served from incoming, one queued packet each (-1, a timeout, when none is queued).
     */
    @Implements(UsbDeviceConnection.class)
    public static class UsbBulkShadow extends ShadowUsbDeviceConnection {
        /**
         * Static, so queued packets and written bytes persist across tests until cleared.
         */
        public static final ArrayDeque<byte[]> incoming = new ArrayDeque<byte[]>();
        public static final ByteArrayOutputStream outgoing = new ByteArrayOutputStream();

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // Both directions lock on outgoing, so a test that adds to incoming or reads outgoing
            // from another thread must take the same lock to stay consistent.
            synchronized (outgoing) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    outgoing.write(buffer, offset, length);
                    return length;
                }
                // A read copies one whole queued packet and returns its size. The requested length
                // is not used, so a queued packet must fit in buffer from offset onwards.
                byte[] packet = incoming.poll();
                if (packet == null) {
                    return -1;
                }
                System.arraycopy(packet, 0, buffer, offset, packet.length);
                return packet.length;
            }
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The overload without an offset reads or writes from index 0.
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }

    /**
     * Returns the billing stand-in, so a test may add a purchase to it.
     */
    public static BillingServiceStandIn installStandIns() throws Exception {
        if (!sServerStarted) {
            PlayerServiceStandIn.start();
            sServerStarted = true;
        }
        Application app = RuntimeEnvironment.getApplication();
        // A bare PackageInfo is enough for the package manager to report com.android.vending as
        // installed.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        // A new billing object is made on each call and returned, so a test can add purchases to
        // the same instance the app binds to.
        BillingServiceStandIn billing = new BillingServiceStandIn();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(BILLING_INTENT,
                new ComponentName("com.android.vending", "BillingService"), billing);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(LICENSING_INTENT,
                new ComponentName("com.android.vending", "LicensingService"), new LicensingServiceStandIn());
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        // The overlay is allowed by default; tests that need the settings path turn it off after
        // this call.
        ShadowSettings.setCanDrawOverlays(true);
        return billing;
    }

    /**
     * ProjectService is a process-wide singleton; each test gets a new process in effect.
     */
    public static void resetProjectService() throws Exception {
        // Sets the private static sInstance to null by reflection; this throws
        // NoSuchFieldException if the field is renamed.
        Field field = ProjectService.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Clears ProjectService and stops the player first, so each start behaves like a fresh process
     * while files and preferences remain.
     */
    public static QtActivity startPlayer(Intent intent) throws Exception {
        resetProjectService();
        QtPlayerStandIn.stop();
        return Robolectric.buildActivity(QtActivity.class, intent).setup().get();
    }

    public static void idleFor(long millis) {
        // Runs the tasks due within millis on the paused main looper and advances its clock; 0
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper until the condition holds, letting background work (server requests)
     * finish; fails after ten seconds.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Uses a wall-clock deadline of 10 s. The 20 ms sleep between passes gives background
        // threads time to post work to the main looper, which idle then runs.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The texts of the visible TextViews (buttons included) under view.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, so the walk stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so the list holds only text a user could read.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The texts of the dialog shown last, or an empty list when none is showing.
     */
    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, which lets tests use isEmpty to assert that no dialog
        // remains.
        if (dialog == null || !dialog.isShowing()) {
            return new ArrayList<String>();
        }
        return texts(dialog.getWindow().getDecorView());
    }
}
