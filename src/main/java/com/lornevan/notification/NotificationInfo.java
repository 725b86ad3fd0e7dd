/*
 * Carries one notification's text, link, launch extra, background and style to the posting code,
 * and records whether it was shown. Being Serializable lets NotifyShowService receive it inside a
 * Bundle extra.
 */
package com.lornevan.notification;

import android.content.Context;

import java.io.Serializable;

/**
 * One local notification as the game describes it.
 */
public class NotificationInfo implements Serializable {
    public String title = "";
    public String message = "";
    public String urlContent = "";
    public String intentInfo = "";
    public String backgroundName = "";
    public int styleId;
    public int visibleIcon;
    public int sound;

    /**
     * Records the outcome of the show under the notification's id (the message hash): true when it
     * was posted, false when the application blocked it.
     */
    public void onShown(Context context) {
        // The key is the message hash, which is also the posted id, so infos with equal messages
        // share one record; apply writes asynchronously.
        context.getSharedPreferences("PSV_Notification", Context.MODE_PRIVATE).edit()
                .putBoolean(String.valueOf(message.hashCode()), !Notification.isBlockShowNow)
                .apply();
    }
}
