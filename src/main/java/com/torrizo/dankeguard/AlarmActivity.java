/*
 * Full-screen alarm shown over the lock screen that displays the stored alarm reason, mode and
 * threat level and offers two disarm paths: a weak-biometric prompt or a numeric PIN dialog. Both
 * paths end in disarm(), which tells GuardService to disarm, clears the armed, alarm and threat
 * values in GuardPrefs and closes the screen. When GuardPrefs.evidence is on, a front-camera photo
 * is scheduled shortly after creation. Camera callbacks run on a dedicated HandlerThread and
 * report status back to the evidence label through runOnUiThread. onDestroy releases the camera
 * and stops that thread.
 */
package com.torrizo.dankeguard;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;

public class AlarmActivity extends FragmentActivity {
    private CameraDevice camera;
    /**
     * The captured flag is set only after a JPEG has been written, so a later captureEvidence call
     * returns early instead of opening the camera again.
     */
    private HandlerThread camThread; private Handler camHandler; private boolean captured=false;
    private TextView reason, evidenceState;
    @Override public void onCreate(Bundle b){ super.onCreate(b); setContentView(R.layout.activity_alarm);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        reason=findViewById(R.id.alarmReason); evidenceState=findViewById(R.id.evidenceState);
        // A missing or blank stored reason falls back to a generic motion message, so the header
        // is never empty.
        String why=GuardPrefs.lastReason(this); if(why==null||why.trim().isEmpty())why="MOUVEMENT DÉTECTÉ";
        reason.setText(why+" • "+GuardPrefs.mode(this)+" MODE • THREAT "+GuardPrefs.threat(this)+"%");
        findViewById(R.id.disarmBio).setOnClickListener(v-> biometric());
        findViewById(R.id.disarmPin).setOnClickListener(v-> pin());
        // The capture is posted 650 ms later on the main looper; captureEvidence re-checks
        // isFinishing, so a disarm within that delay skips the camera entirely.
        if(GuardPrefs.evidence(this)) new Handler(Looper.getMainLooper()).postDelayed(this::captureEvidence,650); else evidenceState.setText("BLACK BOX ACTIVE • PHOTO OFF");
    }
    /**
     * When weak biometrics cannot be used (for example no hardware or nothing enrolled), the user
     * gets a toast and goes straight to the PIN dialog instead of a prompt that would fail.
     */
    private void biometric(){ int can=BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK); if(can!=BiometricManager.BIOMETRIC_SUCCESS){Toast.makeText(this,"Biométrie indisponible • utilise le PIN",Toast.LENGTH_SHORT).show(); pin();return;}
        // The negative button, labelled PIN, reports ERROR_NEGATIVE_BUTTON and opens the PIN
        // dialog. Both cancel codes close silently, and any other error is shown as a toast.
        Executor ex=ContextCompat.getMainExecutor(this); BiometricPrompt p=new BiometricPrompt(this,ex,new BiometricPrompt.AuthenticationCallback(){ @Override public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult r){ super.onAuthenticationSucceeded(r); disarm(); } @Override public void onAuthenticationError(int c,@NonNull CharSequence e){ super.onAuthenticationError(c,e); if(c==BiometricPrompt.ERROR_NEGATIVE_BUTTON) pin(); else if(c!=BiometricPrompt.ERROR_CANCELED&&c!=BiometricPrompt.ERROR_USER_CANCELED) Toast.makeText(AlarmActivity.this,e,Toast.LENGTH_SHORT).show(); }});
        p.authenticate(new BiometricPrompt.PromptInfo.Builder().setTitle("Danke Guard").setSubtitle("Désarmer le node").setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK).setNegativeButtonText("PIN").build());
    }
    /**
     * The positive button dismisses the dialog in either case, so after a wrong PIN the user must
     * open it again; GuardPrefs.checkPin alone decides the match.
     */
    private void pin(){ EditText e=new EditText(this); e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD); e.setHint("PIN"); new AlertDialog.Builder(this).setTitle("PIN local").setView(e).setNegativeButton("Annuler",null).setPositiveButton("Désarmer",(d,w)->{ if(GuardPrefs.checkPin(this,e.getText().toString())) disarm(); else Toast.makeText(this,"PIN incorrect",Toast.LENGTH_SHORT).show(); }).show(); }
    /**
     * The service is told to disarm before the preferences are cleared and the activity finishes.
     */
    private void disarm(){ startService(new Intent(this,GuardService.class).setAction(GuardService.ACTION_DISARM)); GuardPrefs.armed(this,false); GuardPrefs.alarm(this,false); GuardPrefs.threat(this,0); finish(); }

    // Takes a single front-camera JPEG into the app's private pictures folder
    private void captureEvidence(){
        if(captured||isFinishing()||isDestroyed())return;
        if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){evidenceState.setText("PHOTO NON DISPONIBLE • permission caméra");return;}
        // The first camera reporting LENS_FACING_FRONT is chosen. If none exists, the method
        // returns with the HandlerThread already started, and onDestroy quits it.
        try{camThread=new HandlerThread("DankeEvidence");camThread.start();camHandler=new Handler(camThread.getLooper());CameraManager cm=(CameraManager)getSystemService(CAMERA_SERVICE);String id=null;for(String x:cm.getCameraIdList()){Integer f=cm.getCameraCharacteristics(x).get(CameraCharacteristics.LENS_FACING);if(f!=null&&f==CameraCharacteristics.LENS_FACING_FRONT){id=x;break;}}if(id==null){evidenceState.setText("PHOTO NON DISPONIBLE • caméra avant absente");return;}
            // The reader holds at most one 640x480 JPEG. Its single plane is copied as-is into the
            // evidence folder under a name stamped to the second, logged through GuardPrefs, and
            // the reader is closed in finally, so only the first image is ever handled.
            int w=640,h=480;ImageReader r=ImageReader.newInstance(w,h,ImageFormat.JPEG,1);r.setOnImageAvailableListener(reader->{Image img=null;try{img=reader.acquireLatestImage();if(img==null)return;ByteBuffer bb=img.getPlanes()[0].getBuffer();byte[]b=new byte[bb.remaining()];bb.get(b);File dir=new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),"evidence");dir.mkdirs();File f=new File(dir,"DG_"+new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.US).format(new Date())+".jpg");try(FileOutputStream out=new FileOutputStream(f)){out.write(b);}captured=true;GuardPrefs.addEvidenceLog(this,f.getAbsolutePath());runOnUiThread(()->evidenceState.setText("PREUVE LOCALE ENREGISTRÉE • "+f.getName()));}catch(Exception e){runOnUiThread(()->evidenceState.setText("PHOTO ÉCHEC • local only"));}finally{if(img!=null)img.close();try{reader.close();}catch(Exception ignored){}}},camHandler);
            // The chain runs as camera opened, then a session targeting only the reader surface,
            // then one still-capture request. Completion closes the session and device, while the
            // image itself arrives separately through the reader listener.
            cm.openCamera(id,new CameraDevice.StateCallback(){@Override public void onOpened(@NonNull CameraDevice c){camera=c;try{c.createCaptureSession(Collections.singletonList(r.getSurface()),new CameraCaptureSession.StateCallback(){@Override public void onConfigured(@NonNull CameraCaptureSession s){try{CaptureRequest.Builder b=c.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);b.addTarget(r.getSurface());s.capture(b.build(),new CameraCaptureSession.CaptureCallback(){@Override public void onCaptureCompleted(@NonNull CameraCaptureSession s2,@NonNull CaptureRequest req,@NonNull TotalCaptureResult res){try{s2.close();}catch(Exception ignored){}try{c.close();}catch(Exception ignored){}}},camHandler);}catch(Exception e){}}@Override public void onConfigureFailed(@NonNull CameraCaptureSession s){try{c.close();}catch(Exception ignored){}r.close();runOnUiThread(()->evidenceState.setText("PHOTO ÉCHEC • session"));}},camHandler);}catch(Exception e){runOnUiThread(()->evidenceState.setText("PHOTO ÉCHEC • capture"));}}
            // A disconnect just closes the device, but an error also updates the label, since no
            // photo will follow.
            @Override public void onDisconnected(@NonNull CameraDevice c){c.close();}@Override public void onError(@NonNull CameraDevice c,int e){c.close();runOnUiThread(()->evidenceState.setText("PHOTO ÉCHEC • caméra occupée"));}},camHandler);
        }catch(Exception e){evidenceState.setText("PHOTO ÉCHEC • Android restriction");}
    }
    /**
     * quitSafely lets camera callbacks already queued on the thread run before its looper stops.
     */
    @Override protected void onDestroy(){try{if(camera!=null)camera.close();}catch(Exception ignored){} if(camThread!=null)camThread.quitSafely(); super.onDestroy();}
}
