package com.velsafen.grundfoswhistleblowersystem;

import static org.robolectric.Shadows.shadowOf;

import Logics.DataStore;

import Services.Common.GetAppConfig.RO.CountryProxiesRO;
import Services.Common.GetAppConfig.RO.CountryProxyRO;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.server.BackendServer;

/**
 * Shared by the tests and the start: the replacement server, the device's media player playing
 * what that server serves, and a wait that runs the main looper while the app's AsyncTasks talk
 * to that server on their own threads.
 */
public class TestSupport {
    /** The addresses the app's players asked for. */
    public static final List<String> MEDIA = Collections.synchronizedList(new ArrayList<String>());
    /** A test's own length for every medium the player gets; null: each medium's own length. */
    public static Integer mediaMs;

    public static BackendServer startServer() {
        stubs.keystore.AndroidKeyStoreProvider.install();
        MEDIA.clear();
        mediaMs = null;
        // The player gets a medium only if the server serves its address.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            try {
                Field source = DataSource.class.getDeclaredField("dataSource");
                source.setAccessible(true);
                String url = (String) source.get(dataSource);
                MEDIA.add(url);
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() != 200) {
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    return new ShadowMediaPlayer.MediaInfo(mediaMs != null ? mediaMs : lengthMs(in.readAllBytes()), 50);
                }
            } catch (Exception e) {
                return null;
            }
        });
        return BackendServer.ensureStarted();
    }

    /** A WAV's length from its byte rate and data size, an MP4's from its movie header. */
    private static int lengthMs(byte[] medium) {
        ByteBuffer b = ByteBuffer.wrap(medium);
        String text = new String(medium, StandardCharsets.ISO_8859_1);
        if (text.startsWith("RIFF")) {
            int data = text.indexOf("data");
            return (int) (b.order(ByteOrder.LITTLE_ENDIAN).getInt(data + 4) * 1000L / b.getInt(28));
        }
        int mvhd = text.indexOf("mvhd");
        return (int) (b.getInt(mvhd + 20) * 1000L / b.getInt(mvhd + 16));
    }

    /** Routes the country's calls through a test's own server on this machine, as its proxy. */
    public static void routeCountryThrough(Context context, long countryId, HttpServer proxy) {
        CountryProxyRO route = new CountryProxyRO();
        route.CountryId = countryId;
        route.ProxyServiceUrl = "http://127.0.0.1:" + proxy.getAddress().getPort() + "/";
        CountryProxiesRO proxies = new CountryProxiesRO();
        proxies.CountryProxies = Collections.singletonList(route);
        new DataStore<CountryProxiesRO>(context).setObject(context.getString(R.string.DATASTORE_COUNTRY_PROXIES), proxies);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(50);
        }
    }
}
