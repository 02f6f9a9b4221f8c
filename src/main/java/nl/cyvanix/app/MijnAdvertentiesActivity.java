/*
 * Lists the ads owned by the logged-in user in a pull-to-refresh RecyclerView under a black action
 * bar titled Mijn Advertenties. onCreate builds a Parse query for ad rows whose User field is the
 * current user and hands it to MijnAdvertentiesQueryAdapter. That adapter also reloads the list
 * itself after a delete. onResume reloads the list, applies the action bar settings again and
 * sends a screen view to the shared tracker.
 */
package nl.cyvanix.app;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.List;

public class MijnAdvertentiesActivity extends AppCompatActivity {
    ActionBar mActionBar;
    RecyclerView mRecyclerView;
    MijnAdvertentiesQueryAdapter mAdapter;
    SwipeRefreshLayout mSwipeRefreshLayout;

    Tracker mTracker;

    @Override
    protected void onResume() {
        super.onResume();

        // Refresh scrollview when coming back to activity
        mAdapter.loadObjects();

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setTitle("Mijn Advertenties");
        mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixZwart)));
        mTracker.setScreenName("MijnAdvertenties");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is set up before setContentView. getSupportActionBar is used without a
        // null check, so the theme must provide an action bar.
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setTitle("Mijn Advertenties");
        mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixZwart)));

        // Obtain the shared Tracker instance.
        StarterApplication application = (StarterApplication) getApplication();
        mTracker = application.getDefaultTracker();

        setContentView(R.layout.activity_mijn_advertenties);

        mRecyclerView = (RecyclerView) findViewById(R.id.mijn_advertenties_recycler_view);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.mijn_advertenties_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.cyvanixOker, R.color.cyvanixBordeaux, R.color.cyvanixOceaanBlauw);

        ParseQueryAdapter.QueryFactory<ParseObject> factory =
                new ParseQueryAdapter.QueryFactory<ParseObject>()
                {
                    public ParseQuery<ParseObject> create()
                    {
                        ParseQuery query = new ParseQuery<ParseObject>("ad");
                        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
                        // The field name here is User, unlike the user field the chat query
                        // filters on. No sort order is set, so rows come in the server's default
                        // order.
                        query.whereEqualTo("User", ParseUser.getCurrentUser());
                        return query;
                    }
                };

        // The list reloads from onResume, after a delete and on a pull; every answer stops the
        // spinner.
        mAdapter = new MijnAdvertentiesQueryAdapter(true, factory);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mAdapter.loadObjects();
            }
        });
        mAdapter.addOnQueryLoadListener(new ParseRecyclerQueryAdapter.OnQueryLoadListener<ParseObject>() {
            public void onLoaded(List<ParseObject> objects, Exception e) {
                // Stops the spinner whether the load succeeded or failed, and the error is not
                // shown.
                mSwipeRefreshLayout.setRefreshing(false);
            }

            // Left empty, so loads started by onResume or a delete show no spinner. Only a pull
            // shows it, because the swipe gesture starts the spinner itself.
            public void onLoading() {
            }
        });

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

    }
}
