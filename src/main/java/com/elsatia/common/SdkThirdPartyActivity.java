/*
 * Adds Facebook login to SdkBaseActivity. In onCreate it registers itself as the LoginManager
 * callback, and onActivityResult hands results to the CallbackManager, which then calls onSuccess,
 * onCancel or onError. Every outcome is reduced to two hooks, onFbLoginSuccess(id, name) and
 * onFbLoginFail, which subclasses override and whose base bodies are empty. doFbLogin logs out
 * first and then asks only for public_profile.
 */
package com.elsatia.common;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class SdkThirdPartyActivity extends SdkBaseActivity implements FacebookCallback<LoginResult> {

    private CallbackManager _fbCallbackManager;
    private ProfileTracker mProfileTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _fbCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(_fbCallbackManager, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the login activity's result never reaches the Facebook SDK, and
        // none of the callbacks below fire.
        _fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSuccess(LoginResult loginResult) {

        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // The result counts as a success only when a current token exists and has not expired.
        // Otherwise it is reported as a failure.
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if (isLoggedIn) {

            // The profile may not be loaded yet. The tracker waits for the first profile change,
            // stops itself, and only then reports the login.
            if (Profile.getCurrentProfile() == null) {
                // Wait for the profile to load before reporting success
                mProfileTracker = new ProfileTracker() {
                    @Override
                    protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                        Log.v("facebook - profile", currentProfile.getFirstName());
                        mProfileTracker.stopTracking();
                        // The user id comes from the token. The name falls back to "A Player" when
                        // the profile has none.
                        onFbLoginSuccess(accessToken.getUserId(), currentProfile.getName() != null ? currentProfile.getName() : "A Player");
                    }
                };
                mProfileTracker.startTracking();
            } else {
                Profile profile = Profile.getCurrentProfile();
                Log.v("facebook - profile", profile.getFirstName());
                onFbLoginSuccess(accessToken.getUserId(), profile.getName() != null ? profile.getName() : "A Player");
            }

        } else {
            onFbLoginFail();
        }
    }

    @Override
    public void onCancel() {
        onFbLoginFail();
    }

    @Override
    public void onError(FacebookException exception) {
        // The error message is logged before the failure hook runs.
        Log.d("Free", exception.getMessage());

        onFbLoginFail();
    }

    public void doFbLogin() {
        // Logging out first clears the current token, so the next result comes from a fresh login.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
    }

    /**
     * Both hooks have empty bodies here. Subclasses such as SdkBindActivity override them to act
     * on the result.
     */
    public void onFbLoginSuccess(String id, String name) {}

    public void onFbLoginFail() {}
}
