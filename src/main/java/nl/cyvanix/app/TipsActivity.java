/*
 * Shows a tips web page under a bordeaux action bar, with a three-tab bottom bar whose middle tab
 * is this screen. onCreate loads the page, builds the action bar and tab bar, and attaches the tab
 * listener. onResume always runs after it: it reports an analytics screen view and resets the
 * highlighted tab and the bar color, because leaving through another tab changes both.
 */
package nl.cyvanix.app;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class TipsActivity extends AppCompatActivity {
    BottomNavigationBar bottomNavigationBar;
    WebView wv;
    ActionBar mActionBar;
    /**
     * Analytics tracker taken from the application in onCreate and used in onResume.
     */
    Tracker mTracker;

    @Override
    protected void onResume() {
        super.onResume();
        // Index 1 is Tips in the addItem order below. Tapping another tab moved the highlight
        // before that screen opened, so this puts it back.
        bottomNavigationBar.selectTab(1);
        // Analytics stuff
        mTracker.setScreenName("Tips");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // mActionBar is assigned in onCreate, so after a normal start this block runs. It fetches
        // the bar again and paints it bordeaux, undoing the oker or blue that a tab tap set before
        // leaving.
        if (mActionBar != null) {
            mActionBar = getSupportActionBar();
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixBordeaux)));

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips);

        StarterApplication application = (StarterApplication) getApplication();
        mTracker = application.getDefaultTracker();

        wv = (WebView) findViewById(R.id.tips_webview);
        // The page loads once per creation of this activity, not again on resume.
        wv.loadUrl("https://shop.example/tips.html");

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.actionbar, null);
        mActionBar.setCustomView(mCustomView);
        mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixBordeaux)));
        mActionBar.setDisplayShowCustomEnabled(true);

        // BottomNavigationBar stuff
        bottomNavigationBar = (BottomNavigationBar) findViewById(R.id.bottom_navigation_barTips);
        bottomNavigationBar.bringToFront();
        bottomNavigationBar
                .setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC)
                .setMode(BottomNavigationBar.MODE_FIXED)
                .setBarBackgroundColor("#FFFFFF");

        // Indices follow addItem order: 0 Aanbiedingen, 1 Tips, 2 Help. The switch below and both
        // selectTab(1) calls depend on this order.
        bottomNavigationBar
                .addItem(new BottomNavigationItem(R.drawable.ic_shopping_basket_black_24px, "Aanbiedingen").setActiveColorResource(R.color.cyvanixOker).setInActiveColorResource(R.color.cyvanixBottomBarInactive))
                .addItem(new BottomNavigationItem(R.drawable.ic_feedback_black_24px, "Tips").setActiveColorResource(R.color.cyvanixBordeaux).setInActiveColorResource(R.color.cyvanixBottomBarInactive))
                .addItem(new BottomNavigationItem(R.drawable.ic_help_black_24px, "Help").setActiveColorResource(R.color.cyvanixOceaanBlauw).setInActiveColorResource(R.color.cyvanixBottomBarInactive))
                .initialise();

        bottomNavigationBar.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position) {
                // Cases 0 and 2 recolor the bar and start their screen without finishing this one.
                // Case 1 is this screen, so only the color changes.
                switch (position) {
                    case 0:
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixOker)));
                        Intent myIntent = new Intent(TipsActivity.this, AdvertentieOverzichtActivity.class);
                        TipsActivity.this.startActivity(myIntent);
                        break;
                    case 1:
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixBordeaux)));
                        break;
                    case 2:
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixOceaanBlauw)));
                        Intent myIntent3 = new Intent(TipsActivity.this, HelpActivity.class);
                        TipsActivity.this.startActivity(myIntent3);
                        break;
                }
            }

            @Override
            public void onTabUnselected(int position) {
            }

            @Override
            public void onTabReselected(int position) {
            }
        });
        // Highlights Tips only after the listener is attached, so the tab and the bordeaux bar
        // agree on first display.
        bottomNavigationBar.selectTab(1);
    }
}
