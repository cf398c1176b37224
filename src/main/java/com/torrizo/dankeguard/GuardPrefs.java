/*
 * Persists the guard's settings, state, PIN and activity logs in one private SharedPreferences
 * file, through paired static getter/setter methods that share a key name. Each setter writes with
 * apply(), so the new value is visible to later reads in the same process before it reaches disk.
 * PIN methods never store the PIN itself, only a salted SHA-256 digest, and the salt is created
 * lazily on the first hash. Two text logs hold newest-first lines capped by count, and every
 * remote-log entry is also copied into the main log.
 */
package com.torrizo.dankeguard;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class GuardPrefs {
  /**
   * Every key below lives in this one file, so renaming it leaves all saved values behind under
   * the old name.
   */
  private static final String PREFS_NAME = "danke_guard_v2";

  /**
   * Opened on each call rather than cached; the platform returns the same instance for the same
   * name, so all methods see one shared in-memory map.
   */
  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  public static boolean armed(Context c) { return prefs(c).getBoolean("armed", false); }
  public static void armed(Context c, boolean v) { prefs(c).edit().putBoolean("armed", v).apply(); }

  public static boolean alarm(Context c) { return prefs(c).getBoolean("alarm", false); }
  public static void alarm(Context c, boolean v) { prefs(c).edit().putBoolean("alarm", v).apply(); }

  public static int threat(Context c) { return prefs(c).getInt("threat", 0); }
  /**
   * Clamps to 0..100 before storing, so 130 is saved as 100 and -5 as 0; the getter can rely on
   * that range.
   */
  public static void threat(Context c, int v) { prefs(c).edit().putInt("threat", Math.max(0,Math.min(100,v))).apply(); }

  public static String mode(Context c) { return prefs(c).getString("mode", "DESK"); }
  public static void mode(Context c, String v) { prefs(c).edit().putString("mode", v).apply(); }

  public static int sensitivity(Context c) { return prefs(c).getInt("sensitivity", 65); }
  public static void sensitivity(Context c, int v) { prefs(c).edit().putInt("sensitivity", v).apply(); }

  public static boolean flash(Context c) { return prefs(c).getBoolean("flash", false); }
  public static void flash(Context c, boolean v) { prefs(c).edit().putBoolean("flash", v).apply(); }

  public static boolean evidence(Context c) { return prefs(c).getBoolean("evidence", false); }
  public static void evidence(Context c, boolean v) { prefs(c).edit().putBoolean("evidence", v).apply(); }

  public static boolean charger(Context c) { return prefs(c).getBoolean("charger", true); }
  public static void charger(Context c, boolean v) { prefs(c).edit().putBoolean("charger", v).apply(); }

  public static boolean pocket(Context c) { return prefs(c).getBoolean("pocket", true); }
  public static void pocket(Context c, boolean v) { prefs(c).edit().putBoolean("pocket", v).apply(); }

  public static boolean external(Context c) { return prefs(c).getBoolean("external", true); }
  public static void external(Context c, boolean v) { prefs(c).edit().putBoolean("external", v).apply(); }

  public static boolean wearMirror(Context c) { return prefs(c).getBoolean("wear", true); }
  public static void wearMirror(Context c, boolean v) { prefs(c).edit().putBoolean("wear", v).apply(); }

  public static String sirenUri(Context c) { return prefs(c).getString("siren_uri", ""); }
  public static void sirenUri(Context c, String v) { prefs(c).edit().putString("siren_uri", v).apply(); }

  // Random per-install salt, created on first use and stored as hex.
  private static String salt(Context c) {
    // An empty stored value means no salt yet, so the first caller generates one and later callers
    // reuse it.
    String s = prefs(c).getString("pin_salt", "");
    if (!s.isEmpty()) return s;
    byte[] b = new byte[16];
    new SecureRandom().nextBytes(b);
    StringBuilder sb = new StringBuilder();
    // Sixteen random bytes give a 32-character lowercase hex string; %02x keeps each byte at two
    // characters.
    for (byte x : b) sb.append(String.format(Locale.US, "%02x", x));
    s = sb.toString();
    // Changing or clearing this salt makes every stored PIN hash fail checkPin, because hash()
    // always mixes in the current salt.
    prefs(c).edit().putString("pin_salt", s).apply();
    return s;
  }

  private static String hash(Context c, String pin) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      // Digest input is salt, a colon, then the PIN, encoded as UTF-8; checkPin must rebuild
      // exactly this string to match.
      byte[] h = md.digest((salt(c) + ":" + pin).getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (byte x : h) sb.append(String.format(Locale.US, "%02x", x));
      return sb.toString();
    } catch (Exception e) { return ""; }
  }

  public static boolean hasPin(Context c) { return !prefs(c).getString("pin_hash", "").isEmpty(); }
  /**
   * Overwrites any earlier hash under the same salt; the salt itself is reused, not regenerated.
   */
  public static void pin(Context c, String pin) { prefs(c).edit().putString("pin_hash", hash(c, pin)).apply(); }
  /**
   * Recomputes the salted digest of the given PIN and compares the hex strings for equality.
   */
  public static boolean checkPin(Context c, String pin) { return hash(c, pin).equals(prefs(c).getString("pin_hash", "")); }

  public static String lastReason(Context c) { return prefs(c).getString("last_reason", ""); }
  /**
   * Null is stored as empty so the getter never returns null.
   */
  public static void lastReason(Context c, String v) { prefs(c).edit().putString("last_reason", v == null ? "" : v).apply(); }

  public static String log(Context c) { return prefs(c).getString("log", ""); }
  public static void clearLog(Context c) { prefs(c).edit().putString("log", "").apply(); }

  // Newest entry first, keeping at most 30 lines.
  public static void addLog(Context c, String reason, int score, String mode) {
    // Timestamps use day/month hour:minute:second with no year.
    String time = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.FRANCE).format(new Date());
    String old = log(c);
    String line = "\u2022 " + time + "  [" + mode + "]  " + reason + "  \u2022 " + score + "%";
    // The new line is prepended, so index 0 is always the newest entry.
    String all = line + (old.isEmpty() ? "" : "\n" + old);
    // A reason containing line breaks becomes several lines, and each counts toward the cap.
    String[] arr = all.split("\n");
    StringBuilder sb = new StringBuilder();
    // With 30 stored lines, adding one gives 31 and the loop keeps indexes 0 to 29, dropping the
    // oldest.
    for (int i=0;i<Math.min(arr.length,30);i++){ if(i>0) sb.append("\n"); sb.append(arr[i]); }
    prefs(c).edit().putString("log", sb.toString()).apply();
  }

  public static void addEvidenceLog(Context c, String path) {
    String old = log(c);
    String line = "  \u21b3 preuve locale: " + path;
    // Prepends without trimming; the next addLog call cuts the combined list back to 30 lines.
    prefs(c).edit().putString("log", line + (old.isEmpty() ? "" : "\n" + old)).apply();
  }

  public static boolean remoteAlerts(Context c) { return prefs(c).getBoolean("remote_alerts", false); }
  public static void remoteAlerts(Context c, boolean v) { prefs(c).edit().putBoolean("remote_alerts", v).apply(); }

  public static String smtpHost(Context c) { return prefs(c).getString("smtp_host", ""); }
  /**
   * Trimmed on save, so stray spaces typed in the host field are not kept.
   */
  public static void smtpHost(Context c, String v) { prefs(c).edit().putString("smtp_host", v == null ? "" : v.trim()).apply(); }

  /**
   * 587 is returned until a port is saved.
   */
  public static int smtpPort(Context c) { return prefs(c).getInt("smtp_port", 587); }
  public static void smtpPort(Context c, int v) { prefs(c).edit().putInt("smtp_port", v).apply(); }

  public static boolean smtpSsl(Context c) { return prefs(c).getBoolean("smtp_ssl", false); }
  public static void smtpSsl(Context c, boolean v) { prefs(c).edit().putBoolean("smtp_ssl", v).apply(); }

  public static String smtpUser(Context c) { return prefs(c).getString("smtp_user", ""); }
  public static void smtpUser(Context c, String v) { prefs(c).edit().putString("smtp_user", v == null ? "" : v.trim()).apply(); }

  /**
   * The stored value is whatever SecureStore.encrypt produced and is passed back through
   * SecureStore.decrypt on every read.
   */
  public static String smtpPass(Context c) { return SecureStore.decrypt(c, prefs(c).getString("smtp_pass_enc", "")); }
  /**
   * Null is turned into an empty string before it reaches SecureStore.encrypt.
   */
  public static void smtpPass(Context c, String v) { prefs(c).edit().putString("smtp_pass_enc", SecureStore.encrypt(c, v == null ? "" : v)).apply(); }

  public static String remoteRecipient(Context c) { return prefs(c).getString("remote_recipient", ""); }
  public static void remoteRecipient(Context c, String v) { prefs(c).edit().putString("remote_recipient", v == null ? "" : v.trim()).apply(); }

  /**
   * 0 is returned until a start time has been saved.
   */
  public static long incidentStartedAt(Context c) { return prefs(c).getLong("incident_started", 0L); }
  public static void incidentStartedAt(Context c, long v) { prefs(c).edit().putLong("incident_started", v).apply(); }

  public static String remoteLog(Context c) { return prefs(c).getString("remote_log", ""); }

  // Newest entry first, keeping at most 20 lines; also mirrored into the main log.
  public static void addRemoteLog(Context c, String type, boolean ok, String detail) {
    String time = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.FRANCE).format(new Date());
    // Success and failure are shown as OK or FAIL after the type tag.
    String line = "\u2022 " + time + "  [REMOTE " + type + "]  " + (ok ? "OK" : "FAIL") + "  " + detail;
    String old = remoteLog(c);
    String all = line + (old.isEmpty() ? "" : "\n" + old);
    String[] arr = all.split("\n");
    StringBuilder sb = new StringBuilder();
    // Same trimming as the main log, but capped at 20 lines.
    for (int i=0;i<Math.min(arr.length,20);i++){ if(i>0) sb.append("\n"); sb.append(arr[i]); }
    prefs(c).edit().putString("remote_log", sb.toString()).apply();
    // The mirrored entry uses score 100 for success and 0 for failure, tagged with the current
    // mode; it is then trimmed by addLog's own 30-line cap.
    addLog(c, "REMOTE " + type + " \u2022 " + (ok ? "ENVOY\u00c9" : "\u00c9CHEC"), ok ? 100 : 0, mode(c));
  }
}
