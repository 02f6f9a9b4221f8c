/*
 * Shows the logged-in user's conversations as a pull-to-refresh list under a custom blue action
 * bar, with a four-tab bottom bar whose other tabs start the offers, posting and profile screens.
 * onCreate builds a Parse query factory for chat rows, hands it to ChatsQueryAdapter and links the
 * adapter's load events to the refresh spinner. The list reloads on each resume, on each pull and
 * on each local broadcast with the action custom-event-name. The receiver registered in onCreate
 * is unregistered in onDestroy. Opening the screen also sets the user's newMessageCount to zero
 * and saves it without waiting.
 */
package nl.cyvanix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.List;

public class ChatsActivity extends AppCompatActivity {
    BottomNavigationBar bottomNavigationBar;
    RecyclerView mRecyclerView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    ChatsQueryAdapter mAdapter;

    Tracker mTracker;
    /**
     * Reloads the chat list whenever a local broadcast with the action custom-event-name arrives.
     * The message extra is only logged, and the reload does not use it.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            Log.d("receiver", "Got message: " + message);
            if(mAdapter!=null) {
                mAdapter.loadObjects();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. Without it, the LocalBroadcastManager singleton
        // would keep a reference to this destroyed activity through the inner receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Moves the highlight back to the Chats tab, because tapping another tab left that tab
        // selected before its screen opened.
        bottomNavigationBar.selectTab(2);

        // Sets the unread counter to zero again on every return, not only on first creation.
        // saveInBackground returns at once, and the write is not awaited.
        ParseUser.getCurrentUser().put("newMessageCount", 0);
        ParseUser.getCurrentUser().saveInBackground();
        // Refetches the chats so that changes made while another screen was open appear in the
        // list.
        mAdapter.loadObjects();
        mTracker.setScreenName("Chats");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chats);
        // Set newMessageCount to 0
        ParseUser.getCurrentUser().put("newMessageCount", 0);
        ParseUser.getCurrentUser().saveInBackground();

        // Obtain the shared Tracker instance.
        StarterApplication application = (StarterApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // getSupportActionBar is used without a null check, so the activity's theme must supply an
        // action bar.
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);

        // Inflated with a null parent, because the action bar takes the view over in
        // setCustomView.
        View mCustomView = mInflater.inflate(R.layout.actionbar, null);
        mActionBar.setCustomView(mCustomView);
        mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixOceaanBlauw)));
        mActionBar.setDisplayShowCustomEnabled(true);

        bottomNavigationBar = (BottomNavigationBar) findViewById(R.id.bottom_navigation_barChats);
        bottomNavigationBar.bringToFront();

        // The order of the items fixes the positions the listener uses: 0 offers, 1 posting, 2
        // chats, 3 profile. initialise must come after the items are added.
        bottomNavigationBar.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC)
                .setMode(BottomNavigationBar.MODE_FIXED)
                .setBarBackgroundColor("#FFFFFF")
                .addItem(new BottomNavigationItem(R.drawable.sales_toolbar_icon, "Aanbod").setActiveColorResource(R.color.cyvanixOker).setInActiveColorResource(R.color.cyvanixBottomBarInactive))
                .addItem(new BottomNavigationItem(R.drawable.cam_toolbar_icon, "Plaatsen").setActiveColorResource(R.color.cyvanixBordeaux).setInActiveColorResource(R.color.cyvanixBottomBarInactive))
                .addItem(new BottomNavigationItem(R.drawable.chat_toolbar_icon, "Berichten").setActiveColorResource(R.color.cyvanixOceaanBlauw).setInActiveColorResource(R.color.cyvanixBottomBarInactive))
                .addItem(new BottomNavigationItem(R.drawable.profile_toolbar_icon, "Profiel").setActiveColorResource(R.color.cyvanixZwart).setInActiveColorResource(R.color.cyvanixBottomBarInactive))
                .initialise();


        bottomNavigationBar.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position) {
                // Positions 0 and 3 recolor the action bar to their tab's color before leaving.
                // Position 2 only restores blue, because this is already the chats screen.
                // Position 1 starts the posting screen without changing the color.
                switch (position) {
                    case 0:
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixOker)));
                        //action ':aanbiedingen'
                        Intent myIntent = new Intent(ChatsActivity.this, AdvertentieOverzichtActivity.class);
                        ChatsActivity.this.startActivity(myIntent);
                        break;
                    case 1:
                        //action ':plaatsen'
                        Intent plaatsenIntent = new Intent(ChatsActivity.this, AdvertentieMakenActivity.class);
                        ChatsActivity.this.startActivity(plaatsenIntent);
                        break;
                    case 2:
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixOceaanBlauw)));

                        break;
                    case 3:
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixZwart)));
                        //action ':profiel'
                        Intent profielIntent = new Intent(ChatsActivity.this, ProfielActivity.class);
                        ChatsActivity.this.startActivity(profielIntent);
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
        // Called after the listener is set, so the highlighted tab matches this screen on first
        // show.
        bottomNavigationBar.selectTab(2);

        mRecyclerView = (RecyclerView) findViewById(R.id.chats_recycler_view);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.chats_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.cyvanixOker, R.color.cyvanixBordeaux, R.color.cyvanixOceaanBlauw);

        // The adapter runs the query this factory returns, and getCurrentUser is read inside
        // create rather than captured here.
        ParseQueryAdapter.QueryFactory<ParseObject> factory =
                new ParseQueryAdapter.QueryFactory<ParseObject>()
                {
                    public ParseQuery<ParseObject> create()
                    {
                        ParseQuery query = new ParseQuery<ParseObject>("chat");
                        // CACHE_THEN_NETWORK answers first from the local cache and then again
                        // from the server, so the list can appear quickly and then update.
                        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
                        // Fetches the publicUser2 pointer together with each chat, so the adapter
                        // can read that user's name and profile picture directly.
                        query.include("publicUser2");

                        ParseUser user = ParseUser.getCurrentUser();
                        query.whereEqualTo("user", user);
                        // Puts the most recent conversation at the top, ordered by
                        // lastMessageDate.
                        query.orderByDescending("lastMessageDate");
                        return query;
                    }
                };

        mAdapter = new ChatsQueryAdapter(true, factory);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                    new IntentFilter("custom-event-name"));
        // Drives the spinner for every load, including loads from onResume and the broadcast
        // receiver, not just swipes. The isRefreshing checks skip calls that would not change its
        // state.
        mAdapter.addOnQueryLoadListener(new ParseRecyclerQueryAdapter.OnQueryLoadListener<ParseObject>() {
            @Override
            public void onLoaded(List<ParseObject> list, Exception e) {
                if(mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onLoading() {
                if(!mSwipeRefreshLayout.isRefreshing()){
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mAdapter.loadObjects();
            }
        });

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

    }
}
