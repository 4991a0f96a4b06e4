// Stand-in for Unity's UnityPlayer: the host engine can't be had here. There is no scene, so
// UnitySendMessage records each message (game object, method, message) for the example's output
// and the tests to read.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static final List<String[]> sentMessages = new ArrayList<String[]>();

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        sentMessages.add(new String[] { gameObject, method, message });
    }
}
