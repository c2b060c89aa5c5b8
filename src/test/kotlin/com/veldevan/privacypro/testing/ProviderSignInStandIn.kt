package com.veldevan.privacypro.testing

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.login.LoginClient
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for Google's and Facebook's side of "Continue with Google / Facebook" (their sign-in
 * activities and servers, which this machine lacks). The app starts the real SDKs' sign-in
 * activity for a result; [answer] finds that request and answers it the way the provider would
 * for [email]: with a token from the stand-in backend's `POST /__stub/oauth/token` (which the
 * backend then accepts), packed as the SDK reads it (Google: a GoogleSignInAccount with the ID
 * token; Facebook: its LoginClient.Result with the access token). The app's own code (the SDK
 * calls, its callbacks, the token exchange and the MFA step) runs unchanged.
 *
 * Tied to play-services-auth 20.7.0 (`GoogleSignInAccount.zab` parses an account from JSON) and
 * facebook-login 17 (the request travels in the activity intent).
 */
object ProviderSignInStandIn {
    // LoginFragment's keys (internal to the SDK): the request in, the result out.
    private const val FACEBOOK_REQUEST_KEY = "com.facebook.LoginFragment:Request"
    private const val FACEBOOK_RESULT_KEY = "com.facebook.LoginFragment:Result"
    private const val GOOGLE_SIGN_IN_ACTIVITY = "com.google.android.gms.auth.api.signin.internal.SignInHubActivity"

    /** Answers a pending Google or Facebook sign-in of [activity]; false when none is pending. */
    fun answer(activity: Activity, email: String, name: String = "Test User"): Boolean {
        val shadow = shadowOf(activity)
        val started = shadow.peekNextStartedActivityForResult() ?: return false
        val request = started.intent
        val data = when (request.component?.className) {
            GOOGLE_SIGN_IN_ACTIVITY -> googleResult(StubServer.oauthToken("google", email, name), email, name)
            FacebookActivity::class.java.name -> facebookResult(request, StubServer.oauthToken("facebook", email, name))
            else -> return false
        }
        shadow.nextStartedActivityForResult
        shadow.receiveResult(request, Activity.RESULT_OK, data)
        return true
    }

    private fun googleResult(tokens: JSONObject, email: String, name: String): Intent {
        val account = GoogleSignInAccount.zab(
            JSONObject()
                .put("id", tokens.optString("id_token").hashCode().toString())
                .put("tokenId", tokens.getString("id_token"))
                .put("email", email)
                .put("displayName", name)
                .put("expirationTime", (System.currentTimeMillis() / 1000 + 3600).toString())
                .put("obfuscatedIdentifier", email.hashCode().toString())
                .put("grantedScopes", JSONArray().put("email").put("profile").put("openid"))
                .toString(),
        )
        return Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
    }

    private fun facebookResult(started: Intent, tokens: JSONObject): Intent {
        val extras = started.getBundleExtra(FACEBOOK_REQUEST_KEY)!!
        extras.classLoader = LoginClient.Request::class.java.classLoader
        @Suppress("DEPRECATION")
        val loginRequest = extras.getParcelable<LoginClient.Request>("request")!!
        val now = Date()
        val token = AccessToken(
            tokens.getString("access_token"), FacebookSdk.getApplicationId(), "stub-user",
            loginRequest.permissions, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
            Date(now.time + 3_600_000), now, Date(now.time + 3_600_000),
        )
        return Intent().putExtra(FACEBOOK_RESULT_KEY, LoginClient.Result.createTokenResult(loginRequest, token))
    }
}
