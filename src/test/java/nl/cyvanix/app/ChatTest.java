/*
 * Robolectric tests for the chat list and the chat screen, run against the same backend as the
 * other tests. Messages are saved straight into the "message" class with both user pointers and
 * both public profiles. The tests then find the chat rows the server made from them with chatOf,
 * to open screens and check counters. A chat screen is opened with its chatId extra and closed
 * again with close, while the list is checked through its adapter and row view holders.
 */
package nl.cyvanix.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat list, one chat, and a push that reloads the open list. */
public class ChatTest extends AppTest {

    /** A message as the app saves it; the backend makes the chats from it. */
    static ParseObject message(ParseUser from, ParseUser to, String text, ParseFile picture) throws Exception {
        ParseObject message = unsaved(from, to, text, picture);
        await(message.saveInBackground());
        return message;
    }

    static ParseObject unsaved(ParseUser from, ParseUser to, String text, ParseFile picture) {
        ParseObject message = ParseObject.create("message");
        message.put("sender", from);
        // Each user's publicUser is stored beside the user pointer, under the public keys.
        message.put("publicSender", from.getParseObject("publicUser"));
        message.put("receiver", to);
        message.put("publicReceiver", to.getParseObject("publicUser"));
        message.put("bericht", text);
        // Without a picture the key stays unset rather than null, so has("picture") tells picture
        // messages apart.
        if (picture != null) {
            message.put("picture", picture);
        }
        return message;
    }

    static ParseObject chatOf(ParseUser user) throws Exception {
        // Takes the user's first chat row, so callers rely on that user having exactly one chat.
        return find(ParseQuery.getQuery("chat").whereEqualTo("user", user)).get(0);
    }

    static ChatsQueryAdapter.MyViewHolder row(ChatsActivity chats, int position) {
        // Null until that position has been laid out, which is why the tests wait for it.
        return (ChatsQueryAdapter.MyViewHolder) chats.mRecyclerView.findViewHolderForAdapterPosition(position);
    }

    /**
     * Closes a chat at the end of a test. A screen left open would still lay out its list when a late
     * answer or picture reaches it, in the next test, before anyone is signed in there.
     */
    static void close(ActivityController<ChatDetailActivity> screen) {
        screen.pause().stop().destroy();
    }

    static int bubble(ImageView status) {
        // Compares by the resource the drawable was made from, not by pixels.
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void chatListShowsEachPartnerNewestFirstAndOpeningAChatMarksItRead() throws Exception {
        ParseUser piet = signIn("Piet");
        ParseUser klaas = signIn("Klaas");
        ParseUser seller = signIn("Verkoper");
        message(piet, seller, "Nog te koop?", null);
        message(klaas, seller, "Wat is de laagste prijs?", null);
        message(seller, klaas, "Twintig euro", null);
        // Piet wrote once to the seller, and Klaas and the seller exchanged two messages, so the
        // seller, signed in last, has two chats.
        ChatsActivity chats = Robolectric.setupActivity(ChatsActivity.class);
        waitUntil("two chats", () -> chats.mAdapter.getItemCount() == 2 && row(chats, 1) != null);

        // Klaas's chat is row 0 because the seller's reply is the newest message, and that reply
        // is the text shown.
        assertEquals(klaas.getParseObject("publicUser").getString("username"), row(chats, 0).username.getText().toString());
        assertEquals("Twintig euro", row(chats, 0).message.getText().toString());
        assertEquals(R.drawable.ic_chat_bubble_black_24dp, bubble(row(chats, 0).statusImg));
        assertEquals("Nog te koop?", row(chats, 1).message.getText().toString());
        // Read from the server: opening the list sets the seller's own newMessageCount to 0 there.
        ParseQuery<ParseObject> self = ParseQuery.getQuery("_User").whereEqualTo("objectId", seller.getObjectId());
        waitUntil("the user's counter is reset", () -> find(self).get(0).getInt("newMessageCount") == 0);

        // Taken before the click, so its objectId can be compared with the Intent's chatId.
        ParseObject chat = row(chats, 1).model;
        row(chats, 1).itemView.performClick();
        Intent open = shadowOf(chats).getNextStartedActivity();
        assertEquals(ChatDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(chat.getObjectId(), open.getStringExtra("chatId"));
        ParseQuery<ParseObject> saved = ParseQuery.getQuery("chat").whereEqualTo("objectId", chat.getObjectId());
        // The detail screen is never started here, so the reset of this chat's count comes from
        // the list's click itself.
        waitUntil("the chat is read", () -> find(saved).get(0).getInt("newMessageCount") == 0);
        // Only a new load picks up the saved count, after which row 1 shows the outline bubble.
        chats.mAdapter.loadObjects();
        waitUntil("the outline bubble", () -> bubble(row(chats, 1).statusImg) == R.drawable.ic_chat_bubble_outline_black_24dp);

        // A row that showed a partner's picture, bound again to a partner without one.
        waitUntil("the partner's picture", () -> row(chats, 0).img.getDrawable() != null);
        // The picture is removed from item 1's cached publicUser2 without saving. Binding item 1
        // into row 0's holder, which already shows a picture, must then clear the image rather
        // than leave the old one.
        chats.mAdapter.getItem(1).getParseObject("publicUser2").remove("profilePicture");
        chats.mAdapter.onBindViewHolder(row(chats, 0), 1);
        assertNull(row(chats, 0).img.getDrawable());
    }

    @Test
    public void chatShowsThePairsMessagesInAndOutAndSendsTextAndPhotos() throws Exception {
        ParseUser buyer = signIn("Koper");
        ParseUser seller = signIn("Verkoper");
        message(buyer, seller, "Nog te koop?", null);
        // A 32 x 32 JPEG, saved first and then sent as the second message, with the text
        // "Afbeelding".
        ParseFile picture = new ParseFile("photo.jpg", jpeg(32, 32));
        await(picture.saveInBackground());
        message(buyer, seller, "Afbeelding", picture);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity.class)
                .putExtra("chatId", chatOf(seller).getObjectId());
        // Until the chat has loaded, there is no one to send to.
        ChatDetailActivity loading = Robolectric.buildActivity(ChatDetailActivity.class, open).create().get();
        loading.tMessage.setText("Te vroeg");
        // On the screen that was only created, typed text does not enable either button.
        assertFalse(loading.btnSendMessage.isEnabled());
        assertFalse(loading.btnPhoto.isEnabled());
        // A second, fully set-up screen is used for the rest of the test.
        ActivityController<ChatDetailActivity> screen = Robolectric.buildActivity(ChatDetailActivity.class, open).setup();
        ChatDetailActivity chat = screen.get();
        // The adapter can still be null right after setup, so that is checked before the count.
        waitUntil("the two messages", () -> chat.adapter != null && chat.adapter.getItemCount() == 2);
        // The seller is signed in, so the title shows the partner, the buyer.
        assertEquals(buyer.getParseObject("publicUser").getString("username"), chat.mActionBar.getTitle());

        assertFalse(chat.btnSendMessage.isEnabled());
        chat.tMessage.setText("Ja hoor");
        assertTrue(chat.btnSendMessage.isEnabled());
        chat.btnSendMessage.performClick();
        // The third item shows once the sent text is in; the toast and the emptied field are
        // checked after it.
        waitUntil("the text is sent", () -> chat.adapter.getItemCount() == 3);
        assertEquals("Het bericht is verzonden.", ShadowToast.getTextOfLatestToast());
        assertEquals("", chat.tMessage.getText().toString());
        // takePhoto answers the camera with image.jpg, and the sent picture becomes the fourth
        // item.
        takePhoto(chat, chat.btnPhoto);
        waitUntil("the photo is sent", () -> chat.adapter.getItemCount() == 4);
        // A picked picture without a file path sends nothing.
        chat.btnPhoto.performClick();
        // Item 1 of the same list leads to a pick result that carries only a content URI.
        choose(1);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));

