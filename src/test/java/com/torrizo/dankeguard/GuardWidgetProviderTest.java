/*
 * Checks through Robolectric that the home-screen widget shows the state, mode and threat stored
 * in GuardPrefs. It also checks that the widget's arm broadcast starts the guard service only once
 * a PIN is saved, and opens MainActivity otherwise.
 */
package com.torrizo.dankeguard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class GuardWidgetProviderTest {
  final Application app = RuntimeEnvironment.getApplication();

  @Test public void showsStateModeAndThreat() {
    GuardPrefs.armed(app, true); GuardPrefs.mode(app, "CAR"); GuardPrefs.threat(app, 7);
    // The prefs are set before the widget is created, so its first render must already reflect
    // them.
    ShadowAppWidgetManager m = shadowOf(AppWidgetManager.getInstance(app)); View v = m.getViewFor(m.createWidget(GuardWidgetProvider.class, R.layout.widget_guard));
    assertEquals("ARMED", ((TextView) v.findViewById(R.id.widgetState)).getText().toString());
    // Threat 7 comes out zero-padded to two digits after the mode, giving "CAR • 07%".
    assertEquals("CAR • 07%", ((TextView) v.findViewById(R.id.widgetMeta)).getText().toString());
    assertEquals("OPEN", ((TextView) v.findViewById(R.id.widgetAction)).getText().toString());
  }

  @Test public void armStartsTheServiceOnlyWithAPin() {
    new GuardWidgetProvider().onReceive(app, new Intent(GuardWidgetProvider.ACTION_ARM));
    // No PIN is stored yet in this fresh test app, so the arm action opens MainActivity instead of
    // starting the service.
    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    GuardPrefs.pin(app, "1234"); new GuardWidgetProvider().onReceive(app, new Intent(GuardWidgetProvider.ACTION_ARM));
    assertEquals(GuardService.ACTION_ARM, shadowOf(app).getNextStartedService().getAction());
  }
}
