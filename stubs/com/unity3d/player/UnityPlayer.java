/*
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here. It holds the activity
 * that Unity would run the game in, and keeps (and prints) every message the plug-in sends to the
 * game's objects, so an example or test can play the engine's part.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;

	/** Every message sent, as "gameObject.method:message", oldest first. */
	public static final List<String> sentMessages = new ArrayList<String>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String sent = gameObject + "." + method + ":" + message;
		synchronized (sentMessages) {
			sentMessages.add(sent);
			sentMessages.notifyAll();
		}
		System.out.println("UnitySendMessage " + sent);
	}
}
