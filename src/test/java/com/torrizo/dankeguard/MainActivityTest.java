/*
 * Drives MainActivity through Robolectric: arming and disarming via its PIN dialog, picking a
 * mode, showing and clearing the log, and reacting to the alarm broadcast. Each test taps real
 * views, then checks the resulting toast, log text or service intent.
 */
package com.torrizo.dankeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  final Application app = RuntimeEnvironment.getApplication();

  MainActivity open() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }
  static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }
  /**
   * Types into the dialog's EditText, presses its positive button, then idles the main looper so
   * that work queued by the click has run before the caller asserts.
   */
  static void enterPin(String pin) { AlertDialog d = dialog(); ((EditText) shadowOf(d).getView()).setText(pin); d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
  /**
   * Robolectric removes the intent it returns, so each call sees the next start, and null means
   * none has happened since the last check.
   */
  Intent nextService() { return shadowOf(app).getNextStartedService(); }

  @Test public void armingNeedsAPin() {
    MainActivity a = open(); a.arm.performClick();
    assertNull(nextService()); assertEquals("Définis d'abord un PIN local", ShadowToast.getTextOfLatestToast());
    // The refused tap still leaves a dialog to set a PIN, and an empty entry is rejected without
    // saving anything.
    enterPin("");
    assertFalse(GuardPrefs.hasPin(app)); assertEquals("PIN vide refusé", ShadowToast.getTextOfLatestToast());
    // The first tap opens the PIN dialog again, and 1234 is saved; only the second tap, with a PIN
    // now stored, arms.
    a.arm.performClick(); enterPin("1234"); a.arm.performClick();
    assertTrue(GuardPrefs.checkPin(app, "1234")); assertEquals(GuardService.ACTION_ARM, nextService().getAction());
  }

  @Test public void disarmingNeedsTheRightPin() {
    GuardPrefs.pin(app, "1234"); GuardPrefs.armed(app, true);
    MainActivity a = open(); assertEquals("ARMED", a.state.getText().toString());
    a.arm.performClick(); enterPin("0000");
    assertNull(nextService()); assertEquals("PIN incorrect", ShadowToast.getTextOfLatestToast());
    a.arm.performClick(); enterPin("1234");
    assertEquals(GuardService.ACTION_DISARM, nextService().getAction());
  }

  @Test public void modeChosenHereIsTheServicesMode() {
    // Picks the second item of the mode dialog; a freshly built service must then show that mode,
    // POCKET, in its foreground notification.
    open().modeBtn.performClick(); shadowOf(dialog()).clickOnItem(1);
    GuardService s = Robolectric.buildService(GuardService.class, new Intent(GuardService.ACTION_ARM)).create().startCommand(0, 1).get();
    assertEquals("Calibration intelligente • POCKET", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
  }

  @Test public void logShownAndCleared() {
    GuardPrefs.addLog(app, "SORTIE DE POCHE", 100, "POCKET");
    MainActivity a = open(); assertTrue(a.log.getText().toString().contains("[POCKET]  SORTIE DE POCHE  • 100%"));
    a.clear.performClick();
    assertEquals("", GuardPrefs.log(app)); assertEquals("Journal vide.", a.log.getText().toString());
  }

  @Test public void alarmBroadcastOpensTheAlarmScreen() {
    MainActivity a = open();
    // The broadcast is limited to the app's package; idling the looper delivers it to the activity
    // before the assert.
    app.sendBroadcast(new Intent(GuardService.ACTION_ALARM_TRIGGERED).setPackage(app.getPackageName())); shadowOf(Looper.getMainLooper()).idle();
    assertEquals(AlarmActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
  }
}
