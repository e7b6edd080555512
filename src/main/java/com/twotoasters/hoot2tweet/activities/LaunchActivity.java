package com.twotoasters.hoot2tweet.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.androauth.oauth.OAuth10Request;
import com.androauth.oauth.OAuth20Token;
import com.androauth.oauth.OAuthRequest;
import com.twotoasters.android.hoot.HootResult;
import com.twotoasters.hoot2tweet.HootieApplication;
import com.twotoasters.hoot2tweet.R;
import com.twotoasters.hoot2tweet.customview.FontView;
import com.twotoasters.hoot2tweet.customview.Hootie;
import com.twotoasters.hoot2tweet.fragments.LoginFragment;
import com.twotoasters.hoot2tweet.listeners.LoginListener;
import com.twotoasters.hoot2tweet.twitterapi.VerifyCredentials;
import com.twotoasters.hoot2tweet.utils.JSONDeserializer;
import com.twotoasters.hoot2tweet.utils.NetworkHelper;
import com.twotoasters.hoot2tweet.utils.ToastHelper;
import com.twotoasters.hoot2tweet.utils.TwitterHelper;

/**
 * Launch screen. It checks a stored access token against Twitter, then opens MainActivity or shows
 * the login fragment.
 */
public class LaunchActivity extends SherlockFragmentActivity implements LoginListener {
    /**
     * Just for defining the log tag
     */
    static final String TAG = "LaunchActivity";
    /**
     * To get the Login fragment if it's currently attached
     */
    LoginFragment loginFragment;
    /**
     * Fragment tag sent to SupportFragmentManager to attach login fragment;
     */
    private final String LOGIN_FRAGMENT = "loginFragment";

