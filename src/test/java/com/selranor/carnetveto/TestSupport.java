package com.selranor.carnetveto;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import example.CarnetServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Shared by the tests: a fresh store for each test, AsyncTasks run at once on the calling thread,
 * the server stand-in, and the paid state, which only tests set.
 */
final class TestSupport {
	private TestSupport() {
	}

	/** The app keeps its store and avatar cache in statics, which outlive one test. */
	static void reset() throws Exception {
		set(Animals.class, "instance");
		set(CacheAvatar.class, "_mMemoryCache");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static void set(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	private static ServerSocket tunnel;

	/** Starts the server stand-in on free ports and points the app's proxy settings at it. */
	static HttpServer startServer(File dataDir) throws Exception {
		HttpServer server = CarnetServer.start(0, dataDir.toPath());
		tunnel = CarnetServer.startTls(0, dataDir.toPath());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
		return server;
	}

	static void stopServer(HttpServer server) throws IOException {
		server.stop(0);
		tunnel.close();
		System.setProperty("http.proxyPort", "1");
		System.setProperty("https.proxyPort", "1");
	}

	/** The paid state, as Premium stores it after a purchase. */
	static void setPremium(Context c, String orderId) {
		c.getSharedPreferences("prefs", 0).edit().putBoolean("isPremium", true)
				.putString("premiumOrderId", orderId).commit();
	}
}
