/*
 * Tests SmartUtils' remote config fetch, its ad rotation timer and its SIM check. setUp
 * initializes ads on a bare activity and clears the oldShow timestamp through reflection. It also
 * starts a local HTTP server that answers /app/config.html with the test's status and body. The
 * http.proxy properties send the app's plain HTTP requests to that server, whatever host they
 * name.
 */
package com.tallavia.lawfirm.dragonball.insurance.games.utils;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import com.tallavia.lawfirm.dragonball.insurance.games.TestSupport;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs SmartUtils on Robolectric's clock, which starts before GAME_ENABLE and moves with the main
 * looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tallavia.lawfirm.dragonball.insurance.games.utils")
public class SmartUtilsTest {
    private Activity activity;
    private HttpServer server;
    /**
     * Read by the server's handler on its own thread when the request arrives, so each test sets
     * status and body before starting a fetch.
     */
    private int status;
    private String body;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SmartUtils.initAds(activity);
        // SmartUtils keeps the last show time in a static field, so it is cleared here to keep one
        // test's shown ad from holding back the next test's first showAds.
        setStatic("oldShow", -1L);
        // Port 0 lets the system pick a free port, which is read back for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/config.html", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        // Cleared so later tests do not send HTTP through a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = SmartUtils.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Each stub ad network writes one log line under its own name per show, so counting lines
     * counts shown ads.
     */
    private static int shown(String network) {
        return ShadowLog.getLogsForTag(network).size();
    }

    @Test
    public void initFetchesConfigWhileGameIsDisabled() throws Exception {
        status = 200;
        body = "{\"enable\":1,\"data\":\"http://game.example/data\",\"zipped\":1}";
        ShareUtils shareUtils = new ShareUtils(activity);
        // zipped is set false first so the later assertion can only pass on the fetched value.
        shareUtils.setZipped(false);
        // Robolectric's clock starts before GAME_ENABLE, so the game is off until the stored
        // config allows it.
        assertFalse(SmartUtils.checkGameEnable(activity));
        SmartUtils.init(activity);
        assertTrue(TestSupport.waitFor(shareUtils::isAllowed, 10000));
        assertEquals("http://game.example/data", shareUtils.getUrl());
        assertTrue(shareUtils.getZipped());
        assertTrue(SmartUtils.checkGameEnable(activity));
    }

    @Test
    public void errorStatusStoresNotAllowed() throws Exception {
        status = 500;
        body = "{\"enable\":1}";
        ShareUtils shareUtils = new ShareUtils(activity);
        // Set true so the test can see the 500 reply overwrite it, even though the body says
        // enable 1.
        shareUtils.setAllowed(true);
        SmartUtils.getConfig(activity);
        assertTrue(TestSupport.waitFor(() -> !shareUtils.isAllowed(), 10000));
    }

    @Test
    public void adsShareOneTimer() {
        // The first show starts a timer shared by all networks; within it neither another AdMob
        // show nor a Unity show writes anything.
        SmartUtils.showAds(activity);
        assertEquals(1, shown("AdMob"));
        SmartUtils.showAds(activity);
        SmartUtils.showUnityAds(activity);
        assertEquals(1, shown("AdMob"));
        assertEquals(0, shown("UnityAds"));
        assertEquals(0, shown("FacebookAds"));

        // After 8 seconds of looper time the next showAds shows Unity, not a second AdMob ad.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(8000));
        SmartUtils.showAds(activity);
        assertEquals(1, shown("AdMob"));
        assertEquals(1, shown("UnityAds"));
    }

    @Test
    public void unloadedAdMobLeavesTimerToOthers() throws Exception {
        // A fresh AdMob ad that was never loaded replaces the app's own, so isLoaded is false and
        // the same call falls through to Unity.
        setStatic("interstitialAd", new com.google.android.gms.ads.InterstitialAd(activity));
        SmartUtils.showAds(activity);
        assertEquals(0, shown("AdMob"));
        assertEquals(1, shown("UnityAds"));
    }

    @Test
    public void onlyReadySimCounts() {
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY counts as having a SIM; an absent SIM does not.
        shadowOf(telephonyManager).setSimState(TelephonyManager.SIM_STATE_READY);
        assertTrue(SmartUtils.hasSimCard(activity));
        shadowOf(telephonyManager).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(SmartUtils.hasSimCard(activity));
    }
}
