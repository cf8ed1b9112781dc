package com.soltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** What the tests share: a fresh host for each test, accounts, the database, screens and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;

    @Before
    public void setUpHost() throws Exception {
        FirebaseDatabase.resetForTests();
        FirebaseAuth.resetForTests();
        FirebaseStorage.resetForTests();
        BaseActivity.currentUserRef = null;
        // FileProvider keeps the folders it resolved, while each test's app has folders of its own
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        app = RuntimeEnvironment.getApplication();
        StartApp.setUpHost(app);
        app.getSharedPreferences("icpPreferences", Context.MODE_PRIVATE).edit().putBoolean("tutorialSeen", true).commit();
    }

    /** Runs the main looper for about the given time, letting background threads hand back their results. */
    protected static void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Image loads and uploads run on the libraries' own threads: waits for them in real time. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(100);
        }
    }

    protected static void idle() {
        idle(500);
    }

    /** An account with a verified e-mail and its users node; the remaining pairs are the node's keys. Signed out after. */
    protected String account(String email, String userType, Object... keyValues) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, "secret1");
        idle(100);
        auth.markEmailVerified(email);
        String uid = auth.getCurrentUser().getUid();
        Map<String, Object> node = new HashMap<>();
        node.put("userType", userType);
        node.put("email", email);
        node.put("language", "EN");
        node.put("hasAcceptedPolicies", true);
        node.put("isAnonymous", false);
        node.put("isEmailVerified", true);
        node.put("appVersion", "1.0");
        node.put("firstName", email.substring(0, email.indexOf('@')));
        node.put("lastName", "Test");
        for (int i = 0; i < keyValues.length; i += 2) {
            node.put((String) keyValues[i], keyValues[i + 1]);
        }
        put("users/" + uid, node);
        auth.signOut();
        return uid;
    }

    protected void signIn(String email) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1");
        idle(100);
    }

    /** Signs in and lets the splash load the user, as the app does at every start. */
    protected void startSignedIn(String email) {
        signIn(email);
        launch(SplashActivity.class, null);
        idle(2500);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the start flow's own screens are not wanted here
        }
    }

    /** The main screen for a signed-in user, entered behind the start flow's checks. */
    protected MainActivity main(String email) {
        startSignedIn(email);
        MainActivity activity = launch(MainActivity.class, null);
        idle(1000);
        return activity;
    }

    /** A new visitor: the splash signs in anonymously and the start screen follows. */
    protected StartActivity startAnonymous() throws ClassNotFoundException {
        launch(SplashActivity.class, null);
        idle(2500);
        return follow();
    }

    /** The start flow for a signed-in user (its language and role choices repeat themselves). */
    protected StartActivity start(String email) {
        startSignedIn(email);
        return launch(StartActivity.class, null);
    }

    protected <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** Launches the activity the app started last, as the phone would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow() throws ClassNotFoundException {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        return launch((Class<T>) Class.forName(next.getComponent().getClassName()), next);
    }

    protected static Fragment shown(Activity activity) {
        int id = activity.findViewById(R.id.fragment_main_layout) != null ? R.id.fragment_main_layout : R.id.fragment_start_layout;
        return activity.getFragmentManager().findFragmentById(id);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** True when a visible text on the screen (banners included) contains the given text. */
    protected static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    protected static boolean shows(Activity activity, int stringId) {
        return shows(activity, activity.getString(stringId));
    }

    protected static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogText() {
        TextView message = dialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** Presses a button of the latest dialog: DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL. */
    protected static void press(int which) {
        ((android.support.v7.app.AlertDialog) dialog()).getButton(which).performClick();
        idle();
    }

    /** Picks the item of the latest list dialog that reads the text. */
    protected static void pick(String text) {
        ListView list = ((android.support.v7.app.AlertDialog) dialog()).getListView();
        int item = 0;
        while (!text.equals(list.getAdapter().getItem(item))) {
            item++;
        }
        list.performItemClick(list.getChildAt(item), item, item);
        idle();
    }

    /**
     * Chooses a photo of one colour with the edit button's dialog: the gallery hands back a picture file, the
     * camera writes its picture where the app asked.
     */
    protected static void photo(Activity activity, int editId, int sourceId, int color) throws Exception {
        click(activity, editId);
        pick(activity.getString(sourceId));
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) {
            image.setRGB(i % 8, i / 8, color);
        }
        Intent result = null;
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.intent.getAction())) {
            Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals("a phone's camera is handed a content address", "content", output.getScheme());
            try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                ImageIO.write(image, "png", out);
            }
        } else {
            File picked = File.createTempFile("picked", ".png");
            picked.deleteOnExit();
            ImageIO.write(image, "png", picked);
            result = new Intent().setData(Uri.fromFile(picked));
        }
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, result);
    }

    /** A photo from the gallery, then a different one from the camera: each shows in the image view once uploaded. */
    protected static void galleryThenCameraPhotoShow(Activity activity, int editId, int imageId) throws Exception {
        ImageView image = activity.findViewById(imageId);
        for (int[] source : new int[][]{{R.string.Gallery, Color.BLUE}, {R.string.Camera, Color.RED}}) {
            photo(activity, editId, source[0], source[1]);
            waitFor(() -> showsColor(image, source[1]));
            assertTrue(showsColor(image, source[1]));
        }
    }

    /** True when an image view shows a picture (native graphics) of about the colour at its centre: JPEG shifts it a little. */
    protected static boolean showsColor(ImageView view, int color) {
        Bitmap bitmap = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
        int pixel = bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                + Math.abs(Color.blue(pixel) - Color.blue(color)) + Math.abs(Color.alpha(pixel) - Color.alpha(color)) < 16;
    }

    protected static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
        idle(100);
    }

    /** The value stored at a path, as plain maps, lists, strings, numbers and booleans. */
    protected static Object db(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle(100);
        return value[0];
    }
}
