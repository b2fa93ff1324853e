package com.tordalia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.tordalia.main.RtkMainActivity;
import com.tordalia.main.RtwprivCmdParser;
import com.tordalia.mptool.ArticleActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** Test helper: brings the app to a started MP tool on wlan0 (the IC screen's manual path). */
public final class Device {
    public static final String IFNAME = "wlan0";

    private Device() {
    }

    /** The function list unpacks the tools and stores wlan0; then MP is started as the MP tool does. */
    public static void ready() {
        Context app = RuntimeEnvironment.getApplication();
        ArticleActivity.MANUAL_ENABLE_WIFI = true;
        ArticleActivity.mWifiMgr = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        Robolectric.buildActivity(RtkMainActivity.class).setup();
        run("mp_start");
        ArticleActivity.mWifiEnabled = true;
    }

    /** Opens the MP tool screen of HeadlinesFragment's index, as a click on its headline does. */
    public static ActivityController<ArticleActivity> open(int artIndex) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class);
        return Robolectric.buildActivity(ArticleActivity.class, i.putExtra("artIndex", artIndex)).setup();
    }

    /** Gives the Wi-Fi the MAC of this machine's lo, so the automatic interface lookup finds lo. */
    public static String wifiOnLo() throws IOException {
        String mac = new String(Files.readAllBytes(Paths.get("/sys/class/net/lo/address"))).trim();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf(ArticleActivity.mWifiMgr).setConnectionInfo(info);
        return mac;
    }

    /**
     * Runs the app as a build for Android 7.0 (API 24) or later does, where opening mp_settings
     * with MODE_WORLD_READABLE throws SecurityException. The next screen to open mp_settings
     * opens it afresh, as the first screen of a new process does.
     */
    public static void target24() {
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
        ShadowContextImpl.reset();
    }

    public static String run(String args) {
        return RtwprivCmdParser.runCmd(RtwprivCmdParser.CMD_NAME + " " + IFNAME + " " + args);
    }

    /** The stand-in's state file, as key=value lines. */
    public static String state() {
        try {
            return new String(Files.readAllBytes(new File(new File(RtwprivCmdParser.CMD_NAME)
                    .getParentFile(), "rtwpriv.state").toPath()));
        } catch (IOException e) {
            return "";
        }
    }

    /** Runs the main looper until cond holds, the way the screens' worker threads report back. */
    public static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static <T extends FragmentActivity> T idle(T a) {
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }
}
