/*
 * Robolectric tests that drive the ad screens against the Parse server the app is set up with.
 * Each test signs in new people through AppTest, saves ads with newAd, opens screens and then
 * polls until the server's answers have reached the views. The static helpers put screens in the
 * states the tests need: the overview once its grid has laid out, and the detail screen opened
 * from a web link, with or without its ad loaded. Session tokens switch the signed-in person
 * mid-test, so one test can act as both buyer and seller.
 */
package nl.cyvanix.app;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ad overview, one ad, reporting it and replying to its seller. */
public class AdsTest extends AppTest {

    static AdvertentieOverzichtActivity overviewShowing(String newestTitle) throws Exception {
        AdvertentieOverzichtActivity overview = Robolectric.setupActivity(AdvertentieOverzichtActivity.class);
        // Waits for more than one ad, the expected newest first, and a laid-out second row, so
        // callers can read the first two cards' views right away.
        waitUntil("the grid shows " + newestTitle, () -> overview.mAdapter.getItemCount() > 1
                && newestTitle.equals(overview.mAdapter.getItem(0).getString("title"))
                && overview.mRecyclerView.findViewHolderForAdapterPosition(1) != null);
        return overview;
    }

    static AdvertentieDetailActivity openLink(String path) throws Exception {
        // Only the path varies between callers: "/" plus an objectId opens that ad, while
        // "/onbekend" and "/a/b" are the failure cases.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ads.cyvanix.test" + path));
        // setup() runs create, start and resume, so the screen starts loading at once.
        return Robolectric.buildActivity(AdvertentieDetailActivity.class, link).setup().get();
    }

