package com.torrizo.dankeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.biometrics.BiometricManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
  final Application app = RuntimeEnvironment.getApplication();

  AlarmActivity open() { return Robolectric.buildActivity(AlarmActivity.class).setup().get(); }
  static String text(AlarmActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

  @Test public void showsTheIncidentAndDisarmsWithThePinWhenBiometricsAreUnavailable() {
    GuardPrefs.lastReason(app, "SORTIE DE POCHE"); GuardPrefs.mode(app, "POCKET"); GuardPrefs.threat(app, 100); GuardPrefs.armed(app, true); GuardPrefs.alarm(app, true); GuardPrefs.pin(app, "1234");
    ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(false); AlarmActivity a = open();
    assertEquals("SORTIE DE POCHE • POCKET MODE • THREAT 100%", text(a, R.id.alarmReason)); assertEquals("BLACK BOX ACTIVE • PHOTO OFF", text(a, R.id.evidenceState));
    a.findViewById(R.id.disarmBio).performClick();
    assertEquals("Biométrie indisponible • utilise le PIN", ShadowToast.getTextOfLatestToast());
    MainActivityTest.enterPin("9999");
    assertEquals("PIN incorrect", ShadowToast.getTextOfLatestToast()); assertFalse(a.isFinishing()); assertNull(shadowOf(app).getNextStartedService());
    a.findViewById(R.id.disarmPin).performClick(); MainActivityTest.enterPin("1234");
    assertEquals(GuardService.ACTION_DISARM, shadowOf(app).getNextStartedService().getAction()); assertTrue(a.isFinishing()); assertFalse(GuardPrefs.alarm(app));
  }

  // Robolectric's camera opens and configures a session, but its capture hands over no image, so no JPEG is written here.
  @Test public void evidencePhotoNeedsThePermissionAndAFrontCamera() {
    GuardPrefs.evidence(app, true);
    AlarmActivity a = open(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
    assertEquals("PHOTO NON DISPONIBLE • permission caméra", text(a, R.id.evidenceState));
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA); a = open(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
    assertEquals("PHOTO NON DISPONIBLE • caméra avant absente", text(a, R.id.evidenceState));
    CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics(); shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
    shadowOf(app.getSystemService(CameraManager.class)).addCamera("1", front); a = open(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
    assertEquals("", text(a, R.id.evidenceState));
  }
}
