/*
 * Native graphics and a fixed 360 by 640 dp mdpi screen give a decor view that really lays out and
 * draws, 360 by 640 pixels at mdpi, so screenshot has real pixels. The run signs in through the
 * launcher's button and builds the overview from the intent that the launcher started. It waits
 * for the ads and the first photo, takes the two screenshots, and then prints the user's ids.
 */
package nl.cyvanix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host here, as the README's start command does (it is not part
 * of the test run): plays the Facebook app's part with a stand-in token for the person named by
 * -Dperson, runs the launcher, and saves a PNG of each screen it lands on in target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        // Without -Dperson the name is "Jan".
        String person = System.getProperty("person", "Jan");
        facebookToken(person);
        OnBoardActivity launcher = Robolectric.setupActivity(OnBoardActivity.class);
        screenshot(launcher, "launcher");
        launcher.findViewById(R.id.buttonFacebookLogin).performClick();
        // peek leaves the started intent in the queue, so the next line can take it.
        waitUntil(person + " is signed in", () -> shadowOf(launcher).peekNextStartedActivity() != null);

        Intent next = shadowOf(launcher).getNextStartedActivity();
        AdvertentieOverzichtActivity overview = Robolectric.buildActivity(AdvertentieOverzichtActivity.class, next).setup().get();
        // The ads wait gives up after 5 seconds, so an empty backend still gives a screenshot. The
        // photo wait then passes at once when there are no ads.
        long end = System.currentTimeMillis() + 5000;
        waitUntil("the ads have loaded", () -> overview.mAdapter.getItemCount() > 0 || System.currentTimeMillis() > end);
        waitUntil("the first photo shows", () -> overview.mAdapter.getItemCount() == 0
                || ((MyQueryAdapter.MyViewHolder) overview.mRecyclerView.findViewHolderForAdapterPosition(0)).img.getDrawable() != null);
        screenshot(overview, "overview");
        // The user is fetched again so that publicUser is loaded before its id is printed.
        ParseUser user = await(ParseUser.getCurrentUser().fetchInBackground());
        System.out.println(person + " is signed in as user " + user.getObjectId()
                + " with public profile " + user.getParseObject("publicUser").getObjectId()
                + "; screens in target/launcher.png and target/overview.png");
    }

    static void screenshot(Activity screen, String name) throws Exception {
        View root = screen.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so the view must be laid out first.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // target/ is resolved against the working directory and must exist. PNG is lossless, so
        // the quality of 100 has no effect. The stream closes even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
