/*
 * Builds and posts notifications described by a NotificationInfo, either directly through
 * showNotification or from a queued intent handled on the IntentService worker thread. Both paths
 * share BuildNotify, which picks the icons, a plain or custom layout and the sound, and
 * getTargetIntent, which decides what a tap opens. Both check the static
 * Notification.isBlockShowNow flag first and call onShown even when blocked, so the info counts as
 * handled either way. The service path posts the notification through startForeground, holds it
 * for a minute, then leaves the foreground. When nothing was shown, it enters the foreground with
 * an empty notification and removes that after the same pause.
 */
package com.lornevan.notification;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

public class NotifyShowService extends IntentService {
    public NotifyShowService() {
        super("ShowPSVNotifyIntent");
    }

    /**
     * Returns an unbuilt builder so callers choose between notify and startForeground; message,
     * urlContent, intentInfo and backgroundName must be non-null, because their methods are called
     * directly.
     */
    private static NotificationCompat.Builder BuildNotify(Context context, NotificationInfo notifyBundleInfo) {
        // конструирование Intent
        String packName = context.getPackageName();
        Intent targetIntent = getTargetIntent(context, notifyBundleInfo.urlContent, packName, notifyBundleInfo.intentInfo);

        // The request code is the notification's id, so each notification keeps its own extras.
        PendingIntent pIntent = PendingIntent.getActivity(context, notifyBundleInfo.message.hashCode(), targetIntent, 0);

        // The channel id must match the one showNotification registers; auto-cancel removes the
        // notification once tapped.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "PSVKidsGames")
                        .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                        .setAutoCancel(true)
                        .setContentTitle(notifyBundleInfo.title)
                        .setContentIntent(pIntent);


        // Style 2 gets its own small icon; every other style, including 0, uses the gamepad icon.
        if( notifyBundleInfo.styleId == 2 ) { // for hippo style
            builder.setSmallIcon(R.drawable.ic_hippo_style);
        }
        else {
            builder.setSmallIcon(R.drawable.ic_notify_small_gamepad);
        }

        Resources resources = context.getResources();
        int identifierApp = 0;


        // The app icon is looked up by name only when visibleIcon is 1, first among mipmaps, then
        // drawables; a result of 0 means not found and leaves out the app image in both layouts.
        if (notifyBundleInfo.visibleIcon == 1){
            identifierApp = resources.getIdentifier("app_icon", "mipmap", packName);
            if (identifierApp == 0) {
                identifierApp = resources.getIdentifier("app_icon", "drawable", packName);
            }
        }

        // Style 0 uses the standard text layout with an optional large icon; any other value uses
        // a custom RemoteViews layout, and unlisted values such as 3 fall to the black style.
        if (notifyBundleInfo.styleId == 0){
            builder.setContentText(notifyBundleInfo.message);
            if (identifierApp != 0){
                Bitmap icon = BitmapFactory.decodeResource(resources, identifierApp);
                builder.setLargeIcon(icon);
            }
        }else {
            // расширенный формат
            RemoteViews notifyRelativeLayout = null;
            switch (notifyBundleInfo.styleId){
                case 1:{
                    notifyRelativeLayout = new RemoteViews(context.getPackageName(),
                            R.layout.psv_notification_white_style);
                    break;
                }
                case 2:{
                    notifyRelativeLayout = new RemoteViews(context.getPackageName(),
                            R.layout.psv_notification_hippo_style);
                    break;
                }
                case 4:
                    notifyRelativeLayout = new RemoteViews(context.getPackageName(),
                            R.layout.psv_notification_ladybug_style);
                    break;
                default: {
                    notifyRelativeLayout = new RemoteViews(context.getPackageName(),
                            R.layout.psv_notification_black_style);
                    break;
                }
            }

            if (identifierApp != 0){
                Bitmap bitmapApp = BitmapFactory.decodeResource(resources, identifierApp);
                notifyRelativeLayout.setImageViewBitmap(R.id.psv_notify_big_image_app, bitmapApp);
            }
            notifyRelativeLayout.setTextViewText(R.id.psv_notify_big_text, notifyBundleInfo.message);


            // identifierApp is reused here for the background drawable, so after this point it no
            // longer holds the app icon; an empty name skips the background, and a name that is
            // not found is only logged.
            if( notifyBundleInfo.backgroundName.length() > 0 ) {
                identifierApp = resources.getIdentifier(notifyBundleInfo.backgroundName, "drawable", packName);
                if( identifierApp != 0 ) {
                    Bitmap bitmapApp = BitmapFactory.decodeResource(resources, identifierApp);
                    notifyRelativeLayout.setImageViewBitmap(R.id.psv_notify_big_background, bitmapApp);
                }
                else {
                    Log.e("PSV_Notification", "Background " +notifyBundleInfo.backgroundName+ " not found!");
                }
            }

            builder.setCustomContentView(notifyRelativeLayout);
        }

        // звучание
        if (notifyBundleInfo.sound > 0) {
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }

        return builder;
    }

    /**
     * Blocks the worker thread for 60 seconds before leaving the foreground; true removes the
     * notification and false leaves it posted, while an interrupt skips stopForeground entirely.
     */
    private void StopForegroundWithPause( boolean restoreStatus )
    {
        try {
            Thread.sleep( 60000 );
            stopForeground( restoreStatus );
        }
        catch( Exception e ) {
        }
    }


