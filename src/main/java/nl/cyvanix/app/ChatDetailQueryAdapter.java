/*
 * Feeds chat messages from a Parse query into a RecyclerView through ParseRecyclerQueryAdapter.
 * Positions are reversed so the newest-first query shows oldest first. One of four layouts is
 * chosen per row, by whether the current user sent the message and whether it carries a picture.
 * Each holder looks up only the views its layout has, and binding fills only the non-null ones.
 */
package nl.cyvanix.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.List;

public class ChatDetailQueryAdapter extends ParseRecyclerQueryAdapter<ParseObject, ChatDetailQueryAdapter.ChatDetailViewHolder> {

    public ChatDetailQueryAdapter (boolean hasStableIds, ParseQueryAdapter.QueryFactory factory) {
        super (factory, hasStableIds);
    }

    /**
     * The query returns the newest messages first, and the list shows them oldest first.
     */
    @Override
    public ParseObject getItem (int position) {
        // Mirrors the position: with 5 loaded items, position 0 reads index 4, the oldest, and
        // position 4 reads index 0, the newest.
        return super.getItem (getItemCount () - 1 - position);
    }

    /**
     * View types: 0 = own text, 1 = other's text, 2 = own picture, 3 = other's picture. "Mine" is
     * decided by comparing the sender pointer's objectId with the logged-in user's, so both must
     * be non-null.
     */
    public int getItemViewType (int position) {
        ParseObject message = getItem (position);

        ParseUser sender = message.getParseUser ("sender");
        if (sender.getObjectId ().equals (ParseUser.getCurrentUser ().getObjectId ()))
            return message.has ("picture") ? 2 : 0;
        else
            return message.has ("picture") ? 3 : 1;
    }

    @Override
    public ChatDetailViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                View v = LayoutInflater.from (parent.getContext ()).inflate (R.layout.chat_detail_item_out, parent, false);
                return new ChatDetailViewHolder (v, 0, parent.getContext ());
            case 1:
                View v2 = LayoutInflater.from (parent.getContext ()).inflate (R.layout.chat_detail_item_in, parent, false);
                return new ChatDetailViewHolder (v2, 1, parent.getContext ());
            case 2:
                View v3 = LayoutInflater.from (parent.getContext ()).inflate (R.layout.chat_detail_image_out, parent, false);
                return new ChatDetailViewHolder (v3, 2, parent.getContext ());
            case 3:
                View v4 = LayoutInflater.from (parent.getContext ()).inflate (R.layout.chat_detail_image_in, parent, false);
                return new ChatDetailViewHolder (v4, 3, parent.getContext ());
        }

        // Any view type other than 0 to 3 gets the outgoing-text layout.
        View vt = LayoutInflater.from (parent.getContext ()).inflate (R.layout.chat_detail_item_out, parent, false);
        return new ChatDetailViewHolder (vt, 0, parent.getContext ());
    }

    @Override
    public void onBindViewHolder (ChatDetailViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder (holder, position, payloads);
    }

    @Override
    public void onBindViewHolder (ChatDetailViewHolder holder, int position) {
        // The model is stored on the holder so the holder keeps the message it currently shows.
        ParseObject model = getItem (position);
        holder.model = model;

        ParseObject publicSender = model.getParseObject ("publicSender");

        // Picture layouts have no message or date view and text layouts have no img view, so each
        // field is checked before use.
        if (holder.message != null)
        holder.message.setText (model.getString ("bericht"));

        if (holder.date != null)
        holder.date.setText (DateFormat.format ("dd MMM yyyy HH:mm", model.getCreatedAt ()));

        // The avatar is loaded only when the sender's public record has a profilePicture. It is
        // fetched by URL and drawn through GlideCircleTransform.
        if (holder.profileImg != null && publicSender.has ("profilePicture")) {
            final ParseFile pff = publicSender.getParseFile ("profilePicture");
            Glide.with (holder.context).load (pff.getUrl ()).transform (new GlideCircleTransform (holder.context)).into (holder.profileImg);
        }

        if (holder.img != null && model.has ("picture")) {
            final ParseFile pff = (ParseFile) model.get ("picture");
            // ParseImageView fetches the file's data itself once loadInBackground is called.
            holder.img.setParseFile (pff);
            holder.img.loadInBackground ();
        }
    }

    public static class ChatDetailViewHolder extends RecyclerView.ViewHolder {

        Context context;
        TextView message;
        TextView date;
        ParseImageView img;
        ImageView profileImg;

        ParseObject model;

        /**
         * viewType must match the layout inflated in onCreateViewHolder; the ids looked up for one
         * layout would not be found in another.
         */
        ChatDetailViewHolder (View itemView, int viewType, Context context) {
            super (itemView);
            this.context = context;

            switch (viewType) {
                case 0:
                    message = (TextView)itemView.findViewById (R.id.chatDetailItemOutMessage);
                    date = (TextView)itemView.findViewById (R.id.chatDetailItemOutDate);
                    profileImg = (ImageView)itemView.findViewById (R.id.chatDetailItemOutProfileImg);
                    break;
                case 1:
                    message = (TextView)itemView.findViewById (R.id.chatDetailItemInMessage);
                    date = (TextView)itemView.findViewById (R.id.chatDetailItemInDate);
                    profileImg = (ImageView)itemView.findViewById (R.id.chatDetailItemInProfileImg);
                    break;
                case 2:
                    img = (ParseImageView)itemView.findViewById (R.id.chatDetailImageOutImg);
                    profileImg = (ImageView)itemView.findViewById (R.id.chatDetailImageOutProfileImg);
                    break;
                case 3:
                    img = (ParseImageView)itemView.findViewById (R.id.chatDetailImageInImg);
                    profileImg = (ImageView)itemView.findViewById (R.id.chatDetailImageInProfileImg);
                    break;
            }
        }
    }
}
