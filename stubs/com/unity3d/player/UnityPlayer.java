package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer (the host program is not rebuilt here). The game's
 * activity is set in currentActivity, and each UnitySendMessage is printed and kept in order, as
 * "gameObject.method(message)", for the caller to read.
 */
public class UnityPlayer {
  public static Activity currentActivity;
  public static final List<String> messages = new ArrayList<String>();

  /**
   * This stub delivers nothing to any game object, unlike Unity, which calls the named method on
   * it.
   */
  public static void UnitySendMessage(String gameObject, String method, String message) {
    String line = gameObject + "." + method + "(" + message + ")";
    System.out.println("UnitySendMessage " + line);
    synchronized (messages) {
      messages.add(line);
    }
  }
}
