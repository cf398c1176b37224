package com.torrizo.dankeguard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): runs MainActivity in Robolectric, the app's host here, with the stand-in
 * keystore of stubs/ installed, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test public void start() {
    stubs.AndroidKeyStore.install();
    print(Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView());
  }

  private static void print(View v) {
    if (v instanceof CompoundButton) System.out.println((((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + ((TextView) v).getText());
    else if (v instanceof TextView) { TextView t = (TextView) v; System.out.println(t.getText().length() > 0 ? t.getText() : "<" + t.getHint() + ">"); }
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
  }
}
