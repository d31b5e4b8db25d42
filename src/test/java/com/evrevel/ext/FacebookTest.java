/*
 * This test drives the Facebook wrapper through login, logout and profile calls on a started app.
 * It checks the activity launched for login, the callbacks reported for each id, and the refusal
 * of a second login while one is open. A profile request needs a current access token, so the test
 * sets one before the last request.
 */
package com.evrevel.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evrevel.Activity;
import com.evrevel.Host;
import com.evrevel.engine.Engine;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Date;

@RunWith(Host.class)
public class FacebookTest {
    @Test
    public void logInOutAndProfile() throws Exception {
        ActivityController<Activity> controller = Host.start();
        ShadowActivity activity = shadowOf(controller.get());
        Facebook.onCreate();
        Facebook.logIn(1L, new String[] { "email" });
        // Login opens FacebookActivity for a result on the app's activity.
        Intent login = activity.getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        // A second login while the first is still open throws instead of queueing.
        assertThrows(RuntimeException.class, () -> Facebook.logIn(2L, new String[] { "email" }));
        // A cancelled result is reported as onLogInCancelled for id 1, and onLogIn is never
        // reported.
        activity.receiveResult(login, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(1L, Engine.last("Facebook.onLogInCancelled").args[0]);
        assertNull(Engine.last("Facebook.onLogIn"));

        Facebook.logOut(3L);
        // Logout reports at once with its own id.
        assertEquals(3L, Engine.last("Facebook.onLogOut").args[0]);
        Facebook.getProfile(4L);
        // Without a current access token, a profile request is reported as cancelled.
        assertEquals(4L, Engine.last("Facebook.onGetProfileCancelled").args[0]);
        // This token expires an hour from now, so it counts as current for the profile request
        // that follows.
        AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "user",
                Arrays.asList("email"), null, null, null, new Date(System.currentTimeMillis() + 3600000), null, null));
        Facebook.getProfile(5L);
        // With a token, the profile request reports asynchronously, here as an error with id 5, so
        // the check polls for it.
        Host.await(() -> Engine.last("Facebook.onGetProfileError") != null);
        assertEquals(5L, Engine.last("Facebook.onGetProfileError").args[0]);
        assertNotNull(Engine.last("Facebook.onGetProfileCancelled"));
        Host.stop(controller);
    }
}