    /**
     * A boolean to prevent the app stopping because of timeouts if the process has already finished
     */
    boolean requestFinished = false;
    /**
     * The running timeout, cancelled when a new one starts and on pause
     */
    CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        getSupportActionBar().hide();

    }

    /**
     * Gets the twitterHelper instance from the HootieApplication
     *
     * @return {@link com.twotoasters.hoot2tweet.utils.TwitterHelper}
     */
    private TwitterHelper getTwitterHelper() {
        return HootieApplication.getInstance().getTwitterHelper();
    }

    /**
     * Just like the name says, it logs the user in if it already has an access token
     */
    public void login() {


        // The offline check runs first so no request is sent without a network.
        if (!NetworkHelper.isNetworkOnline(this)) {


            notOnline();

        } else if (getTwitterHelper().getExistingAccessToken().getAccessToken() != null) {
            // A stored token still has to be verified before the app enters the main screen.
            OAuth10Request request = getTwitterHelper().apiVerifyCredentials(null, new OAuthRequest.OnRequestCompleteListener() {


                @Override
                public void onSuccess(HootResult hootResult) {
                    // Set before handling so the running timeout does not switch to the offline
                    // screen.
                    requestFinished = true;
                    JSONDeserializer<VerifyCredentials> deserializer = new JSONDeserializer<VerifyCredentials>(VerifyCredentials.class);
                    VerifyCredentials userData = deserializer.getDeserializedResult(hootResult.getResponseString());

                    // A null result means the response could not be parsed, so the user has to log
                    // in again.
                    if (userData != null) {
                        HootieApplication.getInstance().setAppUser(userData);

                        launchMain();
                    } else {
                        releaseTheLogin();
                    }

                }

                @Override
                public void onFailure(HootResult hootResult) {
                    requestFinished = true;

                    // A failure may come from losing the connection, so it is checked again before
                    // reading the code.
                    if (!NetworkHelper.isNetworkOnline(LaunchActivity.this)) {


                        notOnline();

                    } else {


                        int code = hootResult.getResponseCode();
                        switch (code) {
                            // On 503 it retries by calling login() again, which sends a new
                            // request and starts a new timer.
                            case 503:
                                login();

                                break;

                            // On 429 (rate limited) it continues with the user data already in
                            // preferences.
                            case 429:
                                ToastHelper.postToast(R.string.loading_user_not_updated);
                                launchMain();
                                break;

                            // Any other code is treated as a failed login.
                            default:
                                Toast.makeText(LaunchActivity.this, LaunchActivity.this.getResources().getString(R.string.login_failed), Toast.LENGTH_LONG).show();
                                releaseTheLogin();
                                break;
                        }//switch


                    }
                }

                @Override
                public void onNewAccessTokenReceived(OAuth20Token oAuth20Token) {

                }
            });

            request.get();
            // The timer starts only after the request has been sent, and replaces any earlier one.
            if (timer != null) {
                timer.cancel();
            }
            timer = timeOut().start();

        } else {
            releaseTheLogin();
        }


    }

    /**
     * Creates a 30 second timer that shows the offline state if the request hasn't finished by then
     */

    public CountDownTimer timeOut() {

        // Resets the flag so this timer only reacts to the request just sent.
        requestFinished = false;

        // The interval equals the 30000 ms duration, so onTick does nothing useful and only
        // onFinish matters.
        return new CountDownTimer(30000, 30000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                if (!requestFinished) {

                    notOnline();

                }
            }
        };

    }


    /**
     * replace() leaves exactly one fragment in the container, tagged LOGIN_FRAGMENT.
     */
    private void releaseTheLogin() {


        loginFragment = loginFragment == null ? loginFragment = new LoginFragment() : loginFragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout_launch, new LoginFragment(), LOGIN_FRAGMENT).commit();
    }


    /**
     * Removes the fragment from the layout if it's attached
     */
    private void removeLoginFragment() {
        // Looked up by container id, so whatever fragment fills the container is removed.
        Fragment login = getSupportFragmentManager().findFragmentById(R.id.frame_layout_launch);
        if (login != null) {
            getSupportFragmentManager().beginTransaction().remove(login).commit();
        }
    }

    /**
     * This is just a login callback interface which is being fired when a login fragment is being used
     *
     * @param loginSuccess boolean which indicates if the login was successful
     */

    @Override
    public void setLoginSuccess(boolean loginSuccess) {
        // The container is cleared before either branch runs.
        removeLoginFragment();
        if (loginSuccess) {
            login();
        } else {
            releaseTheLogin();
        }
    }

    /**
     * starts the {@link MainActivity} and stops this one
     */
    private void launchMain() {

        Intent launchMain = new Intent(this, MainActivity.class);
        startActivity(launchMain);
        // finish() keeps Back in MainActivity from returning to this screen.
        finish();
    }

    @Override
    public void notOnline() {

        // The login fragment would cover the offline message, so it is removed.
        removeLoginFragment();

        final Hootie hootie = (Hootie) findViewById(R.id.hootie);
        hootie.sleepHootie();
        final FontView loading = (FontView) findViewById(R.id.text_view_loading);
        loading.setText(getString(R.string.loading_no_connection));

        findViewById(R.id.text_view_loading_tap).setVisibility(View.VISIBLE);

        // A tap retries only when the network is back; otherwise the view stays in its sleep
        // state.
        hootie.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                hootie.wakeUpHootie();
                if (NetworkHelper.isNetworkOnline(LaunchActivity.this)) {
                    login();
                    loading.setText(getString(R.string.loading));
                    findViewById(R.id.text_view_loading_tap).setVisibility(View.GONE);
                    hootie.wakeUpHootie();
                } else {
                    hootie.sleepHootie();
                }

            }
        });

    }

    @Override
    protected void onPause() {
        // Sets the fade animation used when leaving this activity.
        this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // Pending requests and their timeout are cancelled on pause. onResume calls login() again.
        getTwitterHelper().cancelAllRequests();
        if (timer != null) {
            timer.cancel();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        final Hootie hootie = (Hootie) findViewById(R.id.hootie);
        hootie.wakeUpHootie();
        // Runs on every resume, so returning to this activity checks the token again.
        login();

        super.onResume();
    }

}
