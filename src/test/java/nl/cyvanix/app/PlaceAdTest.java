/*
 * Tests the ad form for new and edited ads and the list of own ads. filledForm gives a form with
 * text and photo set, and checks that the place button only enables once a photo is taken. Each
 * test signs in, uses a screen, and then checks the result by querying the Parse "ad" class by
 * User or by fetching the ad again. Toasts and backend waits go through waitForToast and
 * waitUntil, because saving and loading run in the background.
 */
package nl.cyvanix.app;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Placing an ad, editing an own ad, and the list of own ads. */
public class PlaceAdTest extends AppTest {

    /**
     * The title, description and price fields are all set before the photo, so the disabled check
     * shows that the photo alone still holds the button back.
     */
    static AdvertentieMakenActivity filledForm(String title) throws Exception {
        AdvertentieMakenActivity form = Robolectric.setupActivity(AdvertentieMakenActivity.class);
        form.tvTitle.setText(title);
        form.tvOmschrijving.setText("Zo goed als nieuw");
        form.tvPrijs.setText("99,5");
        assertFalse(form.buttonPlaats.isEnabled());
        takePhoto(form, form.photoButton);
        assertTrue(form.buttonPlaats.isEnabled());
        return form;
    }

    @Test
    public void aNewAdIsSavedWithItsPhotoCategoryAndSeller() throws Exception {
        ParseUser seller = signIn("Plaatser");
        AdvertentieMakenActivity form = filledForm("Racefiets");
        // Clearing the price disables the button again, so the price gates placing too. It is
        // restored before going on.
        form.tvPrijs.setText("");
        assertFalse(form.buttonPlaats.isEnabled());
        form.tvPrijs.setText("99,5");
        // itemNames fills only after the categories arrive, so the test waits before opening the
        // picker. choose(2) picks the third name, which the saved category must match.
        waitUntil("the categories", () -> form.itemNames.length > 0);
        form.categorie.performClick();
        choose(2);
        form.buttonPlaats.performClick();
        waitForToast("De advertentie is geplaatst.");
        assertEquals(AdvertentieOverzichtActivity.class.getName(),
                shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        // include("category") fetches the pointed category together with the ad, so its name can
        // be read without another fetch.
        ParseObject ad = find(ParseQuery.getQuery("ad").whereEqualTo("User", seller).include("category")).get(0);
        assertEquals("Racefiets", ad.getString("title"));
        assertEquals("Zo goed als nieuw", ad.getString("description"));
        // The price is stored as typed, "99,5", and is not reformatted.
        assertEquals("99,5", ad.getString("price"));
        // The photo taken in filledForm is saved at 640 by 480.
        assertEquals(640, ad.getInt("photoWidth"));
        assertEquals(480, ad.getInt("photoHeight"));
        assertNotNull(ad.getParseFile("photo640"));
        assertEquals(form.itemNames[2], ad.getParseObject("category").getString("name"));
        // The ad copies the seller's public username from publicUser, and an avatar file is stored
        // with it.
        assertEquals(seller.getParseObject("publicUser").getString("username"), ad.getString("name"));
        assertNotNull(ad.getParseFile("avatar640"));
    }

    @Test
    public void withTheFacebookSwitchOnTheAdIsPlacedAndTheFailedShareIsReported() throws Exception {
        ParseUser seller = signIn("Deler");
        AdvertentieMakenActivity form = filledForm("Skates");
        form.swFacebook.setChecked(true);
        form.buttonPlaats.performClick();
        // The ad is still saved with the switch on. Only the share is expected to fail, and a
        // toast reports that.
        waitForToast("Plaatsen op Facebook mislukt..");
        ParseObject ad = find(ParseQuery.getQuery("ad").whereEqualTo("User", seller)).get(0);
        // appLinkUrl has the same form that NavigationTest.adLink opens, built from the saved ad's
        // objectId.
        assertEquals("https://ads.cyvanix.test/" + ad.getObjectId(), ad.getString("appLinkUrl"));
    }

    @Test
    public void anOwnAdOpensFilledInAndIsSavedWithAndWithoutANewPhoto() throws Exception {
        signIn("Wijziger");
        ParseObject ad = newAd("Oude titel", "10");
        // The editFrom and parseObjectId extras open the form in edit mode for that ad. The fields
        // fill after a fetch, so the test waits for the title.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), AdvertentieMakenActivity.class)
                .putExtra("editFrom", "MijnCyvaNix").putExtra("parseObjectId", ad.getObjectId());
        AdvertentieMakenActivity form = Robolectric.buildActivity(AdvertentieMakenActivity.class, edit).setup().get();
        waitUntil("the form is filled", () -> "Oude titel".equals(form.tvTitle.getText().toString()));
        // The "10" given to newAd shows as "10,00", with two decimals and a comma.
        assertEquals("10,00", form.tvPrijs.getText().toString());
        assertEquals("OPSLAAN", form.buttonPlaats.getText().toString());
        // The Facebook controls are hidden in edit mode, and the button reads OPSLAAN.
        assertEquals(View.GONE, form.findViewById(R.id.fbControls).getVisibility());

        form.tvTitle.setText("Nieuwe titel");
        form.buttonPlaats.performClick();
        waitForToast("De advertentie is geplaatst.");
        // fetchInBackground reloads the same object, so the values checked next come from the
        // backend and not from the local copy.
        await(ad.fetchInBackground());
        assertEquals("Nieuwe titel", ad.getString("title"));
        assertEquals("10,00", ad.getString("price"));
        // Without a new photo the old one is kept, so the width stays the 64 that newAd gave it.
        assertEquals(64, ad.getInt("photoWidth"));

        // The reset clears the first save's toast, so waitForToast can't match that earlier
        // message.
        ShadowToast.reset();
        takePhoto(form, form.photoButton);
        form.buttonPlaats.performClick();
        waitForToast("De advertentie is geplaatst.");
        await(ad.fetchInBackground());
        // 640 in place of 64 shows that the new photo replaced the old one.
        assertEquals(640, ad.getInt("photoWidth"));
    }

    @Test
    public void myAdsListsOnlyOwnAdsJaDeletesWhileNeeKeepsAndAPullReloads() throws Exception {
        signIn("Ander");
        newAd("Niet van mij", "1");
        // The other user's ad is made before signIn switches the current user, so the list must
        // leave out "Niet van mij".
        ParseUser me = signIn("Eigenaar");
        newAd("Houden", "2");
        newAd("Weg", "3");
        MijnAdvertentiesActivity list = Robolectric.setupActivity(MijnAdvertentiesActivity.class);
        // The count alone isn't enough. Both view holders must be laid out before their delete
        // buttons can be clicked.
        waitUntil("my two ads", () -> list.mAdapter.getItemCount() == 2
                && list.mRecyclerView.findViewHolderForAdapterPosition(1) != null);
        // The adapter's order isn't assumed: the position of each title in this list is its
        // adapter position, which holderOf uses.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            titles.add(list.mAdapter.getItem(i).getString("title"));
        }
        assertTrue(titles.containsAll(Arrays.asList("Houden", "Weg")));

        // Both holders are taken before any delete, because a delete reloads the list and shifts
        // positions.
        MijnAdvertentiesQueryAdapter.MyViewHolder weg = holderOf(list, titles.indexOf("Weg"));
        MijnAdvertentiesQueryAdapter.MyViewHolder houden = holderOf(list, titles.indexOf("Houden"));
        houden.del.performClick();
        // choose(1) gives the answer that keeps the ad. Its toast is read at once, with no backend
        // wait.
        choose(1);
        assertEquals("De advertentie is NIET verwijderd.", ShadowToast.getTextOfLatestToast());
        weg.del.performClick();
        // choose(0) gives the answer that deletes the ad. The toast only comes after the backend
        // delete, so the test waits for it.
        choose(0);
        waitForToast("De advertentie is verwijderd.");
        waitUntil("the list reloads", () -> list.mAdapter.getItemCount() == 1);
        List<ParseObject> left = find(ParseQuery.getQuery("ad").whereEqualTo("User", me));
        assertEquals(1, left.size());
        assertEquals("Houden", left.get(0).getString("title"));

        newAd("Erbij", "4");
        // Setting refreshing and then calling the private mListener directly imitates a pull
        // without a swipe gesture.
        list.mSwipeRefreshLayout.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(list.mSwipeRefreshLayout, "mListener").onRefresh();
        waitUntil("a pull shows the new ad", () -> list.mAdapter.getItemCount() == 2);
        // The screen must turn the spinner off itself once the reload has ended.
        waitUntil("the spinner stops", () -> !list.mSwipeRefreshLayout.isRefreshing());
    }

    static MijnAdvertentiesQueryAdapter.MyViewHolder holderOf(MijnAdvertentiesActivity list, int position) {
        // Gives null while the row at that position isn't laid out, so callers wait for the row
        // first.
        return (MijnAdvertentiesQueryAdapter.MyViewHolder) list.mRecyclerView.findViewHolderForAdapterPosition(position);
    }
}
