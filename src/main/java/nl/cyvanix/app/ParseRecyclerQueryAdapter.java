/*
 * Holds the latest successful result of a factory-made Parse query as the list a RecyclerView
 * shows, and subclasses read rows through getItem. Each load first tells the query listeners it is
 * loading. On each answer it replaces the list, notifies the RecyclerView and the data-set
 * listeners, and then hands the answer to the query listeners. A failed answer keeps the old list.
 * Listeners added after the adapter is attached miss the first load, because attaching starts that
 * load.
 */
package nl.cyvanix.app;

import android.support.v7.widget.RecyclerView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link RecyclerView.Adapter} over the objects that a Parse query returns. It loads as soon as
 * it is attached to its RecyclerView, and again on every {@link #loadObjects()}.
 */
public abstract class ParseRecyclerQueryAdapter<T extends ParseObject, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    public interface OnQueryLoadListener<T> {
        void onLoading();

        void onLoaded(List<T> objects, Exception e);
    }

    public interface OnDataSetChangedListener {
        void onDataSetChanged();
    }

    private final ParseQueryAdapter.QueryFactory<T> factory;
    /**
     * Not final: each good answer swaps in the list Parse returned. Until the first one arrives,
     * the list is empty and the count is 0.
     */
    private List<T> objects = new ArrayList<>();
    private final List<OnQueryLoadListener<T>> queryLoadListeners = new ArrayList<>();
    private final List<OnDataSetChangedListener> dataSetChangedListeners = new ArrayList<>();

    public ParseRecyclerQueryAdapter(ParseQueryAdapter.QueryFactory<T> factory, boolean hasStableIds) {
        this.factory = factory;
        // Stable ids come from getItemId below; RecyclerView only accepts this setting before
        // observers are registered, which is why it sits in the constructor.
        setHasStableIds(hasStableIds);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Every attach starts a new query, so re-attaching the same adapter reloads it.
        loadObjects();
    }

    /**
     * Runs a fresh query from the factory. A query with CACHE_THEN_NETWORK answers twice, so
     * onLoaded can come twice for one call; it comes after every answer, failed or not.
     */
    public void loadObjects() {
        for (OnQueryLoadListener<T> listener : queryLoadListeners) {
            listener.onLoading();
        }
        factory.create().findInBackground(new FindCallback<T>() {
            @Override
            public void done(List<T> found, ParseException e) {
                if (e == null) {
                    // Only on success: on error the list and the RecyclerView are left as they
                    // were.
                    objects = found;
                    notifyDataSetChanged();
                    for (OnDataSetChangedListener listener : dataSetChangedListeners) {
                        listener.onDataSetChanged();
                    }
                }
                // Query listeners hear last, when the list already holds the new rows, and they
                // get found and e even on failure.
                for (OnQueryLoadListener<T> listener : queryLoadListeners) {
                    listener.onLoaded(found, e);
                }
            }
        });
    }

    public T getItem(int position) {
        return objects.get(position);
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    @Override
    public long getItemId(int position) {
        // The hash of the objectId, so a row keeps its id across reloads as long as its object
        // does.
        return getItem(position).getObjectId().hashCode();
    }

    public void addOnQueryLoadListener(OnQueryLoadListener<T> listener) {
        queryLoadListeners.add(listener);
    }

    public void addOnDataSetChangedListener(OnDataSetChangedListener listener) {
        dataSetChangedListeners.add(listener);
    }
}
