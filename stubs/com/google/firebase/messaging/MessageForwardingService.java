// Stand-in for the push-messaging service that takes forwarded messages; it handles none.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MessageForwardingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
