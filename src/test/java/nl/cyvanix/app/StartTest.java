/*
 * Runs the Facebook sign-in from the launcher. A name made unique by System.nanoTime gives every
 * run a new person. After the launcher starts the overview, the current Parse user must point to a
 * publicUser. A second launcher, started while signed in, must start the overview straight away
 * without a tap.
 */
package nl.cyvanix.app;

import android.content.Intent;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The launcher signs a person in with Facebook and goes on to the ads. */
public class StartTest extends AppTest {

    @Test
    public void launcherSignsInWithTheFacebookTokenAndOpensTheOverview() throws Exception {
        facebookToken("start-" + System.nanoTime());
        OnBoardActivity launcher = Robolectric.setupActivity(OnBoardActivity.class);
        launcher.findViewById(R.id.buttonFacebookLogin).performClick();
        // peek leaves the intent queued, so the next line takes it for the checks.
        waitUntil("the overview starts", () -> shadowOf(launcher).peekNextStartedActivity() != null);

        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(AdvertentieOverzichtActivity.class.getName(), next.getComponent().getClassName());
        ParseObject publicUser = ParseUser.getCurrentUser().getParseObject("publicUser");
        assertNotNull(publicUser);

        // Signed in, the launcher goes straight on.
        OnBoardActivity again = Robolectric.setupActivity(OnBoardActivity.class);
        assertEquals(AdvertentieOverzichtActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
