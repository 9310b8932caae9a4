/*
 * Checks the purchase controller's choice of platform and each payment channel's callbacks, under
 * Robolectric. Each test records the listener's callbacks as strings in events and compares that
 * list with the expected order. initJoin starts a local config server, routes HTTP through it as a
 * proxy, sets up the SIM and waits for the init callback, so each pay test calls it first.
 * awaitEvents drains the main looper so that callbacks posted from worker threads arrive. Every
 * init sets this test's listener again after clearing events.
 */
package com.solbelor.cnpurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.alipay.sdk.app.PayTask;
import com.solbelor.cnpurchase.CNPurchaseController.TeleOperation;
import com.solbelor.cnpurchase.CNPurchaseController.TeleOperationPlatform;
import com.sun.net.httpserver.HttpServer;
import com.unicom.dcLoader.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cn.cmgame.billing.api.GameInterface;
import cn.egame.terminal.paysdk.EgamePay;
import configserver.ConfigServer;
import mm.purchasesdk.Purchase;

@RunWith(RobolectricTestRunner.class)
public class CNPurchaseControllerTest
{
    static final String PKG = "com.solbelor.cnpurchase";

    final List<String> events = new ArrayList<String>();
    /**
     * Taken from getInstance, so each init below sets this test's listener on it again before
     * running.
     */
    final CNPurchaseController controller = CNPurchaseController.getInstance();

    final CNPurchaseListener listener = new CNPurchaseListener()
    {
        public void OnInitComplete(TeleOperationPlatform platform)
        {
            events.add("init " + platform);
        }

        public void OnPaySuccess(String code)
        {
            events.add("paid " + code);
        }

        public void OnPayCancel(String code)
        {
            events.add("cancelled " + code);
        }

        public void OnPayFailed(String code)
        {
            events.add("failed " + code);
        }
    };

    /** An activity whose assets come from a test apk, when one is set. */
    public static class FixedModeActivity extends Activity
    {
        /**
         * Static because Robolectric builds the activity itself; the fixed-mode test sets it
         * before building and clears it afterwards.
         */
        static AssetManager assets;

        @Override
        public AssetManager getAssets()
        {
            return assets != null ? assets : super.getAssets();
        }
    }

