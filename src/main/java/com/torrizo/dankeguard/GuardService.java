/*
 * A foreground service that, once armed, watches the accelerometer, gyroscope and proximity
 * sensor, plus charger, headset and USB events, and raises a local alarm when the phone seems
 * moved, pulled out or unplugged. Arming loads mode and sensitivity and opens a 7-second
 * calibration window, during which motion baselines are averaged and triggers are ignored. After
 * that, each motion event is scored against its baseline, while the power, headset, USB and pocket
 * rules call trigger directly. trigger latches the alarm, stores state through GuardPrefs,
 * refreshes the widget and watch, then starts the siren, vibration, torch blinking and timed
 * remote alerts. A DISARM command or destruction undoes all of this in stopEverything.
 */
package com.torrizo.dankeguard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;

import java.util.ArrayList;

public class GuardService extends Service implements SensorEventListener {
    /**
     * Handled by onStartCommand; ARM also resets any running alarm.
     */
    public static final String ACTION_ARM = "com.torrizo.dankeguard.ARM";
    public static final String ACTION_DISARM = "com.torrizo.dankeguard.DISARM";
    private static final String CHANNEL_ID = "danke_guard_channel_v3";
    private static final int NOTIFICATION_ID = 7110;
    /**
     * Sent only inside this package, with "reason" and "score" extras, each time the alarm
     * latches.
     */
    static final String ACTION_ALARM_TRIGGERED = "com.torrizo.dankeguard.ALARM_TRIGGERED";

    private SensorManager sm; private Sensor accel, gyro, prox; private Vibrator vib;
    private MediaPlayer player; private PowerManager.WakeLock wake;
    /**
     * alarm latches once per arming, so trigger and every sensor or receiver callback do nothing
     * until armNow or stopEverything clears it.
     */
    private boolean armed=false, alarm=false, pocketWasNear=false, chargerWasConnected=false, headsetWasConnected=false;
    /**
     * readyAt is an elapsedRealtime deadline ending calibration. lastThreatWrite throttles threat
     * writes. highFrames counts recent over-threshold scores, rising by one per high frame and
     * falling by one per low frame.
     */
    private long readyAt=0L, lastThreatWrite=0L; private int highFrames=0;
    /**
     * A sensitivity of 65 is the neutral point: thresholdForMode shifts nothing at that value and
     * the score multiplier is 1.09.
     */
    private String mode="DESK"; private int sensitivity=65;
    /**
     * Slowly updated resting readings for accelerometer and gyroscope, compared against each new
     * sample.
     */
    private final float[] baseA=new float[]{0,0,0}, baseG=new float[]{0,0,0};
    private boolean haveA=false, haveG=false; private BroadcastReceiver powerRx, externalRx;
    /**
     * All delayed work runs on this main-thread handler: torch blinking, remote alerts and the
     * toast.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()); private boolean torchOn=false; private String torchId=null;
    /**
     * Kept so that cancelRemoteAlerts can remove every pending alert.
     */
    private final ArrayList<Runnable> remoteRunnables = new ArrayList<>();
    // Blinks the torch while the alarm is active
    private final Runnable torchPulse = new Runnable(){@Override public void run(){ if(alarm && GuardPrefs.flash(GuardService.this)){setTorch(!torchOn); handler.postDelayed(this,280);} else setTorch(false);}};

