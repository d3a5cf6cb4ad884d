package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's message entry point: it logs, under the tag "UnityPlayer", what
 * the named GameObject's method would receive.
 */
public class UnityPlayer {

  /**
   * Only logs here; Unity calls the named GameObject's method.
   */
  public static void UnitySendMessage(String gameObject, String methodName, String message) {
    Log.i("UnityPlayer", gameObject + "." + methodName + ": " + message);
  }
}
