package com.unity3d.player;

import android.app.Activity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which only the Unity engine brings. It holds
 * just what the plug-in calls. Messages are printed and handed on through {@link #messages} to
 * whoever plays Unity's part (the example, the tests). The plug-in's jar leaves this class out.
 */
public class UnityPlayer {
    public static Activity currentActivity;
    /** Each message as {object, method, message}, in the order they were sent. */
    public static final BlockingQueue<String[]> messages = new LinkedBlockingQueue<String[]>();

    public static void UnitySendMessage(String objectName, String methodName, String message) {
        System.out.println("UnitySendMessage " + objectName + "." + methodName + "(\"" + message + "\")");
        messages.add(new String[] {objectName, methodName, message});
    }
}
