/*
 * Extends the Unity player activity so that notification intents reaching a running instance are
 * handled, not dropped. onCreate quits any existing player before the base setup, and onNewIntent
 * handles each new intent in one of two ways. A locally shown notification's intent is only
 * stored. A push message's extras are first forwarded to Firebase's forwarding service, then
 * stored. Storing through setIntent lets later getIntent calls see the newest notification instead
 * of the launch intent.
 */
package com.lornevan.notification;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Нужно вызывать setIntent при получении onNewIntent
 */
public class FirebaseUnityActivity extends UnityPlayerActivity {
    /**
     * Any player left in the inherited field is quit and cleared before the base onCreate runs, so
     * setup starts without one; a failure here is only logged and creation continues.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        try {
            if( mUnityPlayer != null ) {
                mUnityPlayer.quit();
                mUnityPlayer = null;
            }
        }
        catch( Exception e) {
            Log.e("PSV_Notification", "onCreate", e);
        }
        super.onCreate(bundle);
    }

    @Override protected void onNewIntent( Intent intent ) {
        try {
            // Intents with this action have nothing to forward, so they are stored and handling
            // ends.
            if ("com.lornevan.notification.SHOW_NEW".equals(intent.getAction())) {
                setIntent(intent);
                return;
            }


            Bundle extras = intent.getExtras();
            if (extras == null) return;


            String messageId = extras.getString("google.message_id");
            if( messageId == null ) {
                messageId = extras.getString("message_id"); // reserve option
            }

            if (messageId != null) { // starts top forwarding
                try {
                    // The service is looked up by name, so a missing Firebase messaging library
                    // only logs an error; the copy carries the original extras and data under the
                    // receive action.
                    Class<?> msgForwClass = Class.forName("com.google.firebase.messaging.MessageForwardingService");  // for Firebase
                    Intent msgIntent = new Intent(this, msgForwClass);
                    msgIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
                    msgIntent.putExtras(intent);
                    msgIntent.setData(intent.getData());
                    startService(msgIntent);
                } catch (ClassNotFoundException e) {
                    Log.e("PSV_Notification", "MessageForwardingService", e);
                }
            }

            // Stored even when no message id was found.
            setIntent(intent);
        }
        catch( Exception e) {
            Log.e("PSV_Notification", "onNewIntent", e);
        }
    }
}
