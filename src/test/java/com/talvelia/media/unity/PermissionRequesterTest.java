/*
 * Tests PermissionRequester against Robolectric's recorded dialog. requestAndAnswer makes the
 * request and idles the main looper so the dialog starts. It then answers with
 * UnityHostExample.answer, idles again so the answer is handled, and returns the first message
 * sent. The checks cover which permissions the message lists and the removal of the request's
 * fragment.
 */
package com.talvelia.media.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.talvelia.media.example.UnityHostExample;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {
    /**
     * Results passed to requestAndAnswer apply to these permissions by index.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test gets a fresh activity for PermissionRequester and an empty static message
        // queue.
        UnityPlayer.currentActivity = activity;
        UnityPlayer.messages.clear();
    }

    private String[] requestAndAnswer(int... results) throws Exception {
        assertTrue(PermissionRequester.request("Host", "OnPermissions", PERMISSIONS));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, UnityHostExample.answer(PERMISSIONS, results));
        shadowOf(Looper.getMainLooper()).idle();
        return UnityPlayer.messages.poll();
    }

    @Test
    public void messageHoldsExactlyTheGrantedPermissionsAndFragmentRemovesItself() throws Exception {
        String[] message = requestAndAnswer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);

        // RECORD_AUDIO was denied, so the message lists CAMERA alone; no fragment is left on the
        // activity afterwards.
        assertArrayEquals(new String[] {"Host", "OnPermissions", Manifest.permission.CAMERA}, message);
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void answerDenyingAllSendsEmptyMessage() throws Exception {
        String[] message = requestAndAnswer(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);

        // With nothing granted, the message is an empty string, not null.
        assertArrayEquals(new String[] {"Host", "OnPermissions", ""}, message);
    }
}
