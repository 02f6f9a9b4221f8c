/*
 * Checks each screen's bottom bar, its colours and the analytics hooks. tabs reads the action bar
 * colour and the colour of the selected item through reflection. It then selects every tab in turn
 * and compares the activity that starts with the expected class, where null means nothing starts.
 * The first test runs tabs over every tabbed screen and checks the pages that Tips and Help load.
 * The second sets up each screen against the application's single Tracker and reads the indexing
 * action that the ad screens hold.
 */
package nl.cyvanix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.webkit.WebView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.Viewing;
import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The bottom bars, the Tips and Help pages, analytics and app indexing. */
public class NavigationTest extends AppTest {

    /**
     * The ad must already be saved, because before a save Parse gives a null objectId and the link
     * would end in "null".
     */
    static Intent adLink(ParseObject ad) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://ads.cyvanix.test/" + ad.getObjectId()));
    }

    /** The screen shows its tab's colour on the action bar and the tab, and each other tab starts its screen. */
    static void tabs(Activity screen, int barId, int colour, Class<?>... screenOfTab) {
        // The colour is read from the container's private mBackground field, which must hold a
        // ColorDrawable or the cast fails.
        ColorDrawable actionBar = ReflectionHelpers.getField(
                screen.findViewById(android.support.v7.appcompat.R.id.action_bar_container), "mBackground");
        assertEquals(screen.getResources().getColor(colour), actionBar.getColor());
        BottomNavigationBar bar = screen.findViewById(barId);
        // The item at the current selected position is the screen's own tab. Its colour comes from
        // the non-public getActiveColor(Context), so this field and method name must match the
        // BottomNavigationBar library in use.
        BottomNavigationItem own = ReflectionHelpers.<List<BottomNavigationItem>>getField(bar, "mBottomNavigationItems")
                .get(bar.getCurrentSelectedPosition());
        assertEquals(screen.getResources().getColor(colour), (int) ReflectionHelpers.callInstanceMethod(own,
                "getActiveColor", ReflectionHelpers.ClassParameter.from(Context.class, screen)));
        // screenOfTab is indexed by tab position. Each started intent is taken off the queue with
        // getNextStartedActivity, so a start from one tab can't be counted in the check of the
        // next.
        for (int tab = 0; tab < screenOfTab.length; tab++) {
            bar.selectTab(tab);
            Intent started = shadowOf(screen).getNextStartedActivity();
            if (screenOfTab[tab] == null) {
                assertNull(started);
            } else {
                assertEquals(screenOfTab[tab].getName(), started.getComponent().getClassName());
            }
        }
    }

    @Test
    public void eachTabStartsItsScreenAndTipsAndHelpShowTheirPages() throws Exception {
        signIn("Navigator");
        ParseObject ad = newAd("Wegwijzer", "5");
        // On the overview, tab 0 is its own (null) and tabs 1 to 3 start Tips, Help and Profiel.
        tabs(Robolectric.setupActivity(AdvertentieOverzichtActivity.class), R.id.bottom_navigation_barAdvertentieOverzicht,
                R.color.cyvanixOker, null, TipsActivity.class, HelpActivity.class, ProfielActivity.class);
        // The detail screen needs the ad link as its intent, so it is built with adLink(ad) and
        // not with setupActivity. It expects the same colour and tab targets as the overview.
        tabs(Robolectric.buildActivity(AdvertentieDetailActivity.class, adLink(ad)).setup().get(),
                R.id.bottom_navigation_barAdvertentieDetail,
                R.color.cyvanixOker, null, TipsActivity.class, HelpActivity.class, ProfielActivity.class);
        tabs(Robolectric.setupActivity(AdvertentieMakenActivity.class), R.id.bottom_navigation_barAdvertentieMaken,
                R.color.cyvanixBordeaux, AdvertentieOverzichtActivity.class, null, ChatsActivity.class, ProfielActivity.class);
        tabs(Robolectric.setupActivity(ChatsActivity.class), R.id.bottom_navigation_barChats,
                R.color.cyvanixOceaanBlauw, AdvertentieOverzichtActivity.class, AdvertentieMakenActivity.class, null, ProfielActivity.class);
        tabs(Robolectric.setupActivity(ProfielActivity.class), R.id.bottom_navigation_barProfile,
                R.color.cyvanixZwart, AdvertentieOverzichtActivity.class, AdvertentieMakenActivity.class, ChatsActivity.class, null);

        TipsActivity tips = Robolectric.setupActivity(TipsActivity.class);
        // getLastLoadedUrl gives the page that the screen's WebView loaded during setup.
        assertEquals("https://shop.example/tips.html", shadowOf(tips.wv).getLastLoadedUrl());
        // Tips and Help have only three tabs, so only three targets are passed.
        tabs(tips, R.id.bottom_navigation_barTips, R.color.cyvanixBordeaux, AdvertentieOverzichtActivity.class, null, HelpActivity.class);
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        assertEquals("https://app-help.example/help.html", shadowOf(help.wv).getLastLoadedUrl());
        tabs(help, R.id.bottom_navigation_barHelp, R.color.cyvanixOceaanBlauw, AdvertentieOverzichtActivity.class, TipsActivity.class, null);
    }

    @Test
    public void screensSendTheirViewsToTheSharedTrackerAndTheAdScreensToAppIndexing() throws Exception {
        signIn("Teller");
        ParseObject ad = newAd("Teller", "5");
        // Every screen reports to this one Tracker, so its &tid must be the app's tracking id.
        // After each setup, &cd holds the screen name that was sent last.
        Tracker tracker = ((StarterApplication) RuntimeEnvironment.getApplication()).getDefaultTracker();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ga_trackingId), tracker.get("&tid"));
        Object[][] screens = {{AdvertentieOverzichtActivity.class, "Advertenties"}, {ChatsActivity.class, "Chats"},
                {MijnAdvertentiesActivity.class, "MijnAdvertenties"}, {ProfielActivity.class, "Profiel"},
                {TipsActivity.class, "Tips"}, {HelpActivity.class, "Help"}};
        // The name is compared right after each setup, because the tracker keeps only the latest
        // screen name.
        for (Object[] screen : screens) {
            Robolectric.setupActivity((Class<Activity>) screen[0]);
            assertEquals(screen[1], tracker.get("&cd"));
        }

        ActivityController<AdvertentieDetailActivity> detail =
                Robolectric.buildActivity(AdvertentieDetailActivity.class, adLink(ad)).setup();
        assertEquals("AdvertentieDetail", tracker.get("&cd"));
        // After setup, the ad screen's client field must hold a viewing action whose title is its
        // screen name plus " Page".
        assertEquals("AdvertentieDetail Page", Viewing.title(ReflectionHelpers.getField(detail.get(), "client")));
        // pause and then stop drive the lifecycle through onStop, and by then no viewing action
        // may be left on the client.
        detail.pause().stop();
        assertNull(Viewing.title(ReflectionHelpers.getField(detail.get(), "client")));

        ActivityController<AdvertentieMakenActivity> form = Robolectric.buildActivity(AdvertentieMakenActivity.class).setup();
        assertEquals("AdvertentieMaken", tracker.get("&cd"));
        assertEquals("AdvertentieMaken Page", Viewing.title(ReflectionHelpers.getField(form.get(), "client")));
    }
}
