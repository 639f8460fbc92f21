package com.talvelia.media.unity;

import com.unity3d.player.UnityPlayer;

/**
 * Requests permissions by adding a headless PermissionFragment to the Unity activity.
 */
public class PermissionRequester {
  /**
   * True means only that the transaction was committed; the grant result reaches Unity later.
   * Container id 0 adds the fragment without a view.
   */
  public static boolean request(String unityObjectName, String methodName, String... permissions) {
    boolean success = false;
    try {
      UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(
              0, PermissionFragment.newInstance(unityObjectName, methodName, permissions)
      ).commit();
      success = true;
    } catch (Throwable e) {
      // Any failure is reported to the caller as false
    }
    return success;
  }
}
