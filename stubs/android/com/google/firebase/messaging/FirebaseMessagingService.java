/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService
 * (com.google.firebase.messaging), which no reachable registry serves as a usable jar. It is a
 * plain Android Service that nothing binds to; a push reaches it when onMessageReceived is called
 * with a RemoteMessage, as a test does in place of the push server.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onMessageReceived(RemoteMessage remoteMessage) { }
}
