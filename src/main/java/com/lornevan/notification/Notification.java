package com.lornevan.notification;

/**
 * Switches that the game sets for its local notifications.
 */
public class Notification {
    /** While set, notifications are not posted; NotificationInfo.onShown still runs. */
    public static boolean isBlockShowNow = false;

    /** Name of the PSVKidsGames channel as the user sees it. */
    public static String channelName = "Notifications";
}
