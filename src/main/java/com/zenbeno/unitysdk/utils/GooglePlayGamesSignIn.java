/*
 * Signs the player in to Google Play Games, first silently and, if that fails, through the
 * interactive sign-in screen, whose result comes back through onActivityResult. A boolean in the
 * activity's preferences gates the whole flow. It defaults to enabled, and a failed interactive
 * sign-in turns it off, so later signInSilently calls return at once. All calls use the activity
 * from SDKProxyHelper.getActivity() and the default games sign-in options; signOut ends the
 * session without touching that preference.
 */
package com.zenbeno.unitysdk.utils;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.zenbeno.unitysdk.SDKProxyHelper;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GooglePlayGamesSignIn {
    /**
     * Preference key; a missing value means sign-in is enabled.
     */
    private static final String USE_GOOGLE_GAME_SIGNIN = "GTUseGooglePlayGamesSignIn";

    /**
     * Request code used by startSignInIntent; the host activity must forward results for it to
     * onActivityResult.
     */
    public static final int RC_GAMES_SIGN_IN = 10004;

    public static void signInSilently(){

        boolean isAutoSignIn = SDKProxyHelper.getActivity().getPreferences( Context.MODE_PRIVATE )
                .getBoolean( USE_GOOGLE_GAME_SIGNIN, true );

        if(!isAutoSignIn){
            Trace.debug("ZenbeNoSDKPlugin", "Not Use Google Play Game SignIn");
            return;
        }

        GoogleSignInOptions gsiOptions = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;

        // The account from an earlier sign-in, or null if there is none; holding all the games
        // scopes counts as already signed in.
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(SDKProxyHelper.getActivity());

        //  判断是否登入
        if (GoogleSignIn.hasPermissions(signInAccount, gsiOptions.getScopeArray())) {
            //  已经登入过
            Trace.debug("ZenbeNoSDKPlugin", "GooglePlayGames SignIn Success");

        } else {
            //  未登入过
            GoogleSignInClient signInClient = GoogleSignIn.getClient(SDKProxyHelper.getActivity(), gsiOptions);

            //  背景登陆（不需玩家确认）
            Task<GoogleSignInAccount> signInTask = signInClient.silentSignIn();
            // The listener is tied to the activity, so it is removed if the activity stops before
            // the task completes.
            signInTask.addOnCompleteListener(SDKProxyHelper.getActivity(),new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull  Task<GoogleSignInAccount> task) {
                    if (task.isSuccessful()) {
                        //  背景登入成功
                        Trace.debug("ZenbeNoSDKPlugin", "GooglePlayGames SignIn Success");

                    } else {
                        //  背景登入失败，那么改成执行带有提示的登陆
                        startSignInIntent();
                    }
                }
            });
        }
    }

    public static void startSignInIntent() {

        Intent intent = GoogleSignIn.getClient(SDKProxyHelper.getActivity(),
                GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).getSignInIntent();

        SDKProxyHelper.getActivity().startActivityForResult(intent, RC_GAMES_SIGN_IN);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // requestCode and resultCode are not consulted; the result is read from the intent alone,
        // and a null result ends the call with nothing changed.
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);

        if (result == null) {
            return;
        }
        if(result.isSuccess()) {
            Trace.debug("ZenbeNoSDKPlugin", "GooglePlayGames SignIn Success");

        }else{
            Trace.debug("ZenbeNoSDKPlugin", "GooglePlayGames SignIn Not Success: " + result.getStatus().getStatusMessage() ) ;
            // commit writes the preference synchronously; once it is false, signInSilently skips
            // sign-in until something sets the key back to true.
            SDKProxyHelper.getActivity().getPreferences( Context.MODE_PRIVATE ).edit()
                    .putBoolean( USE_GOOGLE_GAME_SIGNIN, false ).commit();
        }
    }

    public static void signOut(){
        GoogleSignInOptions gsiOptions = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;

        GoogleSignInClient signInClient = GoogleSignIn.getClient(SDKProxyHelper.getActivity(), gsiOptions);

        Task<Void> signOutTask = signInClient.signOut();

        // The completion handler only logs and does not tell success from failure.
        signOutTask.addOnCompleteListener(SDKProxyHelper.getActivity(), new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Trace.debug( "ZenbeNoSDKPlugin", "GooglePlayGames SignOut" );
            }
        });
    }
}
