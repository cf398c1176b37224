package com.torrizo.dankeguard;

import android.content.Context;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

/**
 * Mirrors the state kept in GuardPrefs to a paired watch as one urgent item of the Wear data
 * layer. The time makes every push a new item; a put that fails is dropped.
 */
public final class WatchSync {
  static final String PATH = "/danke_guard/state";

  public static void pushState(Context c) {
    if (!GuardPrefs.wearMirror(c)) return;
    try {
      PutDataMapRequest r = PutDataMapRequest.create(PATH);
      r.getDataMap().putBoolean("armed", GuardPrefs.armed(c)); r.getDataMap().putBoolean("alarm", GuardPrefs.alarm(c)); r.getDataMap().putInt("threat", GuardPrefs.threat(c));
      r.getDataMap().putString("mode", GuardPrefs.mode(c)); r.getDataMap().putString("reason", GuardPrefs.lastReason(c)); r.getDataMap().putLong("time", System.currentTimeMillis());
      Wearable.getDataClient(c).putDataItem(r.asPutDataRequest().setUrgent());
    } catch (Exception ignored) {}
  }
}
