/*
 * Shows one chat, loaded by the "chatId" intent extra, as a scrolling list of messages, and sends
 * new text or photo messages into it. onCreate fetches the chat with its two public user records.
 * It then builds a ChatDetailQueryAdapter whose query reads messages between those two users,
 * enables the buttons and registers a local broadcast receiver that reloads the list. Text and
 * photos follow the same send path: set isSending, save a "message" object in the background, then
 * clear isSending and reload the adapter in the callback. Photos come from the camera or the
 * gallery through onActivityResult and are shrunk to a width of 640 before upload. The send
 * button's enabled state is recomputed from user, isSending and the field's text after each change
 * to any of them.
 */
package nl.cyvanix.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

public class ChatDetailActivity extends AppCompatActivity {
    ChatDetailQueryAdapter adapter;
    Tracker mTracker;
    Button btnSendMessage;
    EditText tMessage;
    RecyclerView rView;
    ActionBar mActionBar;
    /**
     * Null until the chat callback runs. user doubles as the "chat loaded" test in the text
     * watcher. publicUser is written as sender and publicUser2 as receiver on every message sent
     * here.
     */
    ParseUser user, user2;
    ParseObject publicUser, publicUser2;
    Activity act = this;
    /**
     * True from the start of a save until its callback runs; while true the send button stays
     * disabled, so a second tap cannot start another save of the same text.
     */
    Boolean isSending = false;
    Context ctx = this;
    ImageButton btnPhoto;
    /**
     * Only written, by getPath, which stores the last column index and path it read.
     */
    int column_index;
    String imagePath;
    /**
     * Each request code routes a result in onActivityResult; results with any other code go to
     * ParseFacebookUtils.
     */
    public static final int IMAGE_PICK_REQUEST_CODE = 1;
    public static final int CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE = 1777;

