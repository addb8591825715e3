/*
 * Main-thread follow-up to WorldBridge. On entering the world it asks once for notification
 * permission on Android 13 and later, and it refreshes the manifest if the last refresh is 30
 * seconds old or more. Leaving the world while the activity is paused stops the KeepAlive service.
 */
package unnamed;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.gallatra.play.KeepAlive;
import com.gallatra.play.LauncherActivity;

public final class WorldStateTask implements Runnable { public final WorldBridge bridge; public final boolean inWorld;
    public WorldStateTask(WorldBridge bridge, boolean inWorld) {
    this.bridge = bridge; this.inWorld = inWorld;
  }
@Override public final void run(){
final LauncherActivity self = bridge.activity;
                        if (inWorld) {
                if (!self.notificationAsked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The flag is set before the check, so the prompt is attempted at most once
                    // while the flag stays set, even when permission is already granted.
                    self.notificationAsked = true;
                    if (self.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) self.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 5);
                }
                // A refresh needs a created WebView. For example, a refresh 45 s ago triggers a
                // "world" fetch, while one 20 s ago does not.
                final VaultStore release = self.releaseInfo; if (release != null && self.webViewCreated && SystemClock.elapsedRealtime() - release.lastRefresh >= 30_000) self.startManifestFetch("world", true);
            }
            if (self.paused && !inWorld)  self.stopService(new Intent(self, KeepAlive.class));
  }
}
