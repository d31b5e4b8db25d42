/*
 * Connects Facebook login, logout and profile lookup to native callbacks. Each request carries a
 * native action handle, runs on the UI thread of Activity.instance, and reports back through the
 * matching native method with that handle. Login is asynchronous: logIn stores its handle in
 * logInAction, and the result reaches the shared callbackManager through onActivityResult. The
 * callback registered in onCreate then clears the handle and reports success, cancel or error, so
 * onCreate must run first and the activity must forward its results.
 */
package com.evrevel.ext;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.evrevel.Activity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

import org.json.JSONObject;

public class Facebook
{
	final static String TAG = Facebook.class.getSimpleName();
	@Retention(RetentionPolicy.SOURCE)
	@interface Error {
		/**
		 * The only error code sent to native code; SDK errors are not mapped to finer codes.
		 */
		static int UNKNOWN = 1;
	}
	static CallbackManager callbackManager = CallbackManager.Factory.create();
	/**
	 * Handle of the pending login, where 0 means none is pending, so 0 cannot serve as a real
	 * handle.
	 */
	static long logInAction = 0;
	static native void onLogIn(long action, String userId, String token);
	static native void onLogInCancelled(long action);
	static native void onLogInError(long action, int error);
	static native void onLogOut(long action);
	static native void onGetProfileError(long action, int error);
	static native void onGetProfile(long action, String id, String firstName, String lastName, String email, String gender, int minAge, int maxAge);
	static native void onGetProfileCancelled(long action);
	static void onCreate()
	{
		// callbacks
		LoginManager.getInstance().registerCallback(
			callbackManager,
			new FacebookCallback<LoginResult>() {
				@Override public void onSuccess(LoginResult loginResult) {
					// Callbacks that arrive with no pending login are dropped, and the handle is
					// cleared before the native call, so each login gets at most one answer.
					if (logInAction != 0)
					{
						long action = logInAction;
						logInAction = 0;
						// Reads the token the SDK now holds as current rather than the one inside
						// loginResult.
						AccessToken accessToken = AccessToken.getCurrentAccessToken();
						onLogIn(action, accessToken.getUserId(), accessToken.getToken());
					}
				}
				@Override public void onCancel() {
					if (logInAction != 0)
					{
						long action = logInAction;
						logInAction = 0;
						onLogInCancelled(action);
					}
				}
				@Override public void onError(FacebookException exception) {
					if (logInAction != 0)
					{
						long action = logInAction;
						logInAction = 0;
						onLogInError(action, Error.UNKNOWN);
					}
				}
			}
		);
		// refresh
		AccessToken.refreshCurrentAccessTokenAsync();
	}
	// login
	static void logIn(final long action, final String[] permissions)
	{
		Activity.instance.runOnUiThread(
			new Runnable()
			{
				@Override public void run()
				{
					// A second login while one is pending throws on the UI thread instead of
					// overwriting the pending handle.
					if (logInAction != 0) {
						throw new RuntimeException();
					}
					logInAction = action;
					LoginManager manager = LoginManager.getInstance();
					// Clears any current session before starting a new login with the requested
					// read permissions.
					manager.logOut();
					manager.logInWithReadPermissions(Activity.instance, Arrays.asList(permissions));
				}
			}
		);
	}
	static public boolean onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Returns whether the SDK handled the result, and the login callbacks registered in
		// onCreate fire from inside this call.
		return callbackManager.onActivityResult(requestCode, resultCode, intent);
	}
	// logout
	static void logOut(final long action)
	{
		Activity.instance.runOnUiThread(
			new Runnable()
			{
				@Override public void run()
				{
					LoginManager.getInstance().logOut();
					// Reported as done right after logOut returns, and there is no failure path.
					onLogOut(action);
				}
			}
		);
	}
	// profile
	static void getProfile(final long action)
	{
		Activity.instance.runOnUiThread(
			new Runnable() {
				public void run() {
					AccessToken accessToken = AccessToken.getCurrentAccessToken();
					// With no token or an expired one, no request is made and native code is told
					// the lookup was cancelled.
					if (accessToken != null && !accessToken.isExpired())
					{
						Bundle params = new Bundle();
						// Fields absent from the reply come back as empty strings through
						// optString.
						params.putString("fields", "id,first_name,last_name,email,gender,age_range");
                        
						// executeAsync returns at once, so the native profile callback arrives
						// later, after this Runnable has finished.
						new GraphRequest(accessToken, "me", params, null, new GraphRequest.Callback() {
							@Override
							public void onCompleted(GraphResponse response) {
								if (response.getError() != null) {
                                    onGetProfileError(action, Error.UNKNOWN);
								} else {
                                    JSONObject jsonObject = response.getJSONObject();
                                    String id = jsonObject.optString("id");
                                    String firstName = jsonObject.optString("first_name");
                                    String lastName = jsonObject.optString("last_name");
                                    String email = jsonObject.optString("email");
                                    String gender = jsonObject.optString("gender");
                                    JSONObject ageRangeObject = jsonObject.optJSONObject("age_range");
                                    int minAge = 0;
                                    int maxAge = 0;
                                    // A missing age_range or bound leaves the value 0; e.g.
                                    // {"min":21} gives minAge 21 and maxAge 0.
                                    if (ageRangeObject != null) {
                                        minAge = ageRangeObject.optInt("min");
                                        maxAge = ageRangeObject.optInt("max");
                                    }
                                    onGetProfile(action, id, firstName, lastName, email, gender, minAge, maxAge);
								}
							}
						}).executeAsync();
					} else {
						onGetProfileCancelled(action);
					}
				}
			}
		);
	}
}
