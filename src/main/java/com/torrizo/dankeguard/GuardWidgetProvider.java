/*
 * A home-screen widget showing guard state, mode and threat percentage read from GuardPrefs. It
 * has an action button that arms the service or opens the main screen. Each tap comes back as a
 * broadcast to this provider, and onReceive decides what to do. GuardService calls updateAll on
 * every state change so that all widgets stay current.
 */
package com.torrizo.dankeguard;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.Locale;

public class GuardWidgetProvider extends AppWidgetProvider {
    public static final String ACTION_ARM = "com.torrizo.dankeguard.WIDGET_ARM";
    public static final String ACTION_OPEN = "com.torrizo.dankeguard.WIDGET_OPEN";
    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids){for(int id:ids)m.updateAppWidget(id,views(c));}
    /**
     * The widget arms only when the guard is idle and a PIN is set. Otherwise, including while
     * armed or alarming, it opens the main screen. The immediate refresh may still show the old
     * state, since the service redraws after writing it.
     */
    @Override public void onReceive(Context c, Intent i){super.onReceive(c,i);String a=i.getAction(); if(ACTION_ARM.equals(a)){if(!GuardPrefs.armed(c)&&!GuardPrefs.alarm(c)){if(GuardPrefs.hasPin(c))c.startForegroundService(new Intent(c,GuardService.class).setAction(GuardService.ACTION_ARM)); else open(c);}else open(c); updateAll(c);} else if(ACTION_OPEN.equals(a)) open(c);}  
    private static void open(Context c){c.startActivity(new Intent(c,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP));}    
    /**
     * The label gives ALERT priority over ARMED. The threat is zero-padded, for example 7 shows as
     * "07%". Request codes 711 and 712 keep the two broadcasts separate.
     */
    private static RemoteViews views(Context c){RemoteViews v=new RemoteViews(c.getPackageName(),R.layout.widget_guard);boolean alarm=GuardPrefs.alarm(c);boolean armed=GuardPrefs.armed(c);v.setTextViewText(R.id.widgetState,alarm?"ALERT":armed?"ARMED":"SAFE");v.setTextViewText(R.id.widgetMeta,GuardPrefs.mode(c)+" • "+String.format(Locale.US,"%02d%%",GuardPrefs.threat(c)));v.setTextViewText(R.id.widgetAction,alarm||armed?"OPEN":"ARM");Intent arm=new Intent(c,GuardWidgetProvider.class).setAction(ACTION_ARM);v.setOnClickPendingIntent(R.id.widgetAction,PendingIntent.getBroadcast(c,711,arm,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));Intent open=new Intent(c,GuardWidgetProvider.class).setAction(ACTION_OPEN);PendingIntent po=PendingIntent.getBroadcast(c,712,open,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);v.setOnClickPendingIntent(R.id.widgetTitle,po);v.setOnClickPendingIntent(R.id.widgetState,po);v.setOnClickPendingIntent(R.id.widgetMeta,po);return v;}    
    /**
     * Redraws every placed instance and does nothing when none exists.
     */
    public static void updateAll(Context c){AppWidgetManager m=AppWidgetManager.getInstance(c);ComponentName cn=new ComponentName(c,GuardWidgetProvider.class);int[] ids=m.getAppWidgetIds(cn);for(int id:ids)m.updateAppWidget(id,views(c));}
}
