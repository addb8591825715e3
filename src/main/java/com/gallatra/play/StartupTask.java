/*
 * Runs the launcher's startup sequence off the main thread and hands every UI change to the
 * activity's main handler. A separate thread checks for a launcher update and writes its result
 * into a one-slot array. Meanwhile the vault is opened with the key, and if that fails a failure
 * dialog is posted and nothing else runs. After that it makes sure a session cookie exists,
 * refreshes the manifest and prefetches with progress, waits briefly for the update check, and
 * saves or restores the update info. It then posts the next launcher step and deletes blob files
 * that nothing references.
 */
package com.gallatra.play;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.SecretKey;

import unnamed.CacheEntry;
import unnamed.LauncherTask;
import unnamed.LauncherStepTask;
import unnamed.ProgressReporter;
import unnamed.ProgressUpdater;
import unnamed.UpdateInfo;
import unnamed.VaultRecord;
import unnamed.VaultStore;

/**
 * Background startup: launcher self-update check, vault unlock, session cookie
 * seeding, manifest refresh and prefetch, then removal of unreferenced blobs.
 * A vault failure aborts the startup.
 */
public final class StartupTask implements Runnable {
	/**
	 * Activity whose handler, preferences and releaseInfo every later step reads; releaseInfo is
	 * assigned here.
	 */
	public final LauncherActivity activity;

	public StartupTask(LauncherActivity activity) {
		this.activity = activity;
	}

	@Override public void run() {
		// Progress text is posted rather than set directly, because run() blocks on network and
		// file work.
		activity.mainHandler.post(new ProgressUpdater(activity,
			"\u0e01\u0e33\u0e25\u0e31\u0e07\u0e40\u0e1b\u0e34\u0e14\u0e44\u0e1f\u0e25\u0e4c\u0e40\u0e01\u0e21\u2026", 0, 0));
		// The check thread writes its result into this one-slot array; the slot reads null if the
		// check failed or had not finished.
		UpdateInfo[] updateHolder = new UpdateInfo[1];
		// Action 3 is LauncherTask's fetch branch; it runs alongside the vault work so the two
		// network waits overlap.
		Thread selfCheck = new Thread(new LauncherTask(updateHolder, 3), "yg-shell-check");
		selfCheck.start();
		try {
			SecretKey key = N.k(activity.getApplicationContext());
			// A null key is turned into an exception so it takes the same failure path as a
			// constructor error.
			if (key == null) throw new GeneralSecurityException("key");
			activity.releaseInfo = new VaultStore(activity, key, activity.userAgent);
		} catch (Exception vaultError) {
			Log.e("YG", "vault", vaultError);
			// Action 0 shows the dialog whose only button finishes the activity; the return skips
			// every later step, and releaseInfo is not assigned.
			activity.mainHandler.post(new LauncherTask(activity, 0));
			return;
		}

		activity.mainHandler.post(new ProgressUpdater(activity,
			"\u0e01\u0e33\u0e25\u0e31\u0e07\u0e15\u0e23\u0e27\u0e08\u0e2d\u0e31\u0e1b\u0e40\u0e14\u0e15\u0e40\u0e01\u0e21\u2026", 0, 0));
		// Seed the session cookie with a HEAD request when it is missing.
		String cookies = null;
		try {
			// Any failure here leaves cookies null, which sends the HEAD request below.
			cookies = CookieManager.getInstance().getCookie(VaultStore.ORIGIN);
		} catch (Throwable ignored) {
		}
		// The request is sent only when no yg_a cookie is present.
		if (cookies == null || !cookies.contains("yg_a=")) {
			HttpURLConnection connection = null;
			try {
				connection = activity.releaseInfo.openConnection("HEAD", "/", true);
				// Reading the response code forces the request to complete, so the headers are
				// there for storeCookies.
				connection.getResponseCode();
				VaultStore.storeCookies(connection);
				CookieManager.getInstance().flush();
			} catch (IOException offline) {
				Log.w("YGVault", "cookie: offline");
			} finally {
				// Disconnect runs on both the success path and the offline path.
				if (connection != null) connection.disconnect();
			}
		}
		// Prefetch runs only after a successful refresh; the reporter posts "current/total"
		// progress.
		if (activity.releaseInfo.refreshManifest(true))
			activity.releaseInfo.prefetch(new ProgressReporter(activity));

		try {
			// Waits at most 1500 ms; if the check is still running, updateHolder[0] reads null and
			// the cached values below are used.
			selfCheck.join(1500);
		} catch (InterruptedException ignored) {
			Thread.currentThread().interrupt();
		}
		SharedPreferences launcherPrefs = activity.getSharedPreferences("launcher-update", Context.MODE_PRIVATE);
		UpdateInfo update = updateHolder[0];
		// A fresh result overwrites the four cached keys; without one, the last cached result is
		// rebuilt, so update is null only when neither exists.
		if (update != null)
			launcherPrefs.edit().putString("latestVersion", update.version).putString("latestUrl", update.url).putLong("latestBytes", update.bytes).putString("latestSha", update.sha256).apply();
		else if (launcherPrefs.getString("latestVersion", null) != null)
			update = new UpdateInfo(launcherPrefs.getString("latestVersion", ""), launcherPrefs.getString("latestUrl", ""), launcherPrefs.getLong("latestBytes", 0L), launcherPrefs.getString("latestSha", ""));

		// Posted before the sweep so the UI does not wait for file deletion.
		activity.mainHandler.post(new LauncherStepTask(activity, update, 0));

		// Sweep unreferenced blobs; temp files younger than ten minutes are spared.
		File[] leftovers = activity.releaseInfo.blobDir.listFiles();
		// listFiles returns null for a missing or unreadable directory; there is then nothing to
		// sweep.
		if (leftovers == null || leftovers.length == 0) return;
		// Names that must survive: manifest entry values, cache entry hashes and the hex of
		// qualifying index hashes.
		Set<String> referenced = new HashSet<>();
		if (activity.releaseInfo.manifest != null)
			referenced.addAll(activity.releaseInfo.manifest.entries.values());
		for (CacheEntry cached : (Collection<CacheEntry>) activity.releaseInfo.cacheEntries.values())
			referenced.add(cached.hash);
		// Index records of type 0 without flag bit 0 keep their blob.
		for (VaultRecord ref : (Collection<VaultRecord>) activity.releaseInfo.fileIndex.values()) {
			// For example, type 0 with flags 2 keeps its blob, while type 0 with flags 1, or type
			// 1, adds nothing.
			if ((ref.flags & 1) != 0 || ref.type != 0) continue;
			referenced.add(VaultStore.toHex(ref.hash));
		}
		int swept = 0;
		// Deletes only unreferenced names, except names containing ".t" modified less than 600000
		// ms ago; an unreferenced "x.t" 5 minutes old stays, and at 11 minutes it is deleted;
		// swept counts successful deletes only.
		for (File leftover : leftovers)
			if (!referenced.contains(leftover.getName())
				&& !(leftover.getName().contains(".t") && System.currentTimeMillis() - leftover.lastModified() < 600000)
				&& leftover.delete()) swept++;
		if (swept > 0) Log.i("YGVault", "gc " + swept);
	}
}
