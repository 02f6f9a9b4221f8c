/*
 * Shows a help page in a WebView under the same custom blue action bar the other screens use, with
 * a three-tab bottom bar whose first two tabs open the offers and tips screens. The help tab is
 * selected at creation and again on each resume. Each resume also sends a Help screen view to the
 * shared analytics tracker and repaints the action bar blue. That repaint undoes the color a tab
 * tap set just before another screen opened.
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

public class HelpActivity extends AppCompatActivity {
    WebView wv;
    BottomNavigationBar bottomNavigationBar;
    Tracker mTracker;
    ActionBar mActionBar;
    @Override
    protected void onResume() {
        super.onResume();
        bottomNavigationBar.selectTab(2); // 2 = oceanBlauw
        mTracker.setScreenName("Help");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Change background
        if (mActionBar!=null) {
            mActionBar = getSupportActionBar();
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixOceaanBlauw)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // Obtain the shared Tracker instance.
        StarterApplication application = (StarterApplication) getApplication();
        mTracker = application.getDefaultTracker();

        wv = (WebView) findViewById(R.id.help_webview);
        // The page loads once per creation, and coming back to the screen does not reload it.
        wv.loadUrl("https://app-help.example/help.html");

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);

        View mCustomView = mInflater.inflate(R.layout.actionbar, null);
        mActionBar.setCustomView(mCustomView);
        mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixOceaanBlauw)));
        mActionBar.setDisplayShowCustomEnabled(true);

        bottomNavigationBar = (BottomNavigationBar) findViewById(R.id.bottom_navigation_barHelp);
        bottomNavigationBar.bringToFront();

        // Tab positions are 0 offers, 1 tips and 2 help, and the switch below relies on this
        // order.
        bottomNavigationBar.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC)
                .setMode(BottomNavigationBar.MODE_FIXED)
                .setBarBackgroundColor("#FFFFFF")
                .addItem(new BottomNavigationItem(R.drawable.ic_shopping_basket_black_24px, "Aanbiedingen").setActiveColorResource(R.color.cyvanixOker).setInActiveColorResource(R.color.cyvanixBottomBarInactive))
                .addItem(new BottomNavigationItem(R.drawable.ic_feedback_black_24px, "Tips").setActiveColorResource(R.color.cyvanixBordeaux).setInActiveColorResource(R.color.cyvanixBottomBarInactive))
                .addItem(new BottomNavigationItem(R.drawable.ic_help_black_24px, "Help").setActiveColorResource(R.color.cyvanixOceaanBlauw).setInActiveColorResource(R.color.cyvanixBottomBarInactive))
                .initialise();


        bottomNavigationBar.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position) {
                // Tab 1 recolors the bar before starting TipsActivity. Position 2 only repaints
                // the bar, because this is already the help screen.
                switch (position) {
                    case 0:
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixOker)));
                        //action ':aanbiedingen'
                        Intent myIntent = new Intent(HelpActivity.this, AdvertentieOverzichtActivity.class);
                        HelpActivity.this.startActivity(myIntent);
                        break;
                    case 1:
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixBordeaux)));
                        //action ':tips'
                        Intent plaatsenIntent = new Intent(HelpActivity.this, TipsActivity.class);
                        HelpActivity.this.startActivity(plaatsenIntent);
                        break;
                    case 2:
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixOceaanBlauw)));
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
        // Called after the listener is in place, so the highlight starts on the help tab.
        bottomNavigationBar.selectTab(2);
    }
}