    /**
     * Built at field initialisation with ctx, which is already this activity. stackFromEnd is set
     * only after the chat loads, so the list anchors at the bottom.
     */
    final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ctx);

    @Override
    protected void onResume () {
        super.onResume ();

        // A screen-view hit is sent on every resume, not just the first.
        mTracker.setScreenName ("ChatDetails");
        mTracker.send (new HitBuilders.ScreenViewBuilder ().build ());

        if (mActionBar != null) {
            mActionBar = getSupportActionBar ();
            mActionBar.setDisplayShowHomeEnabled (false);
            mActionBar.setBackgroundDrawable (new ColorDrawable (getResources ().getColor (R.color.cyvanixOceaanBlauw)));
        }

        // The adapter is null until the chat has loaded. Reloading on resume picks up messages
        // that arrived while the activity was paused.
        if (adapter != null) {
            adapter.loadObjects ();
        }
    }

    @Override
    protected void onDestroy () {
        LocalBroadcastManager.getInstance (this).unregisterReceiver (mMessageReceiver);
        super.onDestroy ();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_chat_detail);

        StarterApplication application = (StarterApplication) getApplication ();
        mTracker = application.getDefaultTracker ();

        mActionBar = getSupportActionBar ();
        mActionBar.setDisplayShowHomeEnabled (false);
        // Placeholder title; the chat callback replaces it with
        // fbFunctions.getFirstName(publicUser2).
        mActionBar.setTitle ("Mijn Advertenties");
        mActionBar.setBackgroundDrawable (new ColorDrawable (getResources ().getColor (R.color.cyvanixOceaanBlauw)));

        btnPhoto = (ImageButton)findViewById(R.id.chatButtonPhoto);
        btnPhoto.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                // The item index is the `which` value below: 0 starts the camera, 1 the gallery.
                final CharSequence[] items = {"Camera", "Fotobibliotheek"};
                AlertDialog.Builder builder = new AlertDialog.Builder (act);
                builder.setNegativeButton ("Cancel", new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        dialog.dismiss ();
                    }
                });
                builder.setTitle ("").setCancelable (true).setItems (items, new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent cameraIntent = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera writes a full-size image to a fixed file, image.jpg, on
                            // external storage. onActivityResult reads the same path back, so each
                            // capture overwrites the one before.
                            cameraIntent.putExtra (MediaStore.EXTRA_OUTPUT, Uri.fromFile (new File (Environment.getExternalStorageDirectory () + File.separator + "image.jpg")));
                            startActivityForResult (cameraIntent, CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE);
                        }

                        // Runs for both choices; the camera intent has already been started above,
                        // the gallery one starts after.
                        dialog.dismiss ();
                        if (which == 1) {
                            Intent i = new Intent (Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult (i, IMAGE_PICK_REQUEST_CODE);
                        }
                    }
                });
                AlertDialog dialog = builder.create ();
                dialog.show ();
            }
        });

        //Buttons
        btnSendMessage = (Button)findViewById (R.id.btnChatDetailSendMessage);
        tMessage = (EditText)findViewById (R.id.tChatDetailMessage);
        // Both buttons stay disabled until the chat callback has filled in the users.
        btnSendMessage.setEnabled (false);
        btnPhoto.setEnabled (false);
        rView = (RecyclerView)findViewById (R.id.chat_detail_recycler_view);

        Intent starterIntent = getIntent ();
        final String chatId = starterIntent.getStringExtra ("chatId");
        ParseQuery<ParseObject> query = ParseQuery.getQuery ("chat");
        query.include ("publicUser");
        query.include ("publicUser2");
        // With CACHE_THEN_NETWORK the callback can run twice, first from cache and then from the
        // network. Each run reassigns the users and builds a fresh adapter.
        query.setCachePolicy (ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.getInBackground (chatId, new GetCallback<ParseObject> () {
            public void done (ParseObject chat, ParseException e) {
                // On error nothing is set, so both buttons stay disabled and no list is shown.
                if (e == null) {
                    user = chat.getParseUser ("user");
                    user2 = chat.getParseUser ("user2");
                    publicUser = chat.getParseObject ("publicUser");
                    publicUser2 = chat.getParseObject ("publicUser2");

                    mActionBar.setTitle (fbFunctions.getFirstName (publicUser2));
                    // The send button is only enabled once the chat has loaded, while nothing is
                    // being sent and the field is not empty. This check is repeated after every
                    // change to any of these conditions. Photos wait for the chat as well.
                    btnSendMessage.setEnabled (!isSending && !tMessage.getText ().toString ().equals (""));
                    btnPhoto.setEnabled (true);

                    //Adapter
                    ParseQueryAdapter.QueryFactory<ParseObject> factory = new ParseQueryAdapter.QueryFactory<ParseObject> () {
                        public ParseQuery<ParseObject> create() {
                            ParseQuery query = new ParseQuery ("message");
                            query.include ("publicSender");
                            query.include ("publicReceiver");
                            // Sorting is descending, so the limit keeps the newest 1000 messages;
                            // the adapter shows them oldest first.
                            query.setLimit (1000);
                            query.setCachePolicy (ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
                            // Requiring both sender and receiver to be among the two public users
                            // selects messages in either direction between them.
                            query.whereContainedIn ("publicReceiver", Arrays.asList (publicUser, publicUser2));
                            query.whereContainedIn ("publicSender", Arrays.asList (publicUser, publicUser2));
                            query.orderByDescending ("createdAt");
                            return query;
                        }
                    };

                    adapter = new ChatDetailQueryAdapter (true, factory);
                    // Anchors the list at its last item, which is the newest message once the
                    // adapter reverses the order.
                    linearLayoutManager.setStackFromEnd(true);
                    rView.setAdapter (adapter);
                    rView.setLayoutManager (linearLayoutManager);

                    adapter.addOnDataSetChangedListener (new ParseRecyclerQueryAdapter.OnDataSetChangedListener () {
                        @Override
                        public void onDataSetChanged() {
                            // Scrolls to the newest message after each reload; an empty list is
                            // skipped because position -1 is invalid.
                            int itemCount = adapter.getItemCount();
                            if(itemCount > 0) {
                                rView.smoothScrollToPosition(itemCount - 1);
                            }
                        }
                    });

                    // Any "custom-event-name" broadcast reloads the list. The receiver is
                    // unregistered in onDestroy.
                    LocalBroadcastManager.getInstance (ctx).registerReceiver (mMessageReceiver, new IntentFilter ("custom-event-name"));
                }
            }
        });

        tMessage.addTextChangedListener (new TextWatcher () {
            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) {
                // The user null check stands in for "chat loaded", so typing before the callback
                // cannot enable sending. afterTextChanged repeats the same test.
                btnSendMessage.setEnabled (user != null && !isSending && !tMessage.getText ().toString ().equals (""));
            }

            @Override
            public void afterTextChanged (Editable editable) {
                btnSendMessage.setEnabled (user != null && !isSending && !tMessage.getText ().toString ().equals (""));
            }
        });

        btnSendMessage.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                sendMessage ();
            }
        });
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case IMAGE_PICK_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // Gallery path: the content URI is resolved to a file path first, because the
                    // decoder reads from a file path.
                    Uri selectedImageUri = data.getData ();
                    // A picture with no file path, such as one kept online, is not sent.
                    String path = getPath (selectedImageUri);
                    if (path != null) {
                        File file = new File (path);
                        Bitmap bitmap = decodeSampledBitmapFromFile (file.getAbsolutePath ());

                        if (bitmap != null) {
                            setChatImageToDatabase (bitmap);
                        }
                    }
                }
                break;
            case CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // Reads back the file the camera intent was told to write.
                    File file = new File (Environment.getExternalStorageDirectory () + File.separator + "image.jpg");
                    Bitmap bitmap = decodeSampledBitmapFromFile (file.getAbsolutePath ());

                    if (bitmap != null) {
                        setChatImageToDatabase (bitmap);
                    }
                }
                break;
            default:
                ParseFacebookUtils.onActivityResult (requestCode, resultCode, data);
                break;
        }
    }

    private void setChatImageToDatabase (Bitmap image) {
        // Photo sends share the isSending flag with text sends, so the send button is disabled
        // while the photo uploads.
        isSending = true;
        btnSendMessage.setEnabled (!isSending && !tMessage.getText ().toString ().equals (""));

        ByteArrayOutputStream stream640 = new ByteArrayOutputStream ();

        // JPEG at quality 80, applied after the image has been shrunk to a width of at most 640.
        image.compress (Bitmap.CompressFormat.JPEG, 80, stream640);
        byte[] byteArray640 = stream640.toByteArray ();
        final ParseFile photo640 = new ParseFile ("photo.jpg", byteArray640);

        // Two steps: the file is uploaded first and the message referencing it is saved only on
        // success. If the upload fails, only the flag is reset and no message is created.
        photo640.saveInBackground (new SaveCallback () {
            @Override
            public void done (ParseException e) {
                if (e == null) {
                    ParseObject msgObject = ParseObject.create ("message");
                    msgObject.put ("sender", user);
                    msgObject.put ("publicSender", publicUser);
                    msgObject.put ("receiver", user2);
                    msgObject.put ("publicReceiver", publicUser2);
                    // A fixed label goes into "bericht", so views that show the text field have
                    // something to display for a photo.
                    msgObject.put ("bericht", "\ud83d\udcf7 Afbeelding");

                    msgObject.put ("picture", photo640);
                    msgObject.saveInBackground (new SaveCallback () {
                        @Override
                        public void done (ParseException e) {
                            if (e == null) {
                            Toast.makeText (ctx, "Het bericht is verzonden.", Toast.LENGTH_SHORT).show();
                            // On success the text field is cleared too, which drops any text typed
                            // while the photo was uploading.
                            tMessage.setText ("");
                            btnSendMessage.setEnabled (!isSending && !tMessage.getText ().toString ().equals (""));}

                            // Reached after both success and failure of the message save, so the
                            // button always recovers and the list reloads.
                            isSending = false;
                            btnSendMessage.setEnabled (!isSending && !tMessage.getText ().toString ().equals (""));

                            if (adapter != null) {
                                adapter.loadObjects ();
                            }
                        }
                    });
                } else {
                    isSending = false;
                    btnSendMessage.setEnabled (!isSending && !tMessage.getText ().toString ().equals (""));
                }
            }
        });
    }

    /**
     * Asks the MediaStore for the DATA column of the picked URI and returns its first row, which
     * is the file path. managedQuery ties the cursor to this activity's lifecycle.
     */
    public String getPath (Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery (uri, projection, null, null, null);
        column_index = cursor.getColumnIndexOrThrow (MediaStore.Images.Media.DATA);
        cursor.moveToFirst ();
        imagePath = cursor.getString (column_index);
        return cursor.getString (column_index);
    }

    /**
     * The file is decoded sampled down to about a width of 640 and then scaled to a width of at
     * most 640. A file that can't be decoded gives null.
     */
    public static Bitmap decodeSampledBitmapFromFile (String imagePath) {
        Bitmap bitmap = AdvertentieMakenActivity.decodeSampledBitmapFromFile (imagePath, 640);

        // For example, a 1280×960 result is scaled by 640/1280 = 0.5 to 640×480, while anything
        // already 640 wide or narrower comes back as it is.
        bitmap = bitmap == null ? null : resizeImage (bitmap, 640F);
        return bitmap;
    }

    private static Bitmap resizeImage (Bitmap bm, Float newWidth) {
        // A bitmap no wider than the target is returned as is, so images are never scaled up.
        if (newWidth >= bm.getWidth ())
            return bm;

        // The Float division keeps the fraction: 640 / 1000 = 0.64, so a 1000×750 bitmap becomes
        // 640×480 after rounding.
        Float ratio = newWidth / bm.getWidth ();
        Float newHeight = bm.getHeight () * ratio;

        return Bitmap.createScaledBitmap (bm, Math.round (newWidth), Math.round (newHeight), true);
    }

    public void sendMessage () {
        // The text is sent exactly as typed. A field holding only spaces is not equal to "" and so
        // can be sent.
        isSending = true;
        btnSendMessage.setEnabled (!isSending && !tMessage.getText ().toString ().equals (""));
        ParseObject msgObject = ParseObject.create ("message");
        msgObject.put ("sender", user);
        msgObject.put ("publicSender", publicUser);
        msgObject.put ("receiver", user2);
        msgObject.put ("publicReceiver", publicUser2);
        msgObject.put ("bericht", tMessage.getText ().toString ());
        msgObject.saveInBackground (new SaveCallback () {
            @Override
            public void done (ParseException e) {
                // On failure the field keeps its text, so the user can tap send again.
                if (e == null) {
                    Toast.makeText (ctx, "Het bericht is verzonden.", Toast.LENGTH_SHORT).show();
                    tMessage.setText ("");
                    btnSendMessage.setEnabled (!isSending && !tMessage.getText ().toString ().equals (""));
                }

                isSending = false;
                btnSendMessage.setEnabled (!isSending && !tMessage.getText ().toString ().equals (""));

                if(adapter != null) {
                    adapter.loadObjects ();
                }
            }
        });
    }

    /**
     * Declared as a field so the same instance can be registered in the chat callback and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver () {
        @Override
        public void onReceive (Context context, Intent intent) {
            String message = intent.getStringExtra ("message");
            Log.d ("receiver", "Got message: " + message);

            if (adapter != null) {
                adapter.loadObjects ();
            }
        }
    };
}
