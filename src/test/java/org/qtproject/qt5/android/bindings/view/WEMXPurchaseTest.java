package org.qtproject.qt5.android.bindings.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.ListView;

import com.android.vending.billing.BillingServiceStandIn;
import com.ixmevex.view.LinkEnabledTextView;
import com.ixmevex.wemxplayer2.R;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.qtproject.qt5.android.bindings.TestSupport;
import org.qtproject.qt5.android.bindings.data.WEMXPreferences;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WEMXPurchaseTest {
    private WEMXPreferences preferences;
    private BillingServiceStandIn store;

    @Before
    public void setUp() throws Exception {
        // installStandIns returns the billing store it installed, which tests fill through
        // addPurchase.
        store = TestSupport.installStandIns();
        preferences = new WEMXPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a fresh view for the row and clicks it, so the click reaches whatever listener the
     * adapter attached while binding.
     */
    private static void clickRow(ListView list, int position) {
        list.getAdapter().getView(position, null, list).performClick();
    }

    /**
     * Clicks a view, found by id, in the most recently shown dialog.
     */
    private static void clickDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /**
     * Looks for the resolved message text among the dialog texts TestSupport collects.
     */
    private static boolean dialogShows(QtActivity player, int message) {
        return TestSupport.dialogTexts().contains(player.getString(message));
    }

    /**
     * The same path that WEMXSettingTest.writeLicenseFile writes to, so both tests agree on where
     * the licence lives.
     */
    private static File licenseFile(QtActivity player) {
        return new File(player.getApplicationInfo().dataDir + "/files/license.txt");
    }

    @Test
    public void buyNeedsAnAccountAndTheStore() throws Exception {
        QtActivity player = TestSupport.startPlayer(new Intent());
        ListView list = WEMXSettingTest.openSettings(player);
        // Row 1 is the buy row; with no USER_ID stored it stops at the account error.
        clickRow(list, 1);
        assertTrue(dialogShows(player, R.string.google_account_error));
        clickDialog(R.id.btn_center);

        preferences.savePreferences(WEMXPreferences.USER_ID, "user@example.com");
        clickRow(list, 1);
        assertTrue(dialogShows(player, R.string.purchase_info_msg));
        // The sales address in the message is a link to a mail.
        LinkEnabledTextView content = ShadowDialog.getLatestDialog().findViewById(R.id.txt_content);
        Spanned text = (Spanned) content.getText();
        // Fires the first clickable span's onClick directly, in place of a tap on the link.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(content);
        Intent mail = shadowOf(player).getNextStartedActivity();
        assertEquals("mailto:sales@player-service.example", mail.getDataString());
        clickDialog(R.id.btn_center);

        // Once the store package is removed, clicking buy shows nothing.
        shadowOf(player.getPackageManager()).removePackage("com.android.vending");
        clickRow(list, 1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unpaidStoreGivesNoLicenseAndAPurchaseResultEndsInTheErrorPopup() throws Exception {
        preferences.savePreferences(WEMXPreferences.USER_ID, "user@example.com");
        // Added before start, so the purchase is already owned when the player looks at the store
        // during launch.
        store.addPurchase("license_1", "token-1", "payload-1");
        QtActivity player = TestSupport.startPlayer(new Intent());
        // The owned purchase is offered to the refusing server, which does not confirm it.
        TestSupport.idleFor(100);
        // Idle, sleep, idle: runs the main looper, gives background work time to reach the server,
        // then runs whatever callbacks it posted.
        Thread.sleep(500);
        TestSupport.idleFor(100);
        assertFalse(licenseFile(player).exists());
        // The purchase is still listed as owned, so nothing consumed it without a confirmed
        // licence.
        assertEquals(1, store.getPurchases(3, player.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());

        // Response code 0 with purchase data matching the owned purchase.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA",
                new JSONObject().put("productId", "license_1").put("purchaseToken", "token-1")
                        .put("developerPayload", "payload-1").toString());
        // The store's purchase screen answers through the activity, as Android delivers it.
        java.lang.reflect.Method onResult = QtActivity.class.getDeclaredMethod("onActivityResult",
                int.class, int.class, Intent.class);
        // Reflection reaches the declared onActivityResult whatever its access; -1 is
        // Activity.RESULT_OK.
        onResult.setAccessible(true);
        onResult.invoke(player, 10111, -1, result);
        TestSupport.idleUntil(() -> dialogShows(player, R.string.purchase_error));
        assertFalse(licenseFile(player).exists());
    }

    @Test
    public void registrationAndClearingFailAgainstTheRefusingServer() throws Exception {
        QtActivity player = TestSupport.startPlayer(new Intent());
        ListView list = WEMXSettingTest.openSettings(player);
        // Limit 5, usage 1 and a clear count of 1, then onChanged so the list re-reads them; with
        // these values row 2, register, is enabled.
        preferences.savePreferences(WEMXPreferences.LIMIT, "5");
        preferences.savePreferences(WEMXPreferences.USAGE, "1");
        preferences.savePreferences(WEMXPreferences.CLEAR_COUNT, "1");
        player.onChanged();
        assertTrue(WEMXSettingTest.row(list, 2).getEnable());

        clickRow(list, 2);
        assertTrue(dialogShows(player, R.string.register_device_msg));
        clickDialog(R.id.btn_center);
        // The register request completes in the background and ends in the receive-failure
        // message, with no licence written.
        TestSupport.idleUntil(() -> dialogShows(player, R.string.receive_fail_msg));
        assertFalse(licenseFile(player).exists());
        clickDialog(R.id.btn_center);

        // Row 3 clears; confirming it ends in the same failure message.
        clickRow(list, 3);
        assertTrue(dialogShows(player, R.string.clear_msg));
        clickDialog(R.id.btn_center);
        TestSupport.idleUntil(() -> dialogShows(player, R.string.receive_fail_msg));
    }

    @Test
    public void unregisteringKeepsTheLicenseWhenTheServerRefuses() throws Exception {
        QtActivity player = TestSupport.startPlayer(new Intent());
        // Written before the list opens, so row 2 is built as unregister.
        WEMXSettingTest.writeLicenseFile(player);
        ListView list = WEMXSettingTest.openSettings(player);
        clickRow(list, 2);
        assertTrue(dialogShows(player, R.string.unregister_device_msg));
        clickDialog(R.id.btn_center);
        TestSupport.idleUntil(() -> dialogShows(player, R.string.receive_fail_msg));
        assertTrue(licenseFile(player).exists());
    }

    @Test
    public void informationOnANewDeviceShowsNoLicensesUsed() throws Exception {
        QtActivity player = TestSupport.startPlayer(new Intent());
        // Row 8 opens the information dialog; with no usage or limit stored it reads 0/0.
        clickRow(WEMXSettingTest.openSettings(player), 8);
        TestSupport.idleUntil(() -> TestSupport.dialogTexts().toString().contains("0/0"));
        assertTrue(TestSupport.dialogTexts().toString().contains(player.getString(R.string.device_id)));
    }

    @Test
    public void informationShowsStoredUsageAndARefusedKeyIsInvalid() throws Exception {
        preferences.savePreferences(WEMXPreferences.LIMIT, "5");
        preferences.savePreferences(WEMXPreferences.USAGE, "1");
        QtActivity player = TestSupport.startPlayer(new Intent());
        clickRow(WEMXSettingTest.openSettings(player), 8);
        // Stored usage and limit show as usage/limit, here 1/5.
        TestSupport.idleUntil(() -> TestSupport.dialogTexts().toString().contains("1/5"));

        clickDialog(R.id.btn_license_key);
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_text)).setText("AB CD-12");
        // The key contains a space and a hyphen; btn_left submits it, and the flow ends in the
        // invalid-key message with no licence written.
        input.findViewById(R.id.btn_left).performClick();
        TestSupport.idleUntil(() -> dialogShows(player, R.string.license_key_invalid));
        assertFalse(licenseFile(player).exists());
    }
}
