/*
 * Holds a blinking logo on screen until two events have both happened, the two-second blink timer
 * and the current-user callback, and then either returns result code 200 to a calling activity or
 * opens StartActivity with selected extras. onStart resets both flags, starts the animation,
 * creates the user listener and then checks sign-in, reusing the signed-in Firebase user or
 * signing in anonymously. Each event sets its own flag and calls moveOn, and only the second one
 * to arrive gets past its check. A separate version path reads the installed versionName, fetches
 * the store version in the background and compares the two with Version. It then shows a
 * non-cancelable update dialog or continues to the sign-in check.
 */
package com.soltevik;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.soltevik.util.Listeners.OnCompletedListener;
import com.soltevik.util.Listeners.OnCurrentUserReadyListener;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class SplashActivity extends BaseActivity {

    /**
     * Milliseconds before the blink counts as done. With a 1000 ms fade and reverse repeat, that
     * is one fade out and back in.
     */
    private static final int BLINK_TIME = 2000;

    /**
     * Both flags must be true before moveOn leaves the screen, and onStart clears both so that a
     * restarted activity waits for both events again.
     */
    private boolean isAnimationCompleted = false;
    private boolean isCurrentUserReady = false;

    private ImageView logoIV;

    private FirebaseAuth mAuth;

    private OnCurrentUserReadyListener onCurrentUserReadyListener;

    /**
     * Set by the version check: latestVersion comes from the background fetch and userVersion from
     * the package info. They are compared only when both match the digit-and-dot format.
     */
    private String latestVersion;
    private String userVersion;

    private final Handler blinkHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mAuth = FirebaseAuth.getInstance();

        logoIV = (ImageView) findViewById(R.id.start_logo);
    }

    @Override
    protected void onStart() {
        super.onStart();

        isAnimationCompleted = false;
        isCurrentUserReady = false;

        animateLogo(new OnCompletedListener() {
            @Override
            public void completed(boolean isSuccessful) {
                if(isSuccessful){
                    isAnimationCompleted = true;
                    moveOn();
                }
            }
        });

        // Created before checkSignIn runs, so signInHandler gets this listener and not the
        // previous value, which is still null on the first start. Its callback is the only place
        // that sets isCurrentUserReady.
        onCurrentUserReadyListener = new OnCurrentUserReadyListener() {
            @Override
            public void currentUserUpdated() {
                isCurrentUserReady = true;
                moveOn();
            }
        };

        checkSignIn();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart blinks again and posts a new end of the blink
        blinkHandler.removeCallbacksAndMessages(null);
    }

    private void checkSignIn() {
        Log.e("Splash", "checkSignIn()");

        if(mAuth.getCurrentUser() != null){
            Log.e("user", "already signed in");
            signInHandler(mAuth.getCurrentUser(), onCurrentUserReadyListener);
        } else {
            // The listener is scoped to this activity, so the Task API drops it when the activity
            // stops.
            mAuth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if(task.isSuccessful()){
                        Log.e("signedIn", "Anonymously");
                        signInHandler(mAuth.getCurrentUser(), onCurrentUserReadyListener);
                    } else if(task.getException() != null){
                        BaseFragment.showBanner(2, getString(R.string.Error), getString(R.string.Error_signing_in_anonymously_002c_please_try_again_002c), SplashActivity.this);
                    }
                }
            });
        }
    }

    private void animateLogo(final OnCompletedListener onCompletedListener) {
        // Fades from full to zero alpha and back, repeating without end until the activity
        // finishes. The completion signal comes from the timer below, not from the animation.
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(1000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        logoIV.startAnimation(animation);

        // Posted on blinkHandler so that onStop can cancel it. Without that, a stopped activity
        // could still mark the animation complete.
        blinkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onCompletedListener.completed(true);
            }
        }, BLINK_TIME);
    }

    private void moveOn() {
        // Whichever of the two callbacks arrives second passes this check, so this method does
        // nothing on the first call.
        if(isAnimationCompleted && isCurrentUserReady) {
            // getCallingActivity is non-null only when the activity was started for a result. The
            // caller then gets code 200 and no StartActivity is opened.
            if(getCallingActivity() != null){
                setResult(200);

            } else {
                Intent passIntent = new Intent(this, StartActivity.class);
                Intent receivedIntent = getIntent();

                // Only the value "inbox" is forwarded as goTo; any other value is dropped.
                if(receivedIntent != null && receivedIntent.getStringExtra("goTo") != null){
                    switch(receivedIntent.getStringExtra("goTo")){
                        case "inbox":
                            passIntent.putExtra("goTo", "inbox");
                            break;
                    }
                }

                // At most one alert flag is forwarded, and the verification alert wins when both
                // are set.
                if(receivedIntent != null){
                    if(receivedIntent.getBooleanExtra("showEmailVerificationAlert", false)){
                        passIntent.putExtra("showEmailVerificationAlert", true);
                    } else if(receivedIntent.getBooleanExtra("showEmailNotVerifiedAlert", false)){
                        passIntent.putExtra("showEmailNotVerifiedAlert", true);
                    }
                }

                startActivity(passIntent);
            }
            // Runs in both branches, so the splash never stays in the back stack once it has moved
            // on.
            finish();
        }
    }

    /**
     * Reads this package's versionName into userVersion and then starts the background fetch. The
     * comparison and the choice between the dialog and the sign-in check happen in
     * GetLatestVersion.onPostExecute.
     */
    private void updateApp() {
        PackageManager pm = getPackageManager();
        PackageInfo pInfo = null;
        try {
            pInfo = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        userVersion = pInfo.versionName;

        new GetLatestVersion().execute();
    }

    private void showUpdateDialog() {
        // Non-cancelable, and its only button opens the store details page for this package. No
        // path from this dialog reaches checkSignIn.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.Ice_Cream_Please))
                .setMessage(getString(R.string.You_are_using_an_outdated_version_of_the_app__To_continue_002c_please_update_to_the_latest_version_))
                .setPositiveButton(getString(R.string.Update_App),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                dialog.dismiss();
                            }
                        }).setCancelable(false).show();
    }

    /**
     * Same pattern as the Version constructor: digit groups separated by single dots, so "2.10.3"
     * passes while "1." and "2.1-beta" fail. Checking first keeps the constructor from throwing.
     */
    private boolean isVerFormat(String ver){
        if (ver == null){

            return false;
        } else if (!ver.matches("[0-9]+(\\.[0-9]+)*")) {

            return false;
        } else
            return true;
    }

    /**
     * Orders dotted version strings numerically, part by part, rather than as text.
     */
    public class Version implements Comparable<Version> {

        private String version;

        public final String get() {
            return this.version;
        }

        public Version(String version) {
            if(version == null)
                throw new IllegalArgumentException("Version can not be null");
            if(!version.matches("[0-9]+(\\.[0-9]+)*"))
                throw new IllegalArgumentException("Invalid version format");
            this.version = version;
        }

        /**
         * A missing part counts as 0. For example, "1.2" against "1.10" compares 1=1 and then
         * 2<10, giving -1, and "1.0" against "1" compares 0 with a padded 0, giving 0. A null
         * argument ranks lower and gives 1.
         */
        @Override public int compareTo(Version that) {
            if(that == null)
                return 1;
            String[] thisParts = this.get().split("\\.");
            String[] thatParts = that.get().split("\\.");
            int length = Math.max(thisParts.length, thatParts.length);
            for(int i = 0; i < length; i++) {
                int thisPart = i < thisParts.length ?
                        Integer.parseInt(thisParts[i]) : 0;
                int thatPart = i < thatParts.length ?
                        Integer.parseInt(thatParts[i]) : 0;
                if(thisPart < thatPart)
                    return -1;
                if(thisPart > thatPart)
                    return 1;
            }
            return 0;
        }

        @Override public boolean equals(Object that) {
            if(this == that)
                return true;
            if(that == null)
                return false;
            if(this.getClass() != that.getClass())
                return false;
            // Equality follows compareTo, so "1.0" and "1" are equal.
            return this.compareTo((Version) that) == 0;
        }

    }

    /**
     * Fetches the store listing off the main thread and compares versions back on it. The
     * JSONObject result carries no data; it only marks completion.
     */
    private class GetLatestVersion extends AsyncTask<String, String, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {

                try {
                    Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id=com.soltevik&hl=en").get();
                    // Takes the text of the first element whose itemprop is softwareVersion. If
                    // there is no match, the exception is caught below and latestVersion keeps its
                    // previous value.
                    latestVersion = doc.getElementsByAttributeValue("itemprop","softwareVersion")
                            .first()
                            .text();

                    Log.e("PlayStoreVer", latestVersion);

                } catch (Exception e) {
                    Log.e("GetLatestVersion", "FAILED  " + e.getMessage());
                    e.printStackTrace();
                }


            return new JSONObject();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            // When either string is missing or malformed, neither the dialog nor checkSignIn runs.
            if(isVerFormat(userVersion) && isVerFormat(latestVersion)){
                Version user = new Version(userVersion);
                Version latest = new Version(latestVersion);
                if(user.compareTo(latest) < 0){
                    // Means user is older.
                    showUpdateDialog();
                } else {
                    // Means user is up to date.
                    checkSignIn();
                }

                super.onPostExecute(jsonObject);
            }
        }
    }
}