    static AdvertentieDetailActivity openLoaded(ParseObject ad) throws Exception {
        AdvertentieDetailActivity detail = openLink("/" + ad.getObjectId());
        // currentObject is set once the screen has fetched its ad; before that the report button
        // stays disabled, as the report test shows.
        waitUntil("the ad has loaded", () -> detail.currentObject != null);
        return detail;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void overviewShowsTheAdsNewestFirstAndARefreshShowsANewOne() throws Exception {
        ParseUser seller = signIn("Verkoper");
        newAd("Fiets", "12,5");
        newAd("Lamp", "7");
        AdvertentieOverzichtActivity overview = overviewShowing("Lamp");
        // Newest first, so Lamp, saved after Fiets, is row 0. Through formatCurrency, "7" and
        // "12,5" show as "€ 7,00" and "€ 12,50".
        String[][] cards = {{"Lamp", "€ 7,00"}, {"Fiets", "€ 12,50"}};
        for (int i = 0; i < cards.length; i++) {
            View card = overview.mRecyclerView.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(cards[i][0], text(card, R.id.title));
            assertEquals(cards[i][1], text(card, R.id.prijs));
            // Both ads belong to one seller, so every card shows that seller's public username.
            assertEquals(seller.getParseObject("publicUser").getString("username"), text(card, R.id.profileName));
            // The ads were saved well under a minute ago, so getTimeAgo gives "zojuist".
            assertEquals("zojuist", text(card, R.id.tijd2));
        }

        newAd("Stoel", "20");
        // The refresh listener is read from the layout's private field and called directly, in
        // place of a pull gesture.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(overview.mSwipeRefreshLayout, "mListener");
        refresh.onRefresh();
        waitUntil("the new ad is on top", () -> "Stoel".equals(overview.mAdapter.getItem(0).getString("title")));
        // Checked after the new ad shows, so the test covers both the reload and the end of
        // refreshing.
        waitUntil("the spinner stops", () -> !overview.mSwipeRefreshLayout.isRefreshing());
    }

    @Test
    public void aCardOrALinkOpensItsAdEvenSignedOutAndAnUnknownOrBadLinkLeadsBackToTheOverview() throws Exception {
        ParseUser seller = signIn("Verkoper");
        ParseObject ad = newAd("Bank", "150");
        AdvertentieOverzichtActivity overview = overviewShowing("Bank");
        // The click's Intent is recorded, not run. The detail screen is then built from it with
        // create() alone, so its fields can be checked before any fetch has answered.
        overview.mRecyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(overview).getNextStartedActivity();
        AdvertentieDetailActivity detail = Robolectric.buildActivity(AdvertentieDetailActivity.class, open).create().get();
        // Shown at once from the passed ad, before the ad is fetched again.
        View screen = detail.findViewById(android.R.id.content);
        assertEquals("Bank", text(screen, R.id.textViewTitel));
        // newAd sets the description to "Over " plus the title.
        assertEquals("Over Bank", text(screen, R.id.textViewOmschrijving));
        assertEquals("€ 150,00", text(screen, R.id.textViewPrijs));
        assertEquals(seller.getParseObject("publicUser").getString("username"), text(screen, R.id.profileName));
        // Only the prefix is fixed; the rest comes from the ad's creation date.
        assertTrue(text(screen, R.id.textViewAdvertentieGeplaatst).startsWith("Deze advertentie is geplaatst op "));

        // An unknown objectId: the screen shows the toast and then starts the overview.
        AdvertentieDetailActivity unknown = openLink("/onbekend");
        waitForToast("Advertentie niet gevonden.");
        assertEquals(AdvertentieOverzichtActivity.class.getName(),
                shadowOf(unknown).getNextStartedActivity().getComponent().getClassName());

        AdvertentieDetailActivity bad = openLink("/a/b");
        // Checked right after setup with no waiting: a two-segment path is sent back to the
        // overview too.
        assertEquals(AdvertentieOverzichtActivity.class.getName(),
                shadowOf(bad).getNextStartedActivity().getComponent().getClassName());

        // Signed out, the link shows the ad, without the reply rows.
        ParseUser.logOut();
        // A fresh link, so the ad is fetched with nobody signed in.
        View signedOut = openLoaded(ad).findViewById(android.R.id.content);
        assertEquals("Bank", text(signedOut, R.id.textViewTitel));
        assertEquals("Over Bank", text(signedOut, R.id.textViewOmschrijving));
        assertEquals("€ 150,00", text(signedOut, R.id.textViewPrijs));
        assertEquals(View.GONE, signedOut.findViewById(R.id.reageerHeaderRow).getVisibility());
        assertEquals(View.GONE, signedOut.findViewById(R.id.reageerControlsRow).getVisibility());
    }

    @Test
    public void anotherPersonReportsTheAdWhileItsOwnerEditsIt() throws Exception {
        // Only the session token is kept, so the seller can become current again later without a
        // new Facebook sign-in.
        String seller = signIn("Verkoper").getSessionToken();
        ParseObject ad = newAd("Kast", "40");
        // The second sign-in replaces the current user, so the ad is now seen by someone other
        // than its owner.
        signIn("Melder");
        // Until the ad has loaded, there is nothing to report.
        assertFalse(Robolectric.buildActivity(AdvertentieDetailActivity.class, NavigationTest.adLink(ad)).create().get().buttonMelden.isEnabled());
        AdvertentieDetailActivity detail = openLoaded(ad);
        detail.buttonMelden.performClick();
        // Item 1 of the complaint list is saved as "Dubbel geplaatst".
        choose(1);
        ParseQuery<ParseObject> saved = ParseQuery.getQuery("abuse").whereEqualTo("ad", ad);
        // Polled, because the report is saved in the background after the choice.
        waitUntil("the report is saved", () -> find(saved).size() == 1);
        List<ParseObject> reports = find(saved);
        assertEquals("Dubbel geplaatst", reports.get(0).getString("complaint"));

        // becomeInBackground makes the seller's session current again.
        await(ParseUser.becomeInBackground(seller));
        AdvertentieDetailActivity own = openLoaded(ad);
        // The owner gets no reply controls, and the same button opens the edit screen instead of
        // the report list.
        assertEquals(View.GONE, own.findViewById(R.id.reageerControlsRow).getVisibility());
        own.buttonMelden.performClick();
        Intent edit = shadowOf(own).getNextStartedActivity();
        assertEquals(AdvertentieMakenActivity.class.getName(), edit.getComponent().getClassName());
        // The extras tell the edit screen where it came from and which ad to load.
        assertEquals("Detail", edit.getStringExtra("editFrom"));
        assertEquals(ad.getObjectId(), edit.getStringExtra("parseObjectId"));
    }

    @Test
    public void aReplyIsSentAsAMessageAndMakesAChatForBothPeople() throws Exception {
        String seller = signIn("Verkoper").getSessionToken();
        ParseObject ad = newAd("Tafel", "25");
        ParseUser buyer = signIn("Koper");
        AdvertentieDetailActivity detail = openLoaded(ad);
        // For a signed-in person who does not own the ad, both reply rows show.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.reageerHeaderRow).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.reageerControlsRow).getVisibility());
        // Send stays disabled while the question is empty, and becomes enabled once text is typed.
        assertFalse(detail.buttonStuur.isEnabled());
        detail.vraag.setText("Nog te koop?");
        assertTrue(detail.buttonStuur.isEnabled());
        detail.buttonStuur.performClick();
        waitForToast("Het bericht is verzonden.");

        // The stored text is "Reactie op: ", the ad title in single quotes, a newline, and then
        // the question.
        String bericht = "Reactie op: 'Tafel'\nNog te koop?";
        ParseQuery<ParseObject> messages = ParseQuery.getQuery("message").whereEqualTo("ad", ad);
        waitUntil("the message is saved", () -> find(messages).size() == 1);
        assertEquals(bericht, find(messages).get(0).getString("bericht"));
        // By now the server has made a chat for the buyer, with the message as its lastMessage.
        assertEquals(bericht, find(ParseQuery.getQuery("chat").whereEqualTo("user", buyer)).get(0).getString("lastMessage"));
        ParseUser owner = await(ParseUser.becomeInBackground(seller));
        List<ParseObject> chats = find(ParseQuery.getQuery("chat").whereEqualTo("user", owner));
        assertEquals(bericht, chats.get(0).getString("lastMessage"));
        // The seller's chat counts the one message as new.
        assertEquals(1, chats.get(0).getInt("newMessageCount"));
    }
}
