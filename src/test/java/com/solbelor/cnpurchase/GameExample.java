/*
 * Plays a game's purchase flow once. It starts a local config server with every channel on, sets
 * up the SIM, registers a listener that prints and counts each callback, and initialises the
 * controller. It then pays once through the carrier and once through Alipay. After each step,
 * runUiUntil drains the main looper until the count reaches the total expected so far.
 */
package com.solbelor.cnpurchase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.solbelor.cnpurchase.CNPurchaseController.TeleOperationPlatform;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

import configserver.ConfigServer;

/**
 * The start, not a test: a game's part played against the library under Robolectric (the Android
 * host here), with the config server stand-in running. Run: mvn -q -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample
{
    /**
     * Raised by print; runUiUntil compares it with the number of callbacks expected so far, init
     * included.
     */
    int callbacks;

    @Test
    public void play() throws Exception
    {
        // No channel is switched off, so the server reports every channel on.
        HttpServer server = ConfigServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        // the game's activity, on a China Mobile SIM
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ShadowTelephonyManager sim = shadowOf(activity.getSystemService(TelephonyManager.class));
        sim.setSubscriberId("460001234567890");
        sim.setLine1Number("13800000000");
        sim.setDeviceId("860000000000001");
        sim.setSimSerialNumber("89860000000000000001");

        CNPurchaseController purchase = CNPurchaseController.getInstance();
        purchase.setCNPurchaseListener(new CNPurchaseListener()
        {
            public void OnInitComplete(TeleOperationPlatform platform)
            {
                print("init complete: " + platform);
            }

            public void OnPaySuccess(String code)
            {
                print("paid: " + code);
            }

            public void OnPayCancel(String code)
            {
                print("cancelled: " + code);
            }

            public void OnPayFailed(String code)
            {
                print("failed: " + code);
            }
        });
        purchase.init(activity);
        // Must be set before alipay, since each order carries the notify URL.
        purchase.setAlipayNotifyURL("http://game.example/alipay/notify");
        runUiUntil(1);
        System.out.println("operator: " + purchase.currentTeleOperation());

        purchase.teleOperationPay("coins_100");
        purchase.alipay("coins_600");
        // Three in all: the init callback plus one for each payment, the Alipay one coming from a
        // worker thread through the main looper.
        runUiUntil(3);
        server.stop(0);
    }

    void print(String line)
    {
        callbacks++;
        System.out.println(line);
    }

    void runUiUntil(int n) throws InterruptedException
    {
        // Gives up after 500 rounds of 10 ms and returns quietly, leaving the count short.
        for (int i = 0; i < 500 && callbacks < n; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
