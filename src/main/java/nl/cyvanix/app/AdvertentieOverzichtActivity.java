/*
 * Lists all ads, newest first, in a two-column staggered grid filled by MyQueryAdapter from a
 * Parse query on the ad class. The query factory builds a new query for each load, and
 * swipe-to-refresh asks the adapter to load again. The adapter's load listener drives the refresh
 * spinner, turning it on when a load starts and off when it ends. A bottom bar links to the Tips,
 * Help and Profile screens and sets the action bar to each tab's colour, while onResume reselects
 * the first tab and reports a screen view.
 */
package nl.cyvanix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.SaveCallback;

import java.util.List;

public class AdvertentieOverzichtActivity extends AppCompatActivity {
    Activity act = this;
    BottomNavigationBar bottomNavigationBar;
    // Declare variables
    SwipeRefreshLayout mSwipeRefreshLayout;
    RecyclerView mRecyclerView;
    /**
     * Runs the factory query and feeds the grid; swipe-to-refresh also asks it to load again.
     */
    MyQueryAdapter mAdapter;


    @Override
    protected void onResume() {
        super.onResume();
        // Marks the first tab as current again on return; its handler puts back the oker bar that
        // the other tabs replaced before leaving.
        bottomNavigationBar.selectTab(0);
        // Set screen name.
        mTracker.setScreenName("Advertenties");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertentieoverzicht);

        StarterApplication application = (StarterApplication) getApplication();
        // Analytics tracker taken from the application object; onResume sends the screen view
        // through it.
        mTracker = application.getDefaultTracker();
        final ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);

        View mCustomView = mInflater.inflate(R.layout.actionbar, null);
        mActionBar.setCustomView(mCustomView);
        mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixOker)));
        mActionBar.setDisplayShowCustomEnabled(true);

        // Locate RecyclerView
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // Locate Swipe-to-Refresh SwipeRefreshLayout
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        // The spinner cycles through the three section colours.
        mSwipeRefreshLayout.setColorSchemeResources(R.color.cyvanixOker, R.color.cyvanixBordeaux, R.color.cyvanixOceaanBlauw);
        // Saves a record in the abuse class with field foo set to bar each time this screen is
        // created; a failed save is only logged.
        ParseObject testObject = new ParseObject("abuse");
        testObject.put("foo", "bar");

        testObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    Log.d("category", "Error: " + e.getMessage());
                }
            }
        });

        ParseQueryAdapter.QueryFactory<Ad> factory =
                new ParseQueryAdapter.QueryFactory<Ad>() {
                    // Called by the adapter to get the query for each load, so every refresh
                    // starts from a new query.
                    public ParseQuery<Ad> create() {
                        ParseQuery query = new ParseQuery("ad");
                        // Answers from the local cache first and then again from the network, so
                        // one load can fill the list twice.
                        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
                        // Newest ads come first.
                        query.orderByDescending("createdAt");

                        return query;
                    }

                };

        // Create the Parse Query Adapter
        mAdapter = new MyQueryAdapter(true, factory);

        // Implement Swipe-to-Refresh
        mSwipeRefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Refresh the list with new items
                        mAdapter.loadObjects();
                    }
                });

        // Implement a listener to execute requests on events from Adapter
        mAdapter.addOnQueryLoadListener(
                new ParseRecyclerQueryAdapter.OnQueryLoadListener<Ad>() {
                    // Turns the spinner off when a load ends, whether it worked or failed; the
                    // check skips resetting a spinner that is already idle.
                    public void onLoaded(List<Ad> objects, Exception e) {
                        // Dismiss the SwipeRefreshLayout
                        if (mSwipeRefreshLayout.isRefreshing()) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }

                    // Turns the spinner on for loads that a swipe didn't start, such as the first
                    // one; after a swipe it is already showing.
                    public void onLoading() {
                        // Display the SwipeRefreshLayout
                        if (!mSwipeRefreshLayout.isRefreshing()) {
                            mSwipeRefreshLayout.setRefreshing(true);
                        }
                    }
                });

        // Choose a layout manager to position elements
        // Two vertical columns. Ads of different heights would leave gaps, and this strategy moves
        // items between columns to close them.
        final StaggeredGridLayoutManager mManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);

        mRecyclerView.setLayoutManager(mManager);

        // Set the RecyclerView's adapter with the ParseRecyclerQueryAdapter
        mRecyclerView.setAdapter(mAdapter);


        bottomNavigationBar = (BottomNavigationBar) findViewById(R.id.bottom_navigation_barAdvertentieOverzicht);

        bottomNavigationBar
                .setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC)
                .setMode(BottomNavigationBar.MODE_FIXED)
                .setBarBackgroundColor("#FFFFFF")
                .addItem(new BottomNavigationItem(R.drawable.ic_shopping_basket_black_24px, "Aanbiedingen")
                        .setActiveColorResource(R.color.cyvanixOker)
                        .setInActiveColorResource(R.color.cyvanixBottomBarInactive)
                )
                .addItem(new BottomNavigationItem(R.drawable.ic_feedback_black_24px, "Tips")
                        .setActiveColorResource(R.color.cyvanixBordeaux)
                        .setInActiveColorResource(R.color.cyvanixBottomBarInactive))
                .addItem(new BottomNavigationItem(R.drawable.ic_help_black_24px, "Help")
                        .setActiveColorResource(R.color.cyvanixOceaanBlauw)
                        .setInActiveColorResource(R.color.cyvanixBottomBarInactive))
                .addItem(new BottomNavigationItem(R.drawable.profile_toolbar_icon, "Profiel")
                        .setActiveColorResource(R.color.cyvanixZwart)
                        .setInActiveColorResource(R.color.cyvanixBottomBarInactive))
                .initialise();

        // Raised above the grid so the cards don't draw over the bar.
        bottomNavigationBar.bringToFront();

        bottomNavigationBar.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position) {
                // Each tab recolours the action bar to its own colour; tabs 1 to 3 then open their
                // screen, while tab 0 stays on this list.
                switch (position) {
                    case 0:
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixOker)));
                        break;
                    case 1:
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixBordeaux)));
                        Intent myIntent = new Intent(AdvertentieOverzichtActivity.this, TipsActivity.class);
                        startActivity(myIntent);
                        break;
                    case 2:
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixOceaanBlauw)));
                        myIntent = new Intent(AdvertentieOverzichtActivity.this, HelpActivity.class);
                        startActivity(myIntent);
                        break;
                    case 3:
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixZwart)));
                        myIntent = new Intent(AdvertentieOverzichtActivity.this, ProfielActivity.class);
                        startActivity(myIntent);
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
        // Selecting the first tab at startup runs its handler, which sets the oker action bar.
        bottomNavigationBar.selectTab(0);
    }
}
