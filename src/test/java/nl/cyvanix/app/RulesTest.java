/*
 * Checks the helpers that the screens rest on. These are fbFunctions' price text, time-ago text
 * and first name, and AdvertentieMakenActivity's sample size for photos. It also checks how
 * ChatsQueryAdapter reports a failed query to its listeners. Only the last test signs in and uses
 * the backend.
 */
package nl.cyvanix.app;

import android.graphics.BitmapFactory;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The rules that the screens rest on: prices, times and names, photo sampling, and failed loads. */
public class RulesTest extends AppTest {

    @Test
    public void pricesAsTypedShowInDutchEurosAndReadBackFromTheEditField() {
        // Comma and dot are both read as the decimal mark, and outer spaces are trimmed. Text that
        // is not a number, such as "gratis", passes through unchanged.
        assertEquals("€ 12,50", fbFunctions.formatCurrency("12,5"));
        assertEquals("€ 12,50", fbFunctions.formatCurrency("12.5"));
        assertEquals("€ 1.250,00", fbFunctions.formatCurrency(" 1250 "));
        assertEquals("gratis", fbFunctions.formatCurrency("gratis"));
        // This gives the form for the edit field: no sign, no thousands dot, two decimals. Fed
        // back into formatCurrency, it gives the display form.
        assertEquals("1250,50", fbFunctions.formatCurrencyWithoutEuroSign("1250.5"));
        assertEquals("€ 1.250,50", fbFunctions.formatCurrency(fbFunctions.formatCurrencyWithoutEuroSign("1250.5")));
        assertEquals("n.o.t.k.", fbFunctions.formatCurrencyWithoutEuroSign("n.o.t.k."));
    }

    @Test
    public void timeAgoInDutch() {
        // The boundaries in minutes: 60 is an hour, 1440 a day, 43200 (30 days) a month, and
        // 525600 (365 days) a year.
        String[][] cases = {{"0", "zojuist"}, {"1", "1 minuut geleden"}, {"59", "59 minuten geleden"},
                {"60", "1 uur geleden"}, {"1440", "1 dag geleden"},
                {"4320", "3 dagen geleden"}, {"43200", "1 maand geleden"}, {"129600", "3 maanden geleden"},
                {"525600", "1 jaar geleden"}};
        for (String[] c : cases) {
            // One extra second puts each age just past its boundary. For example, "60" gives
            // 3,601,000 ms ago, which must read as one hour.
            Date then = new Date(System.currentTimeMillis() - Long.parseLong(c[0]) * 60000 - 1000);
            assertEquals(c[1], fbFunctions.getTimeAgo(then));
        }
    }

    @Test
    public void firstNameIsTheFirstWordOfThePublicName() {
        ParseObject publicUser = ParseObject.create("publicUser");
        publicUser.put("username", "Jan de Vries");
        assertEquals("Jan", fbFunctions.getFirstName(publicUser));
    }

    @Test
    public void photosAreSampledDownToAboutTheRequestedWidth() {
        // Only outWidth is set, so the result depends on width alone. With a request of 640:
        // 3264/640 = 5.1 gives 5, and 960/640 = 1.5 gives 2. This fits rounding to the nearest
        // whole number, not a power of two.
        int[][] cases = {{3264, 5}, {960, 2}, {640, 1}};
        for (int[] c : cases) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.outWidth = c[0];
            assertEquals(c[1], AdvertentieMakenActivity.calculateInSampleSize(options, 640));
        }
    }

    @Test
    public void aFailedLoadEndsInOnLoadedWithTheErrorAndKeepsTheList() throws Exception {
        signIn("Lader");
        // The query on the key "$geen veld" is expected to fail, so the load ends with an error
        // and no objects.
        ChatsQueryAdapter adapter = new ChatsQueryAdapter(true, () -> ParseQuery.getQuery("chat").whereEqualTo("$geen veld", 1));
        List<String> calls = new ArrayList<>();
        Exception[] error = new Exception[1];
        adapter.addOnQueryLoadListener(new ParseRecyclerQueryAdapter.OnQueryLoadListener<ParseObject>() {
            @Override
            public void onLoading() {
                calls.add("loading");
            }

            @Override
            public void onLoaded(List<ParseObject> objects, Exception e) {
                calls.add("loaded");
                assertNull(objects);
                error[0] = e;
            }
        });
        // The exact call list proves that this listener never fires: a failed load does not change
        // the data set.
        adapter.addOnDataSetChangedListener(() -> calls.add("changed"));
        adapter.loadObjects();
        waitUntil("the load ends", () -> calls.contains("loaded"));
        // onLoading comes before onLoaded, with no "changed" entry between or after them.
        assertEquals("[loading, loaded]", calls.toString());
        assertNotNull(error[0]);
        // The list stays empty, as it was before the load.
        assertEquals(0, adapter.getItemCount());
    }
}
