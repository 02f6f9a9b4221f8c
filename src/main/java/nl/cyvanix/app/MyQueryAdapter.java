package nl.cyvanix.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;

/**
 * Custom {@link ParseRecyclerQueryAdapter} that displays a card with an {@link ImageView}
 * for each {@link ParseObject} that this adapter encapsulates.
 */
public class MyQueryAdapter extends ParseRecyclerQueryAdapter<Ad, MyQueryAdapter.MyViewHolder> {


    /**
     * Construct a {@link MyQueryAdapter} that displays an {@link ImageView} for
     * each {@link ParseObject}.
     *  @param hasStableIds
     *            Whether the objects in the {@link ParseQuery} data set are guaranteed to be unique
     *            over time, which allows the {@link RecyclerView} to cache information about the
     *            objects.
     * @param queryFactory
     *            A factory that returns a {@link ParseQuery} to use when fetching objects.
     */
    public MyQueryAdapter(boolean hasStableIds, ParseQueryAdapter.QueryFactory<Ad> queryFactory) {
        // The superclass takes the query factory first and the stable-ids flag second, the reverse
        // of this constructor's order.
        super(queryFactory, hasStableIds);
    }


    /**
     * Each holder keeps the parent's context and width from the moment it is created. Later binds
     * reuse that width and do not measure the parent again.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.cardview, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(v);
        myViewHolder.context = parent.getContext();
        myViewHolder.parentWidth = parent.getWidth();
        return myViewHolder;
    }

    /**
     * Uses the system display density and truncates the result. For example, 10 dp at density 2.75
     * gives 27 px, not 27.5.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Truncates toward zero. For example, 100 px at density 2.75 gives 36 dp.
     */
    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (px / displayMetrics.density);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        ParseObject model = getItem(position);
        holder.model = model;

        holder.title.setText(model.getString("title"));
        holder.prijs.setText(fbFunctions.formatCurrency(model.getString("price")));
        holder.profileName.setText(model.getString("name"));
        holder.tijd.setText(fbFunctions.getTimeAgo(model.getUpdatedAt()));
        ParseFile pff = (ParseFile) model.get("photo640");
        // Every object must have a photo640 file, because its URL is read before the width check.
        String mUrl = pff.getUrl();
        final int w = model.getInt("photoWidth");
        final int h = model.getInt("photoHeight");

        // Two cards per row, minus the margins around each card (in pixels)
        int parentWidth = holder.parentWidth;
        // With a 1080 px parent, each card is 540 - 42 = 498 px wide.
        final int viewHolderWidth = (parentWidth/2) - 42;

        // Scale the image height to the card width, keeping the photo's aspect ratio
        if (w > 0) {
            // Multiplying before dividing keeps integer precision. A 640x480 photo in a 498 px
            // card gets 498 * 480 / 640 = 373 px height. A missing photoWidth reads as 0, so no
            // photo is loaded, and a recycled card drops the photo and size it had.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(viewHolderWidth, ((viewHolderWidth * h) / w));
            holder.img.setLayoutParams(params);
            // The override matches the layout size, so the image is decoded at the size it is
            // shown.
            Glide.with(holder.context)
                    .load(mUrl)
                    .override(viewHolderWidth, ((viewHolderWidth * h) / w))
                    .into(holder.img);
        } else {
            Glide.clear(holder.img);
            holder.img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // Every object must also have an avatar640 file.
        ParseFile pff2 = (ParseFile) model.get("avatar640");
        Glide.with(holder.context)
                .load(pff2.getUrl())
                .transform(new GlideCircleTransform(holder.context))
                .into(holder.profileImage);

    }


    /**
     * Holds the views of one card, plus the context, parent width and object last bound to it.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        CardView cv;
        TextView title;
        TextView prijs;
        TextView profileName;
        ImageView img;
        ImageView profileImage;
        ImageView profileIcon;
        TextView tijd;
        Context context;
        ParseObject model;
        int parentWidth;

        MyViewHolder(final View itemView) {
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.card_view);
            title = (TextView) itemView.findViewById(R.id.title);
            prijs = (TextView) itemView.findViewById(R.id.prijs);
            profileName = (TextView) itemView.findViewById(R.id.profileName);
            img = (ImageView) itemView.findViewById(R.id.imageView);
            profileImage = (ImageView) itemView.findViewById(R.id.profileImage);
            tijd = (TextView) itemView.findViewById(R.id.tijd2);
            profileIcon = (ImageView) itemView.findViewById(R.id.profileIcon);


            // The click reads the model field at click time, so it always opens the object most
            // recently bound to this holder.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(itemView.getContext(), AdvertentieDetailActivity.class);

                    // putSerializable needs a Serializable value, so the bundle carries the proxy
                    // rather than the object itself.
                    ParseProxyObject ppoAd = new ParseProxyObject(model);

                    Bundle b = new Bundle();
                    // These key names must match the ones the receiving activity reads.
                    b.putString("key", model.getObjectId());
                    b.putSerializable("parseObjectAd", ppoAd);
                    b.putString("firstName", model.getString("name"));
                    b.putString("imgUrl", model.getParseFile("photo640").getUrl());
                    b.putInt("imgWidth", model.getInt("photoWidth"));
                    b.putInt("imgHeight", model.getInt("photoHeight"));
                    myIntent.putExtras(b);

                    itemView.getContext().startActivity(myIntent);
                }
            });
        }
    }
}
