package com.torrizo.dankeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.ImageDecoder;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EvidenceActivityTest.FileImageDecoder.class)
public class EvidenceActivityTest {
  // Robolectric's legacy graphics do not shadow SDK 35's file decoder, which ImageView.setImageURI takes: read the file as a stream.
  @Implements(ImageDecoder.class) public static class FileImageDecoder extends ShadowImageDecoder {
    @Implementation protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source src) { return nCreate(new FileInputStream(fd), new byte[8192], animated, src); }
  }

  final Application app = RuntimeEnvironment.getApplication();
  final File dir = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "evidence");

  File photo(String name, long modified) throws Exception {
    dir.mkdirs(); File f = new File(dir, name);
    ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", f);
    f.setLastModified(modified); return f;
  }
  static <T extends View> T find(View v, Class<T> type, String text) {
    if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().startsWith(text))) return type.cast(v);
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { T t = find(((ViewGroup) v).getChildAt(i), type, text); if (t != null) return t; }
    return null;
  }
  static void confirm() { ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

  @Test public void photosNewestFirstAndOneDeletedAfterConfirmation() throws Exception {
    File old = photo("DG_1.jpg", 1_000_000L), last = photo("DG_2.jpg", 2_000_000L); photo("notes.txt", 3_000_000L);
    View root = Robolectric.buildActivity(EvidenceActivity.class).setup().get().getWindow().getDecorView();
    assertNotNull(find(root, TextView.class, "2 IMAGES • STOCKAGE PRIVÉ"));
    find(root, GridLayout.class, null).getChildAt(0).performClick(); shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(find(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), TextView.class, "DG_2.jpg"));
    confirm(); confirm();
    assertFalse(last.exists()); assertNotNull(find(root, TextView.class, "1 IMAGE • STOCKAGE PRIVÉ")); assertEquals(true, old.exists());
  }

  @Test public void wipeDeletesAllAndAnEmptyFolderSaysSo() throws Exception {
    File f = photo("DG_1.jpg", 1_000_000L);
    View root = Robolectric.buildActivity(EvidenceActivity.class).setup().get().getWindow().getDecorView();
    find(root, TextView.class, "EFFACER").performClick(); confirm();
    assertFalse(f.exists()); assertEquals("Photos locales effacées.", ShadowToast.getTextOfLatestToast());
    assertEquals(View.VISIBLE, find(root, TextView.class, "AUCUNE PHOTO.").getVisibility());
    find(root, TextView.class, "EFFACER").performClick();
    assertEquals("Black Box photo déjà vide.", ShadowToast.getTextOfLatestToast());
  }
}
