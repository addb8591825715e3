/*
 * Lets page JavaScript report whether the player is in the world. keepAlive is set at once on the
 * calling thread, and the rest of the handling is posted to the main thread as a WorldStateTask.
 */
package unnamed;

import android.webkit.JavascriptInterface;

import com.gallatra.play.LauncherActivity;

public final class WorldBridge { public final LauncherActivity activity;
    public WorldBridge(LauncherActivity activity) {
    this.activity = activity;
  }
@JavascriptInterface public void world(boolean in){
activity.keepAlive = in;
  activity.mainHandler.post(new WorldStateTask(this, in)); }}
