/*
 * Tests ProfielActivity after signIn. It checks the public username and the friendship line shown,
 * and that the FAQ button starts a VIEW intent to the FAQ page. It also checks that the leave
 * button clears Parse's current user and starts OnBoardActivity as a fresh task.
 */
package nl.cyvanix.app;

import android.content.Intent;
import android.net.Uri;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile, its links and signing out. */
public class ProfileTest extends AppTest {

    @Test
    public void profileShowsNameAndFriendshipOpensTheFaqAndVerlatenSignsOut() throws Exception {
        String name = signIn("Profiel").getParseObject("publicUser").getString("username");
        ProfielActivity profile = Robolectric.setupActivity(ProfielActivity.class);
        // The name field may still be null when setup returns, so the test waits for it to be set.
        waitUntil("the name shows", () -> profile.tvPublicUsername != null);
        assertEquals(name, profile.tvPublicUsername.getText().toString());
        // The pattern takes a two-digit day, a month word without spaces and a four-digit year, so
        // any month name passes.
        assertTrue(profile.tvBevriendSinds.getText().toString().matches("Sinds \\d\\d \\S+ \\d{4} bevriend met Oom Piet"));

        profile.buttonFaq.performClick();
        Intent faq = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals(Uri.parse("https://shop.example/android/faq.html"), faq.getData());

        profile.buttonVerlaten.performClick();
        assertNull(ParseUser.getCurrentUser());
        Intent launcher = shadowOf(profile).getNextStartedActivity();
        assertEquals(OnBoardActivity.class.getName(), launcher.getComponent().getClassName());
        // Exactly these two flags: the launcher replaces the whole task, so the signed-out profile
        // can't be returned to.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, launcher.getFlags());
    }
}
