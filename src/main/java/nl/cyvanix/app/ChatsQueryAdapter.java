/*
 * Turns each chat ParseObject from the list query into a chats_item row that shows the other
 * participant's first name and picture, the last message and a read-status icon. The row code
 * reads the fields of publicUser2 directly, so it relies on the query including that pointer.
 * Tapping a row sets that chat's unread count to zero and opens the chat detail screen.
 */
package nl.cyvanix.app;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;

public class ChatsQueryAdapter extends ParseRecyclerQueryAdapter<ParseObject, ChatsQueryAdapter.MyViewHolder> {
    Context context;
    public ChatsQueryAdapter(boolean hasStableIds, ParseQueryAdapter.QueryFactory factory) {
        super(factory, hasStableIds);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chats_item, viewGroup, false);
        MyViewHolder myViewHolder = new MyViewHolder(v);
        // Stored for Glide, which ties each image load to this context.
        myViewHolder.context = viewGroup.getContext();
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder viewHolder, int i) {
        ParseObject model = getItem(i);
        // Kept on the holder so that the click listener, set once in the constructor, acts on
        // whichever chat the recycled row now shows.
        viewHolder.model = model;
        ParseObject publicUser2 = model.getParseObject("publicUser2");
        viewHolder.username.setText(fbFunctions.getFirstName(publicUser2));

        viewHolder.message.setText(model.getString("lastMessage"));

        Number newMessageCount = model.getNumber("newMessageCount");

        // A count of 0 gets the outline bubble and any other count gets the filled one. For
        // example, a chat with newMessageCount 3 shows the filled bubble.
        if(newMessageCount.longValue()==0) {
            viewHolder.statusImg.setImageResource(R.drawable.ic_chat_bubble_outline_black_24dp);
        } else {
            viewHolder.statusImg.setImageResource(R.drawable.ic_chat_bubble_black_24dp);
        }

        if(publicUser2.has("profilePicture")){
            ParseFile pff = (ParseFile) publicUser2.get("profilePicture");
            Glide.with(viewHolder.context)
                    .load(pff.getUrl())
                    .transform(new GlideCircleTransform(viewHolder.context))
                    .into(viewHolder.img);
        } else {
            // A recycled row still holds the picture of the chat that it showed before.
            Glide.clear(viewHolder.img);
        }
    }
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        ParseObject model;
        TextView username;
        TextView message;
        ImageView img;
        ImageView statusImg;

        Context context;

        MyViewHolder(View itemView) {
            super(itemView);
            username = (TextView) itemView.findViewById(R.id.chatsUsername);
            message = (TextView) itemView.findViewById(R.id.chatsMessage);
            img = (ImageView) itemView.findViewById(R.id.chatsImageView);
            statusImg = (ImageView) itemView.findViewById(R.id.chatsStatus);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(itemView.getContext(), ChatDetailActivity.class);
                    myIntent.putExtra("chatId", model.getObjectId());
                    // The count is set to zero before the detail screen starts. The save runs in
                    // the background and is not awaited.
                    model.put("newMessageCount", 0);
                    model.saveInBackground();
                    itemView.getContext().startActivity(myIntent);
                }
            });
        }
    }
}
