/*
 * Headless fragment that keeps a Unity object name, a method name and a permission list in its
 * arguments, requests those permissions when started, and reports the granted ones to Unity as one
 * comma-separated string. It then removes itself from its fragment manager.
 */
package com.talvelia.media.unity;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Requests permissions and sends the granted ones to Unity.
 */
public class PermissionFragment extends Fragment {
  private static final String UNITY_OBJECT_NAME = "unityObjectName";
  private static final String METHOD_NAME = "methodName";
  private static final String PERMISSIONS = "permissions";
  private static final int REQUEST_CODE = 100;

  /**
   * The values are stored in the argument Bundle rather than in fields, so they are still there if
   * the framework recreates the fragment.
   */
  public static Fragment newInstance(String unityObjectName, String methodName, String... permissions) {
    Fragment fragment = new PermissionFragment();
    Bundle args = new Bundle();
    args.putString(UNITY_OBJECT_NAME, unityObjectName);
    args.putString(METHOD_NAME, methodName);
    args.putStringArray(PERMISSIONS, permissions);
    fragment.setArguments(args);
    return fragment;
  }

  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public void onStart() {
    super.onStart();
    String[] permissions = getArguments().getStringArray(PERMISSIONS);
    // With no permission array nothing is requested, so no result callback and no Unity message
    // follow.
    if (permissions != null) {
      requestPermissions(permissions, REQUEST_CODE);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    if (requestCode == REQUEST_CODE && getArguments() != null) {
      StringBuilder sb = new StringBuilder();
      // The bound is the shorter array; if both are empty, an empty string is sent. Example:
      // CAMERA and RECORD_AUDIO with GRANTED and DENIED give just the CAMERA permission name, with
      // no comma.
      for (int i = 0; i < Math.min(permissions.length, grantResults.length); ++i) {
        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
          if (sb.length() > 0) {
            sb.append(',');
          }
          sb.append(permissions[i]);
        }
      }
      UnityPlayer.UnitySendMessage(
              getArguments().getString(UNITY_OBJECT_NAME),
              getArguments().getString(METHOD_NAME),
              sb.toString());
      // The fragment is removed only after Unity has the reply.
      getFragmentManager().beginTransaction().remove(this).commit();
    }
  }
}
