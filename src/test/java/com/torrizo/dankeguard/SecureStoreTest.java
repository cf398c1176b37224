/*
 * Checks that the SMTP password saved through GuardPrefs reads back whole, and that its stored
 * form under smtp_pass_enc is neither empty nor contains the secret. It also checks that a stored
 * value which cannot be decrypted reads back as an empty string.
 */
package com.torrizo.dankeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {
  @Test public void smtpPasswordReadsBackAndIsNotStoredInPlainText() {
    stubs.AndroidKeyStore.install(); Application app = RuntimeEnvironment.getApplication();
    assertEquals("", GuardPrefs.smtpPass(app));
    GuardPrefs.smtpPass(app, "s3cret-pass");
    assertEquals("s3cret-pass", GuardPrefs.smtpPass(app));
    String stored = GuardPrefs.prefs(app).getString("smtp_pass_enc", "");
    assertFalse(stored.isEmpty() || stored.contains("s3cret"));
    GuardPrefs.prefs(app).edit().putString("smtp_pass_enc", "AAAA:AAAA").commit();
    assertEquals("", GuardPrefs.smtpPass(app));
  }
}
