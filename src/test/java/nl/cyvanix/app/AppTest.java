/*
 * Base class for the Robolectric tests, with static helpers that make the backend's background
 * answers visible and that create people, pictures and ads. Everything waits through waitUntil,
 * which advances the main looper and polls a condition, so await, find and waitForToast are all
 * built on it. A sign-in first places a Facebook AccessToken in the SDK and then logs in with
 * ParseFacebookUtils, as the launcher does when a token is already there. takePhoto writes the
 * picture file before the camera's result is delivered.
 */
package nl.cyvanix.app;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import bolts.Task;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: waiting for Parse, which answers on the main looper, and signing people in
 * the way the app does, with a stand-in Facebook token.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** Idles the main looper until the condition holds, for 30 seconds at most. */
    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is in wall-clock time, since server answers arrive in real time, not on the
        // looper's clock.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Each round runs the tasks due within the next 20 ms of looper time before the check,
            // which is how callbacks posted to the main looper get delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends here once 30 seconds have passed without the
                // condition holding.
                fail("Timed out waiting until " + what);
            }
            // The real sleep gives background network threads time to post their answers.
            Thread.sleep(20);
        }
    }

    static void waitForToast(String text) throws Exception {
        waitUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static <T> T await(Task<T> task) throws Exception {
        waitUntil("the task completes", task::isCompleted);
        // A faulted task rethrows its own error, so the test fails with the server's message
        // rather than a wrong value.
        if (task.isFaulted()) {
            throw task.getError();
        }
        return task.getResult();
    }

    /** Plays the Facebook app's part: the SDK holds a stand-in token for this Facebook user id. */
    static void facebookToken(String facebookId) {
        // Token and user id are built from the given id. The token lasts one hour and its
        // permissions include both that the launcher asks for.
        AccessToken.setCurrentAccessToken(new AccessToken("token-" + facebookId,
                com.facebook.FacebookSdk.getApplicationId(), facebookId,
                Arrays.asList("public_profile", "user_friends", "publish_actions"), null,
                AccessTokenSource.TEST_USER, new Date(System.currentTimeMillis() + 3600000), new Date()));
    }

    /** A new person, signed in with Facebook as the launcher does it. */
    static ParseUser signIn(String name) throws Exception {
        // Eight characters of a random UUID make a new Facebook id on every call, so each sign-in
        // creates a new user.
        facebookToken(name + "-" + UUID.randomUUID().toString().substring(0, 8));
        return await(ParseFacebookUtils.logInInBackground(AccessToken.getCurrentAccessToken()));
    }

    /** A JPEG picture, as a camera writes it. */
    static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new BufferedImage of the given size, written out in JPEG form by ImageIO.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** An ad of the signed-in person, saved on the server with the fields that the app gives it. */
    static ParseObject newAd(String title, String price) throws Exception {
        // The file is saved first, so the ad can point to a file that already exists on the
        // server.
        ParseFile photo = new ParseFile("photo.jpg", jpeg(64, 48));
        await(photo.saveInBackground());
        ParseObject ad = ParseObject.create("ad");
        ad.put("title", title);
        ad.put("description", "Over " + title);
        ad.put("price", price);
        ad.put("photo640", photo);
        // Width and height match the 64 x 48 JPEG above.
        ad.put("photoWidth", 64);
        ad.put("photoHeight", 48);
        ad.put("User", ParseUser.getCurrentUser());
        // The public profile is set next to the user, and the overview and detail tests read the
        // seller's name from it.
        ad.put("publicUser", ParseUser.getCurrentUser().getParseObject("publicUser"));
        await(ad.saveInBackground());
        return ad;
    }

    /** Picks an item of the list in the dialog that is showing. */
    static void choose(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
    }

    static List<ParseObject> find(ParseQuery<ParseObject> query) throws Exception {
        return await(query.findInBackground());
    }

    /** The camera's part: the screen's photo button, Camera, and a 1280 x 960 picture in image.jpg. */
    static void takePhoto(Activity screen, View photoButton) throws Exception {
        // The camera result below carries no data, so the picture exists only as this 1280 x 960
        // file, written before the result is delivered.
        File file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), jpeg(1280, 960));
        // MediaScanProvider is registered under the "media" authority before the button is
        // pressed.
        Robolectric.setupContentProvider(MediaScanProvider.class, "media");
        photoButton.performClick();
        // Item 0 of the source list is taken.
        choose(0);
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        // The result is delivered with RESULT_OK and a null data Intent, to the request the screen
        // started.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }
}