    /**
     * Any of the three sensors may be null on a device without it, and armNow registers only those
     * that exist. The wake lock is only created here and is acquired on arming.
     */
    @Override public void onCreate(){ super.onCreate(); sm=(SensorManager)getSystemService(SENSOR_SERVICE); accel=sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); gyro=sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE); prox=sm.getDefaultSensor(Sensor.TYPE_PROXIMITY); vib=(Vibrator)getSystemService(VIBRATOR_SERVICE); createChannel(); wake=((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"DankeGuard::SensorsV2"); resolveTorch(); }
    /**
     * A null intent, as on a sticky restart, matches neither action, so the service keeps running
     * unarmed.
     */
    @Override public int onStartCommand(Intent i,int f,int s){String a=i==null?null:i.getAction(); if(ACTION_DISARM.equals(a)){stopEverything(); return START_NOT_STICKY;} if(ACTION_ARM.equals(a)) armNow(); return START_STICKY;}
    @Override public IBinder onBind(Intent i){return null;}

    /**
     * A siren left from an earlier alarm is stopped first so that re-arming silences it. Both
     * baselines are dropped so that the first new samples reseed them. Receivers are registered
     * last, and the helpers replace any previous instance.
     */
    private void armNow(){ if(player!=null){try{player.stop();}catch(Exception ignored){}try{player.release();}catch(Exception ignored){}player=null;} vib.cancel(); armed=true; alarm=false; mode=GuardPrefs.mode(this); sensitivity=GuardPrefs.sensitivity(this); readyAt=SystemClock.elapsedRealtime()+7000; highFrames=0; haveA=haveG=false; pocketWasNear=false; GuardPrefs.armed(this,true); GuardPrefs.alarm(this,false); GuardPrefs.threat(this,0); GuardPrefs.incidentStartedAt(this,0L); GuardWidgetProvider.updateAll(this); WatchSync.pushState(this); startForeground(NOTIFICATION_ID,notification("Danke Guard armé","Calibration intelligente • "+mode,false)); if(!wake.isHeld())wake.acquire(); if(accel!=null)sm.registerListener(this,accel,SensorManager.SENSOR_DELAY_GAME); if(gyro!=null)sm.registerListener(this,gyro,SensorManager.SENSOR_DELAY_GAME); if(prox!=null)sm.registerListener(this,prox,SensorManager.SENSOR_DELAY_NORMAL); registerPower(); registerExternal(); }
    /**
     * The sticky battery broadcast, read with a null receiver, gives the plug state at arming
     * time. A later disconnect then triggers only if a charger was plugged then or connected
     * since, and not during calibration.
     */
    private void registerPower(){ Intent b=registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED)); if(b!=null)chargerWasConnected=b.getIntExtra(BatteryManager.EXTRA_PLUGGED,0)!=0; if(powerRx!=null)try{unregisterReceiver(powerRx);}catch(Exception ignored){} IntentFilter f=new IntentFilter(); f.addAction(Intent.ACTION_POWER_CONNECTED); f.addAction(Intent.ACTION_POWER_DISCONNECTED); powerRx=new BroadcastReceiver(){@Override public void onReceive(Context c,Intent i){ if(!armed||alarm||SystemClock.elapsedRealtime()<readyAt)return; String a=i.getAction(); if(Intent.ACTION_POWER_CONNECTED.equals(a))chargerWasConnected=true; if(Intent.ACTION_POWER_DISCONNECTED.equals(a)&&GuardPrefs.charger(c)&&chargerWasConnected)trigger("CHARGEUR DÉBRANCHÉ",100);} }; if(Build.VERSION.SDK_INT>=33)registerReceiver(powerRx,f,Context.RECEIVER_NOT_EXPORTED); else registerReceiver(powerRx,f); }
    /**
     * A headset plug state of 1 means inserted, and an unplug alarms only once an insertion has
     * been seen. Every other action here is a USB detach and alarms at once with score 95.
     */
    private void registerExternal(){ if(externalRx!=null)try{unregisterReceiver(externalRx);}catch(Exception ignored){} IntentFilter f=new IntentFilter(); f.addAction(Intent.ACTION_HEADSET_PLUG); f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED); externalRx=new BroadcastReceiver(){@Override public void onReceive(Context c,Intent i){ if(!armed||alarm||SystemClock.elapsedRealtime()<readyAt||!GuardPrefs.external(c))return; String a=i.getAction(); if(Intent.ACTION_HEADSET_PLUG.equals(a)){int st=i.getIntExtra("state",0); if(st==1)headsetWasConnected=true; else if(headsetWasConnected)trigger("CASQUE DÉBRANCHÉ",92);} else trigger("USB DÉCONNECTÉ",95);} }; try{ if(Build.VERSION.SDK_INT>=33)registerReceiver(externalRx,f,Context.RECEIVER_NOT_EXPORTED); else registerReceiver(externalRx,f);}catch(Exception ignored){} }

    /**
     * Proximity counts as near when the reading is below the sensor's maximum range. A near-to-far
     * change after calibration triggers only in POCKET or PARANOID mode with the pocket option on.
     * The first motion sample seeds its baseline, and later calibration samples blend in at a
     * weight of 0.08.
     */
    @Override public void onSensorChanged(SensorEvent e){ if(!armed||alarm)return; long now=SystemClock.elapsedRealtime(); if(e.sensor.getType()==Sensor.TYPE_PROXIMITY){boolean near=e.values[0]<e.sensor.getMaximumRange(); if(now<readyAt){if(near)pocketWasNear=true;return;} if(GuardPrefs.pocket(this)&&pocketWasNear&&!near&&(mode.equals("POCKET")||mode.equals("PARANOID")))trigger("SORTIE DE POCHE",100); if(near)pocketWasNear=true; return;} if(e.sensor.getType()==Sensor.TYPE_ACCELEROMETER){if(!haveA){System.arraycopy(e.values,0,baseA,0,3);haveA=true;return;} if(now<readyAt){smooth(baseA,e.values,.08f);return;} evaluate(e.values,null,now);} if(e.sensor.getType()==Sensor.TYPE_GYROSCOPE){if(!haveG){System.arraycopy(e.values,0,baseG,0,3);haveG=true;return;} if(now<readyAt){smooth(baseG,e.values,.08f);return;} evaluate(null,e.values,now);} }
    /**
     * The last distance of each sensor, so that an event from one sensor is scored together with
     * the other's most recent value.
     */
    private float lastAD,lastGD;
    // Scores the deviation from the slowly adapting baseline and triggers after enough high frames
    private void evaluate(float[] a,float[] g,long now){ if(a!=null){lastAD=dist(a,baseA); if(lastAD<.55f)smooth(baseA,a,.015f);} if(g!=null){lastGD=dist(g,baseG); if(lastGD<.55f)smooth(baseG,g,.015f);} float raw=Math.min(100,lastAD*42f)*.58f+Math.min(100,lastGD*34f)*.42f; float modeFactor=mode.equals("POCKET")?.92f:mode.equals("BAG")?.82f:mode.equals("CAR")?.68f:mode.equals("PARANOID")?1.25f:mode.equals("CHARGE")?.88f:1f; int score=Math.max(0,Math.min(100,Math.round(raw*modeFactor*(.7f+(sensitivity/100f)*.6f)))); if(now-lastThreatWrite>180){GuardPrefs.threat(this,score);lastThreatWrite=now;} int threshold=thresholdForMode(); highFrames=score>=threshold?highFrames+1:Math.max(0,highFrames-1); int need=mode.equals("PARANOID")?2:mode.equals("DESK")?3:4; if(highFrames>=need||score>=98)trigger(reasonForVector(lastAD,lastGD),score); }
    /**
     * Integer division truncates toward zero. Sensitivity 95 in PARANOID gives 55−10 = 45.
     * Sensitivity 0 in DESK gives 70+21 = 91. The result is clamped to 38..94.
     */
    private int thresholdForMode(){int base=mode.equals("POCKET")?72:mode.equals("CHARGE")?78:mode.equals("BAG")?82:mode.equals("CAR")?88:mode.equals("PARANOID")?55:70; return Math.max(38,Math.min(94,base-((sensitivity-65)/3)));}
    /**
     * Strong acceleration and rotation together mean handling. Otherwise acceleration 1.4 times
     * the rotation means lifting, and anything else counts as rotation.
     */
    private String reasonForVector(float ad,float gd){ if(gd>1.4f&&ad>1.2f)return "PRISE EN MAIN / ROTATION"; if(ad>gd*1.4f)return "DÉPLACEMENT / SOULÈVEMENT"; return "ROTATION DÉTECTÉE";}

    /**
     * The score is raised to at least 90. startForeground with the same ID replaces the armed
     * notification with the full-screen alarm one. The torch pulse is removed before posting so
     * that only one blink loop runs.
     */
    private void trigger(String reason,int score){ if(alarm)return; alarm=true; score=Math.max(score,90); GuardPrefs.alarm(this,true); GuardPrefs.threat(this,score); GuardPrefs.lastReason(this,reason); GuardPrefs.incidentStartedAt(this,System.currentTimeMillis()); GuardPrefs.addLog(this,reason,score,mode); GuardWidgetProvider.updateAll(this); WatchSync.pushState(this); sendBroadcast(new Intent(ACTION_ALARM_TRIGGERED).setPackage(getPackageName()).putExtra("reason",reason).putExtra("score",score)); startForeground(NOTIFICATION_ID,notification("BAGSHITTERCORP™ // CONTACT NON AUTORISÉ","POSE LE TÉLÉPHONE • "+reason+" • KPI "+score+"%",true)); handler.post(()->Toast.makeText(getApplicationContext(),"POSE LE TÉLÉPHONE • INCIDENT JOURNALISÉ",Toast.LENGTH_LONG).show()); playSiren(); vibrateAlarm(); if(GuardPrefs.flash(this)){handler.removeCallbacks(torchPulse);handler.post(torchPulse);} scheduleRemoteAlerts(); }
    /**
     * The delays count from the trigger: 20 s, 1 min, 10 min and 30 min, with 1, 2, 3 and 3
     * photos.
     */
    private void scheduleRemoteAlerts(){cancelRemoteAlerts(); if(!GuardPrefs.remoteAlerts(this))return; scheduleRemote("+20S",20_000,1); scheduleRemote("+1MIN",60_000,2); scheduleRemote("+10MIN",10*60_000,3); scheduleRemote("+30MIN",30*60_000,3);}    
    /**
     * The conditions are checked again when each alert fires, so disarming or turning remote
     * alerts off in the meantime suppresses it.
     */
    private void scheduleRemote(String stage,long delay,int photos){Runnable r=()->{ if(alarm&&GuardPrefs.alarm(this)&&GuardPrefs.remoteAlerts(this))MailSender.sendIncident(this,stage,photos,null); }; remoteRunnables.add(r); handler.postDelayed(r,delay);}    
    private void cancelRemoteAlerts(){for(Runnable r:remoteRunnables)handler.removeCallbacks(r);remoteRunnables.clear();}
    /**
     * A stored siren URI is used if one is set, otherwise the bundled raw sound. If any step
     * fails, the player is released and set to null so that the stop paths skip it.
     */
    private void playSiren(){try{player=new MediaPlayer(); player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()); String u=GuardPrefs.sirenUri(this); if(!u.isEmpty())player.setDataSource(this,Uri.parse(u)); else{AssetFileDescriptor afd=getResources().openRawResourceFd(R.raw.danke_siren); player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength()); afd.close();} player.setLooping(true); player.prepare(); player.start(); }catch(Exception ignored){try{if(player!=null){player.release();player=null;}}catch(Exception ig2){}}}
    /**
     * Repeat index 0 replays the whole pattern until vib.cancel().
     */
    private void vibrateAlarm(){vib.vibrate(VibrationEffect.createWaveform(new long[]{0,450,120,450,120,900},0));}

    /**
     * Request codes 1 and 0 keep the alarm and armed PendingIntents apart, so FLAG_UPDATE_CURRENT
     * cannot overwrite one with the other.
     */
    private Notification notification(String title,String text,boolean alarmNow){Intent it=new Intent(this,alarmNow?AlarmActivity.class:MainActivity.class);it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);PendingIntent pi=PendingIntent.getActivity(this,alarmNow?1:0,it,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);Notification.Builder b=new Notification.Builder(this,CHANNEL_ID).setSmallIcon(android.R.drawable.ic_lock_idle_alarm).setContentTitle(title).setContentText(text).setContentIntent(pi).setOngoing(true).setCategory(Notification.CATEGORY_ALARM).setVisibility(Notification.VISIBILITY_PUBLIC);if(alarmNow)b.setPriority(Notification.PRIORITY_MAX).setFullScreenIntent(pi,true);return b.build();}
    /**
     * The system keeps a channel's importance and vibration once created, so changing them
     * requires a new CHANNEL_ID.
     */
    private void createChannel(){NotificationChannel c=new NotificationChannel(CHANNEL_ID,"Danke Guard",NotificationManager.IMPORTANCE_HIGH);c.setDescription("Surveillance locale anti-vol");c.enableVibration(true);c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);getSystemService(NotificationManager.class).createNotificationChannel(c);}    
    /**
     * Picks the first back-facing camera that reports a flash. If none is found, torchId stays
     * null and setTorch does nothing.
     */
    private void resolveTorch(){try{CameraManager cm=(CameraManager)getSystemService(CAMERA_SERVICE);for(String id:cm.getCameraIdList()){CameraCharacteristics ch=cm.getCameraCharacteristics(id);Boolean flash=ch.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);Integer face=ch.get(CameraCharacteristics.LENS_FACING);if(Boolean.TRUE.equals(flash)&&face!=null&&face==CameraCharacteristics.LENS_FACING_BACK){torchId=id;return;}}}catch(Exception ignored){}}
    /**
     * torchOn changes only when the call succeeds. A failure resets it to false, so the next pulse
     * tries to switch the torch on.
     */
    private void setTorch(boolean on){if(torchId==null)return;try{((CameraManager)getSystemService(CAMERA_SERVICE)).setTorchMode(torchId,on);torchOn=on;}catch(Exception e){torchOn=false;}}
    /**
     * The flags are cleared before the callbacks are removed, so a torch pulse or remote alert
     * that is already queued sees alarm false and stops.
     */
    private void stopEverything(){armed=false;alarm=false;GuardPrefs.armed(this,false);GuardPrefs.alarm(this,false);GuardPrefs.threat(this,0);GuardPrefs.incidentStartedAt(this,0L);cancelRemoteAlerts();handler.removeCallbacks(torchPulse);setTorch(false);GuardWidgetProvider.updateAll(this);WatchSync.pushState(this);if(sm!=null)sm.unregisterListener(this);if(player!=null){try{player.stop();}catch(Exception ignored){}try{player.release();}catch(Exception ignored){}player=null;}if(vib!=null)vib.cancel();if(powerRx!=null){try{unregisterReceiver(powerRx);}catch(Exception ignored){}powerRx=null;}if(externalRx!=null){try{unregisterReceiver(externalRx);}catch(Exception ignored){}externalRx=null;}if(wake!=null&&wake.isHeld())wake.release();stopForeground(STOP_FOREGROUND_REMOVE);stopSelf();}
    private static float dist(float[] a,float[] b){float x=a[0]-b[0],y=a[1]-b[1],z=a[2]-b[2];return(float)Math.sqrt(x*x+y*y+z*z);}
    /**
     * Exponential blend, for example b=0, v=10, alpha=0.08 gives 0.8.
     */
    private static void smooth(float[] b,float[] v,float alpha){for(int i=0;i<3;i++)b[i]=b[i]*(1-alpha)+v[i]*alpha;}
    @Override public void onAccuracyChanged(Sensor s,int a){}
    /**
     * Releases sensors, receivers, wake lock and siren even if the service is killed without a
     * DISARM.
     */
    @Override public void onDestroy(){stopEverything(); super.onDestroy();}
}
