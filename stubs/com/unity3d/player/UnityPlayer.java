/*
 * Stand-in for the Unity engine's UnityPlayer (the Unity SDK is not served here): only the
 * receiving end of UnitySendMessage. Each call is kept in order in sentMessages and printed as one
 * line, so a test or the start example can see what the plug-in told the game.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    /** Each call as {gameObject, methodName, message}, oldest first. */
    public static final List<String[]> sentMessages =
            Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        sentMessages.add(new String[] {gameObject, methodName, message});
        System.out.println("UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
    }
}