        // Oldest first: in text, in picture, out text, out picture.
        int[] types = {1, 3, 0, 2};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], chat.adapter.getItemViewType(i));
        }
        assertEquals("Ja hoor", chat.adapter.getItem(2).getString("bericht"));
        assertTrue(chat.adapter.getItem(3).has("picture"));
        close(screen);
    }

    @Test
    public void aLongChatShowsItsNewest1000MessagesOldestFirst() throws Exception {
        ParseUser buyer = signIn("Koper");
        ParseUser seller = signIn("Verkoper");
        // One oldest message alone, then 999 in one batch, then the newest: 1001 in all.
        message(buyer, seller, "Het oudste", null);
        List<ParseObject> messages = new ArrayList<>();
        for (int i = 0; i < 999; i++) {
            messages.add(unsaved(buyer, seller, "Bericht", null));
        }
        // The batch is saved in one call instead of 999 separate saves.
        await(ParseObject.saveAllInBackground(messages));
        message(seller, buyer, "Het nieuwste", null);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity.class)
                .putExtra("chatId", chatOf(seller).getObjectId());
        ActivityController<ChatDetailActivity> screen = Robolectric.buildActivity(ChatDetailActivity.class, open).setup();
        ChatDetailActivity chat = screen.get();
        // 1001 messages exist but 1000 show, so exactly one is left out.
        waitUntil("1000 messages", () -> chat.adapter != null && chat.adapter.getItemCount() == 1000);
        // Item 0 is from the batch, not "Het oudste": the newest 1000 are kept and then shown
        // oldest first.
        assertEquals("Bericht", chat.adapter.getItem(0).getString("bericht"));
        assertEquals("Het nieuwste", chat.adapter.getItem(999).getString("bericht"));
        close(screen);
    }

    @Test
    public void aPushReloadsTheOpenChatList() throws Exception {
        ParseUser buyer = signIn("Koper");
        ParseUser seller = signIn("Verkoper");
        ChatsActivity chats = Robolectric.setupActivity(ChatsActivity.class);
        // The loads of the opening answer first, so that only the push can show the new chat.
        long settled = System.currentTimeMillis() + 2000;
        // A fixed two seconds instead of a condition, since an empty list looks the same before
        // and after its load.
        waitUntil("the list has loaded", () -> System.currentTimeMillis() > settled);
        assertEquals(0, chats.mAdapter.getItemCount());

        // The message makes a chat on the server, but the open list shows it only after a reload.
        message(buyer, seller, "Nog te koop?", null);
        // Sent in the form Parse's push receiver takes and limited to this package, so
        // PushReceiver gets it and sends on the local event that makes the list reload.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":\"Nog te koop?\"}"));
        waitUntil("the new chat shows", () -> chats.mAdapter.getItemCount() == 1);
    }
}