    /**
     * A non-empty URL gives a view intent for that URL, otherwise the app's launch intent, which
     * can be null; in that case the extra is skipped and null is returned.
     */
    private static Intent getTargetIntent(Context context, String urlContent, String packName, String intentInfo) {
        Intent targetIntent;
        if (urlContent.length() > 0) {
            targetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlContent));
        } else {
            targetIntent = context.getPackageManager().getLaunchIntentForPackage(packName);
        }

        if (!intentInfo.isEmpty() && targetIntent != null) {
            targetIntent.putExtra("IntentNotifyContent", intentInfo);
        }
        return targetIntent;
    }

    public static void showNotification(Context context, NotificationInfo notifyBundleInfo) {
        if (notifyBundleInfo == null)
            return;
        Log.i("PSV_Notification", "showNotification1: ");
        // When blocked, nothing is posted, but onShown still runs so the caller sees the info as
        // handled.
        if (Notification.isBlockShowNow) {
            notifyBundleInfo.onShown(context);
            Log.w("PSV_Notification", "showNotification is Blocked by application!");
            return;
        }
        Log.i("PSV_Notification", "showNotification2: ");

        NotificationManager notificationManager = null;
        // From Android O on, a channel is required: it is created when missing, otherwise
        // re-registered with the current Notification.channelName.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager == null)
                return;
            Log.i("PSV_Notification", "showNotification3: ");
            NotificationChannel channel = null;
            try {
                channel = notificationManager.getNotificationChannel("PSVKidsGames");
            } catch (Exception e) {
                // A lookup failure leaves channel null, so a new channel is created below.
                Log.e("PSV_Notification", "Find channel", e);
            }
            Log.i("PSV_Notification", "channel: ");

            if (channel == null) {
                channel = new NotificationChannel("PSVKidsGames", Notification.channelName, NotificationManager.IMPORTANCE_DEFAULT);
                // Configure the notification channel.
                channel.setDescription(Notification.channelName);
                // Register a channel in the system
                notificationManager.createNotificationChannel(channel);
                Log.i("PSV_Notification", "createNotificationChannel: ");
            } else {
                channel.setName(Notification.channelName);
                // Registering again updates the name of the existing channel.
                notificationManager.createNotificationChannel(channel);
            }
        } else {
            // Before Android O, no channel is needed and the manager comes from the older
            // string-keyed lookup.
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }


        if (notificationManager == null)
                return;

        NotificationCompat.Builder builder = BuildNotify(context, notifyBundleInfo);
        // The id is the message's hash, so posting the same text again replaces the earlier
        // notification instead of adding a second one.
        notificationManager.notify(notifyBundleInfo.message.hashCode(), builder.build());
        Log.i("PSV_Notification", "notify: ");
        // сообщаем итоги показа
        notifyBundleInfo.onShown(context);
    }

    /**
     * The NotificationInfo arrives serialized inside a bundle extra, and both keys are
     * NotificationInfo.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        boolean shown = false;
        try {
            if (intent != null) {
                Bundle intentBundle = intent.getBundleExtra("NotificationInfo");
                if (intentBundle != null) {
                    NotificationInfo notifyBundleInfo = (NotificationInfo) intentBundle.getSerializable("NotificationInfo");
                    if (notifyBundleInfo != null) {
                        if (Notification.isBlockShowNow) {
                            notifyBundleInfo.onShown(getApplicationContext());
                            Log.w("PSV_Notification", "showNotification is Blocked by application!");
                        } else {
                            Log.i("PSV_Notification", "onHandleIntent: builder");
                            // Every notification this service posts uses id 1, so a later one
                            // replaces the one still showing.
                            startForeground(1, BuildNotify( getApplicationContext(), notifyBundleInfo).build());
                            Log.i("PSV_Notification", "onHandleIntent: startForeground");
                            notifyBundleInfo.onShown(getApplicationContext());
                            // onShown is reported before the minute-long pause, and false keeps
                            // the notification visible after the service leaves the foreground.
                            StopForegroundWithPause( false );
                            Log.i("PSV_Notification", "onHandleIntent: stopForeground");
                            shown = true;
                        }
                    }
                } else {
                    Log.e("PSV_Notification", "NotifyShow onReceive notifyBundleInfo = null");
                }
            } else {
                Log.e("PSV_Notification", "NotifyShow onReceive intent = null");
            }
        } catch (Exception e) {
            Log.e("PSV_Notification", "NotifyShow ", e);
        }

        // shown stays false when the intent or info was missing, the show was blocked, or
        // something threw; if the throw came after startForeground, for example in onShown, the
        // empty notification replaces the posted one and is removed after the pause.
        if (!shown) {
            // пустое уведомление переднего плана, затем пауза и снятие
            try {
                startForeground(1, new NotificationCompat.Builder(getApplicationContext(), "PSVKidsGames").build());
                Log.i("PSV_Notification", "onHandleIntent: builder startForeground");
            } catch (Exception e) {
                Log.e("PSV_Notification", "NotifyShow empty", e);
            }
            StopForegroundWithPause( true );
            Log.i("PSV_Notification", "onHandleIntent: end stopForeground");
        }
    }
}
