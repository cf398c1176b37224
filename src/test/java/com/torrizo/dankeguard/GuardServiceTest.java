package com.torrizo.dankeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.subethamail.smtp.server.SMTPServer;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GuardServiceTest {
  Application app; Sensor accel, gyro, prox; ServiceController<GuardService> sc;

  @Before public void sensors() {
    app = RuntimeEnvironment.getApplication(); SensorManager sm = app.getSystemService(SensorManager.class);
    accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER); gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE); prox = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    shadowOf(prox).setMaximumRange(5f);
    shadowOf(sm).addSensor(accel); shadowOf(sm).addSensor(gyro); shadowOf(sm).addSensor(prox);
  }

  GuardService arm() { sc = Robolectric.buildService(GuardService.class, new Intent(GuardService.ACTION_ARM)).create().startCommand(0, 1); return sc.get(); }
  static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
  void send(Sensor s, float... v) { sc.get().onSensorChanged(SensorEventBuilder.newBuilder().setSensor(s).setValues(v).setTimestamp(1).build()); }
  void steady() { send(accel, 0, 0, 9.8f); send(gyro, 0, 0, 0); }
  void broadcast(Intent i) { app.sendBroadcast(i); idle(10); }
  boolean alarm() { return GuardPrefs.alarm(app); }

  @Test public void armingCalibratesForSevenSeconds() {
    GuardService s = arm();
    assertTrue(GuardPrefs.armed(app)); assertEquals(0, GuardPrefs.threat(app));
    Notification n = shadowOf(s).getLastForegroundNotification();
    assertEquals("Calibration intelligente • DESK", n.extras.getString(Notification.EXTRA_TEXT));
    steady(); send(accel, 8, 0, 9.8f); send(gyro, 4, 0, 0); broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
    assertFalse(alarm());
  }

  @Test public void motionAlarmNeedsAStrongMovementAfterCalibration() {
    arm(); steady(); idle(7001);
    for (int i = 0; i < 20; i++) steady();
    assertFalse(alarm());
    send(accel, 6, 0, 9.8f); send(gyro, 3, 0, 0);
    assertTrue(alarm()); assertEquals("PRISE EN MAIN / ROTATION", GuardPrefs.lastReason(app));
  }

  @Test public void liftWithoutRotationAlarmsInParanoidModeOnlyAfterTwoFrames() {
    arm(); steady(); idle(7001); for (int i = 0; i < 5; i++) send(accel, 6, 0, 9.8f);
    assertFalse(alarm());
    GuardPrefs.mode(app, "PARANOID"); sc.withIntent(new Intent(GuardService.ACTION_ARM)).startCommand(0, 2); steady(); idle(7001); send(accel, 6, 0, 9.8f);
    assertFalse(alarm()); send(accel, 6, 0, 9.8f);
    assertTrue(alarm()); assertEquals("DÉPLACEMENT / SOULÈVEMENT", GuardPrefs.lastReason(app));
  }

  @Test public void pocketAlarmOnlyInPocketMode() {
    GuardPrefs.mode(app, "DESK"); arm(); send(prox, 0); idle(7001); send(prox, 5);
    assertFalse(alarm());
    GuardPrefs.mode(app, "POCKET"); sc.withIntent(new Intent(GuardService.ACTION_ARM)).startCommand(0, 3);
    send(prox, 0); idle(7001); send(prox, 5);
    assertTrue(alarm()); assertEquals("SORTIE DE POCHE", GuardPrefs.lastReason(app));
  }

  @Test public void chargerUnpluggedAfterArmingPluggedIn() {
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
    GuardPrefs.charger(app, false); arm(); idle(7001); broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
    assertFalse(alarm());
    GuardPrefs.charger(app, true); broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
    assertTrue(alarm()); assertEquals("CHARGEUR DÉBRANCHÉ", GuardPrefs.lastReason(app));
  }

  @Test public void headsetUnpluggedAndUsbDetached() {
    arm(); idle(7001); broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
    assertFalse(alarm());
    broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1)); broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
    assertTrue(alarm()); assertEquals("CASQUE DÉBRANCHÉ", GuardPrefs.lastReason(app));
    sc.withIntent(new Intent(GuardService.ACTION_ARM)).startCommand(0, 2); idle(7001); broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
    assertTrue(alarm()); assertEquals("USB DÉCONNECTÉ", GuardPrefs.lastReason(app));
  }

  @Test public void alarmLogsBroadcastsSoundsAndOpensTheAlarmScreen() {
    CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics(); shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true); shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
    CameraManager cm = app.getSystemService(CameraManager.class); shadowOf(cm).addCamera("0", back); GuardPrefs.flash(app, true);
    ShadowMediaPlayer[] siren = new ShadowMediaPlayer[1]; ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo()); ShadowMediaPlayer.setCreateListener((p, sp) -> siren[0] = sp);
    GuardService s = arm(); idle(7001); broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1)); broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
    assertTrue(GuardPrefs.log(app).contains("[DESK]  CASQUE DÉBRANCHÉ  • 92%")); assertTrue(GuardPrefs.threat(app) >= 90);
    assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> GuardService.ACTION_ALARM_TRIGGERED.equals(i.getAction()) && "CASQUE DÉBRANCHÉ".equals(i.getStringExtra("reason"))));
    Notification n = shadowOf(s).getLastForegroundNotification();
    assertEquals(AlarmActivity.class.getName(), shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
    assertEquals(ShadowMediaPlayer.State.STARTED, siren[0].getState()); assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating()); assertTrue(shadowOf(cm).getTorchMode("0"));
    sc.withIntent(new Intent(GuardService.ACTION_ARM)).startCommand(0, 2);
    assertEquals(ShadowMediaPlayer.State.END, siren[0].getState()); assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
  }

  @Test public void disarmClearsStateAndCancelsRemoteAlerts() {
    GuardPrefs.remoteAlerts(app, true); arm(); idle(7001); broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
    assertTrue(alarm());
    sc.withIntent(new Intent(GuardService.ACTION_DISARM)).startCommand(0, 2); 
    assertFalse(GuardPrefs.armed(app)); assertFalse(alarm()); assertEquals(0, GuardPrefs.threat(app)); assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() < SystemClock.uptimeMillis() + 20_000);
  }

  // Remote alerts, with a real SMTP server on this machine.
  List<MimeMessage> mailAfterUsbAlarm(String host) throws Exception {
    List<byte[]> mails = new CopyOnWriteArrayList<>();
    SMTPServer smtp = SMTPServer.port(0).hostName("localhost").messageHandler((ctx, from, to, data) -> mails.add(data)).build(); smtp.start();
    try {
      GuardPrefs.remoteAlerts(app, true); GuardPrefs.remoteRecipient(app, "owner@example.org"); GuardPrefs.smtpHost(app, host); GuardPrefs.smtpPort(app, smtp.getPortAllocated());
      arm(); idle(7001); broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)); idle(19_000);
      assertEquals("", GuardPrefs.remoteLog(app));
      idle(1_000); for (int i = 0; i < 100 && GuardPrefs.remoteLog(app).isEmpty(); i++) Thread.sleep(100);
      List<MimeMessage> got = new ArrayList<>(); for (byte[] m : mails) got.add(new MimeMessage(null, new ByteArrayInputStream(m)));
      return got;
    } finally { smtp.stop(); }
  }

  @Test public void remoteAlertMailsTheReasonAndNewestPhotoAtTwentySeconds() throws Exception {
    File dir = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "evidence"); dir.mkdirs();
    Files.write(new File(dir, "DG_20261218_101010.jpg").toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
    List<MimeMessage> mails = mailAfterUsbAlarm("localhost");
    assertEquals(1, mails.size()); assertEquals("Danke Guard • +20S • USB DÉCONNECTÉ", mails.get(0).getSubject());
    assertEquals("DG_20261218_101010.jpg", ((MimeMultipart) mails.get(0).getContent()).getBodyPart(1).getFileName());
    assertTrue(GuardPrefs.remoteLog(app).contains("[REMOTE +20S]  OK"));
  }

  @Test public void remoteAlertWithNoHostLogsAFailure() throws Exception {
    assertEquals(0, mailAfterUsbAlarm("").size()); assertTrue(GuardPrefs.remoteLog(app).contains("[REMOTE +20S]  FAIL"));
  }
}