    /** Runs the main looper until n callbacks have come, for at most five seconds. */
    void awaitEvents(int n) throws InterruptedException
    {
        // On timeout it returns without error, so the caller's assertion on events reports the
        // missing callback.
        for (int i = 0; i < 500 && events.size() < n; i++)
        {
            Thread.sleep(10);
            // Idling runs the runnables posted to the main thread, such as the Alipay result that
            // runOnUiThread hands back from the worker thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Init in JOIN mode, as a game does, on a SIM with that IMSI and the config server running. */
    Activity initJoin(String imsi, boolean withIdentity, String... switchedOff) throws Exception
    {
        // Port 0 takes a free port; each argument PACKAGE:CHANNEL makes the server report that
        // channel off for that package.
        HttpServer server = ConfigServer.start(0, switchedOff);
        // The proxy properties are process-wide, so every plain HTTP request of the controller,
        // whatever its host, reaches this local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try
        {
            Activity activity = Robolectric.buildActivity(Activity.class).create().get();
            ShadowTelephonyManager sim = shadowOf(activity.getSystemService(TelephonyManager.class));
            sim.setSubscriberId(imsi);
            // With withIdentity false, the number, device ID and SIM serial are all null, which
            // the join test expects to skip the server request.
            sim.setLine1Number(withIdentity ? "13800000000" : null);
            sim.setDeviceId(withIdentity ? "860000000000001" : null);
            sim.setSimSerialNumber(withIdentity ? "89860000000000000001" : null);
            events.clear();
            controller.setCNPurchaseListener(listener);
            controller.init(activity);
            // Waits for OnInitComplete before the finally block stops the server, so a request
            // made during init still finds it running.
            awaitEvents(1);
            return activity;
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void initFixedModeReportsConfiguredPlatformAtOnce() throws Exception
    {
        for (String mode : new String[] { "MM", "CM", "UNICOM", "EGAME" })
        {
            // Each mode gets its own temporary apk whose only entry is the settings file.
            File apk = File.createTempFile("fixed", ".apk");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)))
            {
                zip.putNextEntry(new ZipEntry("assets/FTCNPurchase.config"));
                // A tab separates each key from its value, one setting per line; the test expects
                // ClientTeleOpMode alone to decide the platform.
                zip.write(("ClientTeleOpMode\t" + mode + "\nisAlipayAviliable\tfalse\nshowLog\tfalse\n")
                        .getBytes("UTF-8"));
            }
            // the shipped pay-code files, under a settings file of the test's own
            FixedModeActivity.assets = new AssetManager();
            FixedModeActivity.assets.addAssetPath(
                    RuntimeEnvironment.getApplication().getPackageResourcePath());
            FixedModeActivity.assets.addAssetPath(apk.getPath());
            events.clear();
            controller.setCNPurchaseListener(listener);
            controller.init(Robolectric.buildActivity(FixedModeActivity.class).create().get());
            // Asserted with no wait on the looper, so the init callback must come during init
            // itself, exactly once, naming the configured mode.
            assertEquals(Arrays.asList("init " + mode), events);
            assertEquals(TeleOperationPlatform.valueOf(mode), controller.currentTeleOperationPlatform());
        }
        // Cleared so that activities built later use their normal assets.
        FixedModeActivity.assets = null;
    }

    @Test
    public void initJoinPicksPlatformByImsiAndServerSwitches() throws Exception
    {
        // With the identities present and no channel switched off, the test expects MM.
        Activity activity = initJoin("460001234567890", true);
        assertEquals(Arrays.asList("init MM"), events);
        assertEquals(TeleOperation.ChinaMobile, controller.currentTeleOperation());

        // With mm switched off for this package, the expected platform is CM, and the switch is
        // saved as false under the key mm in the activity's preferences.
        activity = initJoin("460071234567890", true, PKG + ":mm");
        assertEquals(Arrays.asList("init CM"), events);
        assertEquals(false, activity.getPreferences(Context.MODE_PRIVATE).getBoolean("mm", true));

        // no number, ICCID or IMEI: no request, so the cached switch keeps mm off
        initJoin("460021234567890", false);
        // Holds only after the call above, which stored mm as off.
        assertEquals(Arrays.asList("init CM"), events);

        initJoin("460011234567890", true);
        assertEquals(Arrays.asList("init UNICOM"), events);
        assertEquals(TeleOperation.ChinaUnicom, controller.currentTeleOperation());

        initJoin("460031234567890", true);
        assertEquals(Arrays.asList("init EGAME"), events);
        assertEquals(TeleOperation.ChinaTeleCom, controller.currentTeleOperation());
    }

    @Test
    public void payThroughMM() throws Exception
    {
        initJoin("460001234567890", true);
        events.clear();
        Purchase.setTestAnswer(401, false);
        controller.teleOperationPay("coins_100");
        Purchase.setTestAnswer(102, false);
        controller.teleOperationPay("coins_600");
        Purchase.setTestAnswer(102, true);
        controller.teleOperationPay("unlock_all");
        // codes that the manager's own check drops start nothing
        controller.teleOperationPay("");
        controller.teleOperationPay("no_such_code");
        // Code 401 with info gives failed with the code, 102 with info gives paid, and 102 without
        // the info map gives cancelled with a null code; the empty and unknown codes add no
        // events.
        assertEquals(Arrays.asList("failed coins_100", "paid coins_600", "cancelled null"), events);
    }

    @Test
    public void payThroughCmgame() throws Exception
    {
        // mm is off for this package, so payments go through the CM platform.
        initJoin("460001234567890", true, PKG + ":mm");
        events.clear();
        // Result codes 2, 1 and 3 are expected to reach the listener as failed, paid and
        // cancelled, in that order.
        for (int resultCode : new int[] { 2, 1, 3 })
        {
            GameInterface.setTestAnswer(resultCode);
            controller.teleOperationPay("coins_600");
        }
        assertEquals(Arrays.asList("failed coins_600", "paid coins_600", "cancelled coins_600"),
                events);
    }

    @Test
    public void payThroughUnicom() throws Exception
    {
        initJoin("460011234567890", true);
        events.clear();
        // Flags 2, 9 and 5 are expected as failed, paid and cancelled.
        for (int flag : new int[] { 2, 9, 5 })
        {
            Utils.setTestAnswer(flag);
            controller.teleOperationPay("unlock_all");
        }
        // an unmapped code reaches the SDK as null, and a null returned code fails with null
        controller.teleOperationPay("no_such_code");
        assertEquals(Arrays.asList("failed unlock_all", "paid unlock_all", "cancelled unlock_all",
                "failed null"), events);
    }

    @Test
    public void payThroughEgame() throws Exception
    {
        initJoin("460031234567890", true);
        events.clear();
        // The three SDK answers, each expected to reach the listener under the code that was paid.
        for (int answer : new int[] { EgamePay.FAILED, EgamePay.PAID, EgamePay.CANCELLED })
        {
            EgamePay.setTestAnswer(answer);
            controller.teleOperationPay("coins_100");
        }
        assertEquals(Arrays.asList("failed coins_100", "paid coins_100", "cancelled coins_100"),
                events);
    }

    @Test
    public void payThroughAlipay() throws Exception
    {
        initJoin("460001234567890", true);
        // Set before paying, because each order string carries it as notify_url.
        controller.setAlipayNotifyURL("http://game.example/alipay/notify");
        events.clear();
        for (String status : new String[] { "4000", "9000", "6001" })
        {
            PayTask.setTestAnswer(status);
            controller.alipay("coins_600");
            // Alipay pays on a worker thread and posts its result back to the main thread, so each
            // round waits for one more event before the next answer is set.
            awaitEvents(events.size() + 1);
        }
        // The fee 6.00 is the price that the Alipay pay-code file lists for coins_600; lastOrder
        // holds only the third order, but all three name the same code.
        assertTrue(PayTask.lastOrder().contains("subject=\"coins_600\"&total_fee=\"6.00\""));
        assertTrue(PayTask.lastOrder().contains("notify_url=\"http://game.example/alipay/notify\""));
        assertEquals(Arrays.asList("failed coins_600", "paid coins_600", "cancelled coins_600"),
                events);
    }
}
