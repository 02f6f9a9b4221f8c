/*
 * Binds each of the user's ad ParseObjects into a card with its title, creation time and photo640
 * image. Each card gets a delete button and a tap-to-edit action. Every holder keeps a reference
 * to its adapter, so a successful delete can reload the whole list. Deleting first asks in a
 * Ja/Nee dialog and reports the outcome with a toast. Tapping the card opens
 * AdvertentieMakenActivity with the ad's object id.
 */
package nl.cyvanix.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;

public class MijnAdvertentiesQueryAdapter extends ParseRecyclerQueryAdapter<ParseObject, MijnAdvertentiesQueryAdapter.MyViewHolder> {

    public MijnAdvertentiesQueryAdapter(boolean hasStableIds, ParseQueryAdapter.QueryFactory factory) {
        super(factory, hasStableIds);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_mijn_advertenties, viewGroup, false);
        // The adapter is passed in so that the holder's delete callback can call loadObjects on
        // it.
        MyViewHolder myViewHolder = new MyViewHolder(v, this);
        myViewHolder.context = viewGroup.getContext();
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder viewHolder, int i) {
        ParseObject model = getItem(i);
        viewHolder.model = model; // Acces parseObject from listener
        viewHolder.title.setText(model.getString("title"));
        // Formats createdAt as a two-digit day, a short month name, a four-digit year and the time
        // on a 24-hour clock.
        viewHolder.subTitle.setText( DateFormat.format("dd MMM yyyy HH:mm",model.getCreatedAt() ));
        // photo640 is read as a ParseFile and loaded through its URL. Glide replaces whatever
        // image the recycled card showed before.
        ParseFile pff = (ParseFile) model.get("photo640");
        Glide.with(viewHolder.context)
                .load(pff.getUrl())
                .into(viewHolder.img);
    }
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        ParseRecyclerQueryAdapter mAdapter; // used to refresh the list after removing an item
        Context context; // used to load images
        ParseObject model;
        TextView title;
        TextView subTitle;
        ImageView img;
        ImageButton del;


        MyViewHolder(View itemView, final ParseRecyclerQueryAdapter adapter) {
            super(itemView);
            mAdapter = adapter;
            title = (TextView) itemView.findViewById(R.id.myAdsTitle);
            subTitle = (TextView) itemView.findViewById(R.id.myAdsSubTitle);
            img = (ImageView) itemView.findViewById(R.id.myAdsImageView);
            del = (ImageButton) itemView.findViewById(R.id.myAdsDeleteButton);
            del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Item 0 is Ja and item 1 is Nee, and the which checks below depend on this
                    // order.
                    final CharSequence[] items = {"Ja", "Nee"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
                    builder.setTitle("Advertentie verwijderen?")
                            .setCancelable(true)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The delete runs in the background. Its result arrives in the
                                    // callback after the dialog has already been dismissed.
                                    if (which == 0) {
                                        final String parseObjectId = model.getObjectId();
                                        model.deleteInBackground(new DeleteCallback() {
                                            @Override
                                            public void done(ParseException e) {

                                                // On failure the list is left as it was, and the
                                                // user is told that the ad stays.
                                                if(e==null) {
                                                    Toast.makeText(itemView.getContext(), "De advertentie is verwijderd.", Toast.LENGTH_SHORT).show();
                                                    // Reloading refetches the query instead of removing
                                                    // a single row, so the positions and the number of
                                                    // cards come from the server.
                                                    mAdapter.loadObjects();
                                                } else {
                                                    Toast.makeText(itemView.getContext(), "De advertentie is NIET verwijderd.", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                    // Dismissed for either choice. Cancelling by back or by
                                    // tapping outside closes the dialog without reaching this
                                    // listener, so no toast appears then.
                                    dialog.dismiss();

                                    // Nee leaves the ad untouched and shows the same toast as a
                                    // failed delete.
                                    if (which == 1) {
                                        Toast.makeText(itemView.getContext(), "De advertentie is NIET verwijderd.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

            // Go to AdvertentieMakenActivity to edit record
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the ad's object id and a fixed editFrom value as extras. model is
                    // read at tap time, so the id belongs to the ad this card currently shows.
                    Bundle b = new Bundle();
                    b.putString("editFrom", "MijnCyvaNix");
                    b.putString("parseObjectId", model.getObjectId());
                    Intent myIntent = new Intent(itemView.getContext(), AdvertentieMakenActivity.class);
                    myIntent.putExtras(b);
                    itemView.getContext().startActivity(myIntent);
                }
            });
        }
    }

}
