/*
 * Runs the screen where a user creates a new ad or edits an existing one, kept as a Parse "ad"
 * object. onCreate wires the form and loads the category list; when the intent names a non-default
 * source and an ad id, it loads that ad and prefills the form. A photo from the camera or gallery
 * comes back through onActivityResult, is shrunk by the decodeSampled helpers and kept in
 * chosenImage. The save button either updates editAd in place or runs saveToFacebook, then
 * createNewAd, which uploads the photo, saves the ad and, if the Facebook switch is on, calls
 * putOnFacebook to share it and store the post id. Every save path dismisses the shared progress
 * dialog and then either opens the overview screen or re-enables the save button.
 */
package nl.cyvanix.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class AdvertentieMakenActivity extends AppCompatActivity {

    /**
     * onActivityResult matches on these two codes and hands any other code to ParseFacebookUtils,
     * so they have to differ from each other and from the codes the Facebook flow uses.
     */
    public static final int IMAGE_PICK_REQUEST_CODE = 1;
    private static final int CAMERA_REQUEST = 1888;
    public static final int CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE = 1777;

    Tracker mTracker;
    /**
     * Stays Plaatsen (create a new ad) unless the "editFrom" extra names another source; any other
     * value makes onCreate try to load an existing ad.
     */
    editFrom editSource = editFrom.Plaatsen;
    /**
     * Null while creating; set only when the ad loads. It picks the save branch and, when set,
     * lets voldoendeInformatie accept the form without a new photo.
     */
    ParseObject editAd;
    EditText tvTitle, tvOmschrijving, tvPrijs;
    TextView tvFacebook;
    Switch swFacebook;
    /**
     * Set by the category dialog or by the loaded ad; null means no category, and an edit saved
     * with null removes the key from the ad.
     */
    ParseObject selectedCategory;
    ParseImageView photoButton;
    /**
     * Filled from the freshly fetched ad in createNewAd just before putOnFacebook reads it as the
     * shared link.
     */
    String appLinkUrl;
    ProgressDialog progress;
    /**
     * Id of the ad just created, set in createNewAd so putOnFacebook can reload it; cleared to ""
     * once sharing ends.
     */
    String objectId;
    BottomNavigationBar bottomNavigationBar;
    TextView categorie;
    Button buttonPlaats;
    /**
     * Decoded photo from camera or gallery, shrunk by a whole-number factor so its width lands
     * near 640 (not capped at it); stays null until a photo is picked.
     */
    Bitmap chosenImage;
    /**
     * Parallel to itemObjects by index; both are empty until the category query returns, so the
     * dialog lists nothing before then.
     */
    CharSequence[] itemNames = new CharSequence[]{};
    ParseObject[] itemObjects = new ParseObject[]{};
    /**
     * Both hold this activity for use inside the anonymous listeners and callbacks below.
     */
    final Activity act = this;
    Context ctx = this;
    /**
     * Written only by getPath as a side effect of its lookup.
     */
    int column_index;
    String imagePath;
    private GoogleApiClient client;

    /**
     * Source screen, passed in as the string extra "editFrom"; onCreate maps the string to a value
     * and falls back to Plaatsen for unknown text.
     */
    public enum editFrom {
        Plaatsen, MijnCyvaNix, Detail
    }

    /**
     * Marks the "Plaatsen" tab again on return to this screen and logs a screen view;
     * bottomNavigationBar is set in onCreate, which runs before this.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // In the tab listener, position 1 only recolours the action bar, so selecting it here
        // never leaves the screen.
        bottomNavigationBar.selectTab(1);
        mTracker.setScreenName("AdvertentieMaken");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertentiemaken);

        // Obtain the shared Tracker instance.
        StarterApplication application = (StarterApplication) getApplication();
        mTracker = application.getDefaultTracker();

        progress = new ProgressDialog(this);

        tvTitle = (EditText) findViewById(R.id.editTextTitel);
        tvOmschrijving = (EditText) findViewById(R.id.editTextOmschrijving);
        swFacebook = (Switch) findViewById(R.id.switchFacebook);
        tvPrijs = (EditText) findViewById(R.id.editTextPrijs);
        tvFacebook = (TextView) findViewById(R.id.textFacebook);
        categorie = (TextView) findViewById(R.id.buttonCategorie);
        buttonPlaats = (Button) findViewById(R.id.buttonCreateAd);
        photoButton = (ParseImageView) findViewById(R.id.buttonCamera);

        // Starts disabled; each text watcher and each returned photo re-runs voldoendeInformatie
        // to switch it on or off.
        buttonPlaats.setEnabled(false);
        // Each of the three fields re-checks the form on every edit, so clearing any one of them
        // disables saving at once.
        tvTitle.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                buttonPlaats.setEnabled(voldoendeInformatie());
            }

            public void afterTextChanged(Editable editable) {
                buttonPlaats.setEnabled(voldoendeInformatie());
            }
        });
        tvOmschrijving.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                buttonPlaats.setEnabled(voldoendeInformatie());
            }

            public void afterTextChanged(Editable editable) {
                buttonPlaats.setEnabled(voldoendeInformatie());
            }
        });
        tvPrijs.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                buttonPlaats.setEnabled(voldoendeInformatie());
            }

            public void afterTextChanged(Editable editable) {
                buttonPlaats.setEnabled(voldoendeInformatie());
            }
        });

        // No extras, or no "editFrom" string, leaves editSource at its Plaatsen default.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            String editFromString = b.getString("editFrom");
            if (editFromString != null) {
                switch (editFromString) {
                    case "Plaatsen":
                        editSource = editFrom.Plaatsen;
                        break;
                    case "MijnCyvaNix":
                        editSource = editFrom.MijnCyvaNix;
                        break;
                    case "Detail":
                        editSource = editFrom.Detail;
                        break;
                    default:
                        editSource = editFrom.Plaatsen;
                }
            }
        }

        // Loads all categories in the background; on failure it only logs and the arrays stay
        // empty, so the category dialog has no items.
        ParseQuery<ParseObject> query2 = ParseQuery.getQuery("category");
        query2.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objectList, ParseException e) {
                if (e == null) {
                    itemNames = new CharSequence[objectList.size()];
                    itemObjects = new ParseObject[objectList.size()];
                    for (int i = 0; i < objectList.size(); i++) {
                        ParseObject catObj = objectList.get(i);
                        itemNames[i] = catObj.getString("name");
                        itemObjects[i] = catObj;
                    }
                } else {
                    Log.d("category", "Error: " + e.getMessage());
                }
            }
        });

        // b can't be null here, because editSource only leaves Plaatsen inside the b != null block
        // above. A missing ad id drops back to creating a new ad.
        if (editSource != editFrom.Plaatsen) {
            String adId = b.getString("parseObjectId");
            if (adId == null) {
                editSource = editFrom.Plaatsen;
            } else {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("ad");
                query.include("publicUser");
                query.include("category");
                // With CACHE_THEN_NETWORK the callback can run twice, first with the cached ad and
                // then with the network copy, so the form may be filled twice.
                query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
                query.getInBackground(adId, new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject parseObject, ParseException e) {
                        // On error editAd stays null, so the save button still creates a new ad
                        // even though an edit was requested.
                        if (e == null) {
                            editAd = parseObject;
                            // change form
                            ParseFile photoFile = editAd.getParseFile("photo640");
                            photoButton.setParseFile(photoFile);
                            photoButton.loadInBackground();
                            // Edited ads are not shared again, so the Facebook header and switch
                            // are hidden and the button is relabelled.
                            buttonPlaats.setText("OPSLAAN");
                            findViewById(R.id.fbHeader).setVisibility(View.GONE);
                            findViewById(R.id.fbControls).setVisibility(View.GONE);

                            tvOmschrijving.setText(editAd.getString("description"));
                            tvTitle.setText(editAd.getString("title"));
                            // The field text is written back unchanged as "price" on save, so
                            // whatever this formatter shows is what the next save stores.
                            tvPrijs.setText(fbFunctions.formatCurrencyWithoutEuroSign(editAd.getString("price")));

                            // An ad without a category leaves selectedCategory null, and saving
                            // the edit then removes the key.
                            ParseObject cat = editAd.getParseObject("category");
                            if (cat != null) {
                                categorie.setText(cat.getString("name"));
                                selectedCategory = cat;
                            }
                        }
                    }
                });
            }
        }

        photoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Index 0 starts the camera and index 1 the gallery, matching the item checks in
                // the click handler below.
                final CharSequence[] items = {"Camera", "Fotobibliotheek"};
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setTitle("").setCancelable(true).setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera writes the full-size photo to this fixed file; the camera
                            // branch of onActivityResult rebuilds the same path to read it, so the
                            // two paths must stay equal. Each capture overwrites the last one.
                            File file = new File(Environment.getExternalStorageDirectory()
                                    + File.separator + "image.jpg");
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                            startActivityForResult(cameraIntent, CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE);
                        }
                        dialog.dismiss();
                        if (item == 1) {
                            // Gallery pick of any image type; the chosen URI comes back in the
                            // result intent's data.
                            Intent i = new Intent(
                                    Intent.ACTION_GET_CONTENT, null);
                            i.setType("image/*");
                            startActivityForResult(i, IMAGE_PICK_REQUEST_CODE);
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        categorie.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                // Reads itemNames when clicked, so it shows whatever the category query has loaded
                // by then; item indexes map one to one onto itemObjects.
                builder.setTitle("Selecteer categorie").setCancelable(true).setItems(itemNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        categorie.setText(itemNames[item]);
                        selectedCategory = itemObjects[item];
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);

        View mCustomView = mInflater.inflate(R.layout.actionbar, null);
        mActionBar.setCustomView(mCustomView);
        mActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixBordeaux)));

        mActionBar.setDisplayShowCustomEnabled(true);

        // Assumes a logged-in user, since getCurrentUser is used without a null check; the friend
        // count is shown only when the user object has it.
        if (ParseUser.getCurrentUser().has("nrOfFriends")) {
            int nrOfFriends = ParseUser.getCurrentUser().getNumber("nrOfFriends").intValue();
            tvFacebook.setText("Facebook vrienden (" + nrOfFriends + ")");
        }


        bottomNavigationBar = (BottomNavigationBar) findViewById(R.id.bottom_navigation_barAdvertentieMaken);
        bottomNavigationBar.bringToFront();
        bottomNavigationBar.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC).setMode(BottomNavigationBar.MODE_FIXED).setBarBackgroundColor("#FFFFFF");
        BottomNavigationItem item1 = new BottomNavigationItem(R.drawable.sales_toolbar_icon, "Aanbod").setActiveColorResource(R.color.cyvanixOker).setInActiveColorResource(R.color.cyvanixBottomBarInactive);
        BottomNavigationItem item2 = new BottomNavigationItem(R.drawable.cam_toolbar_icon, "Plaatsen").setActiveColorResource(R.color.cyvanixBordeaux).setInActiveColorResource(R.color.cyvanixBottomBarInactive);
        BottomNavigationItem item3 = new BottomNavigationItem(R.drawable.chat_toolbar_icon, "Berichten").setActiveColorResource(R.color.cyvanixOceaanBlauw).setInActiveColorResource(R.color.cyvanixBottomBarInactive);
        BottomNavigationItem item4 = new BottomNavigationItem(R.drawable.profile_toolbar_icon, "Profiel").setActiveColorResource(R.color.cyvanixZwart).setInActiveColorResource(R.color.cyvanixBottomBarInactive);
        // Tab order 0 to 3 must match the positions in the listener's switch; tab 1 is this
        // screen.
        bottomNavigationBar.addItem(item1).addItem(item2)
                .addItem(item3)
                .addItem(item4).initialise();
        bottomNavigationBar.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position) {
                // Tabs other than 1 recolour the bar and open their screen; this activity is not
                // finished, so it stays below them.
                switch (position) {
                    case 0:
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixOker)));
                        Intent myIntent = new Intent(AdvertentieMakenActivity.this, AdvertentieOverzichtActivity.class);
                        startActivity(myIntent);
                        break;
                    case 1:
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixBordeaux)));
                        break;
                    case 2:
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixOceaanBlauw)));
                        Intent myIntent1 = new Intent(AdvertentieMakenActivity.this, ChatsActivity.class);
                        startActivity(myIntent1);
                        break;
                    case 3:
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cyvanixZwart)));
                        Intent myIntent2 = new Intent(AdvertentieMakenActivity.this, ProfielActivity.class);
                        startActivity(myIntent2);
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
        // Called after the listener is set, and case 1 only recolours, so the initial selection
        // opens nothing.
        bottomNavigationBar.selectTab(1);
        // App-indexing client, connected in onStart and disconnected in onStop.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        buttonPlaats.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabling the button blocks a second submit while saving; every failure path
                // re-enables it and every success path opens the overview.
                buttonPlaats.setEnabled(false);
                progress.setTitle("Opslaan");
                progress.setMessage("Advertentie wordt geplaatst...");
                progress.show();
                // A null editAd means a new ad (or an edit whose load failed), which goes through
                // the Facebook permission check first.
                if (editAd == null) {
                    saveToFacebook();
                } else {
                    // Raw field text is stored with no parsing, the price included.
                    editAd.put("title", tvTitle.getText().toString());
                    editAd.put("description", tvOmschrijving.getText().toString());
                    editAd.put("price", tvPrijs.getText().toString());
                    if (selectedCategory != null) {
                        editAd.put("category", selectedCategory);
                    } else editAd.remove("category");
                    // Without a new photo the ad's existing photo640 and size fields are left as
                    // they are.
                    if (chosenImage != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // JPEG at quality 80 of the sampled bitmap, not of the camera's full-size
                        // file.
                        chosenImage.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                        byte[] data = stream.toByteArray();
                        final ParseFile photo640 = new ParseFile("photo.jpg", data);
                        // The file has to finish uploading before the ad can point to it, so the
                        // ad is saved only inside this callback.
                        photo640.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    // The stored width and height are those of the sampled bitmap,
                                    // matching the uploaded JPEG.
                                    editAd.put("photoWidth", chosenImage.getWidth());
                                    editAd.put("photoHeight", chosenImage.getHeight());
                                    editAd.put("photo640", photo640);

                                    editAd.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                Toast.makeText(ctx, "De advertentie is geplaatst.", Toast.LENGTH_SHORT).show();
                                                progress.dismiss();
                                                goBackToSourceAcivity();
                                            } else {
                                                progress.dismiss();
                                                Toast.makeText(ctx, "Plaatsen mislukt.", Toast.LENGTH_SHORT).show();
                                                buttonPlaats.setEnabled(true);
                                            }
                                        }
                                    });

                                } else {
                                    progress.dismiss();
                                    Toast.makeText(ctx, "Plaatsen mislukt.", Toast.LENGTH_SHORT).show();
                                    buttonPlaats.setEnabled(true);
                                }
                            }
                        });
                    } else {
                        // Only text and category changed, so the ad is saved directly.
                        editAd.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null) {
                                    progress.dismiss();
                                    Toast.makeText(ctx, "De advertentie is geplaatst.", Toast.LENGTH_SHORT).show();
                                    goBackToSourceAcivity();
                                } else {
                                    progress.dismiss();
                                    Toast.makeText(ctx, "Plaatsen mislukt..", Toast.LENGTH_SHORT).show();
                                    buttonPlaats.setEnabled(true);
                                }
                            }
                        });
                    }

                }
            }
        });
    }

    /**
     * Starts the overview screen with no finish() and no intent flags, so this screen stays on the
     * back stack.
     */
    private void goBackToSourceAcivity() {
        Intent myIntent = new Intent(AdvertentieMakenActivity.this, AdvertentieOverzichtActivity.class);
        startActivity(myIntent);
    }

    /**
     * Starts the app-indexing view action; onStop ends an action built with the same values.
     */
    @Override
    public void onStart() {
        super.onStart();
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "AdvertentieMaken Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://nl.cyvanix.app/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes on the request code: gallery, camera, or anything else to ParseFacebookUtils.
        switch (requestCode) {
            case IMAGE_PICK_REQUEST_CODE: {
                // The gallery needs a data URI; if decoding returns null, the previous image (if
                // any) is kept.
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    Uri selectedImageUri = data.getData();
                    Bitmap bitmap = decodeSampledBitmapFromUri(selectedImageUri, 640); //calling the method to calculate the bitmap
                    if (bitmap != null) {
                        chosenImage = bitmap;
                        ImageView photoButton = (ImageView) findViewById(R.id.buttonCamera);
                        photoButton.setImageBitmap(chosenImage);
                        photoButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                    // A new photo may be the last missing item for a new ad, so the button state
                    // is checked again.
                    buttonPlaats.setEnabled(voldoendeInformatie());
                }
                break;
            }
            case CAPTURE_IMAGE_FULLSIZE_ACTIVITY_REQUEST_CODE: {
                // The camera returns no URI when EXTRA_OUTPUT is set, so the photo is read from
                // the file passed to it in the photo dialog.
                if (resultCode == RESULT_OK) {
                    File file = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "image.jpg");

                    Bitmap bitmap = decodeSampledBitmapFromFile(file.getAbsolutePath(), 640); //calling the method to calculate the bitmap
                    if (bitmap != null) {
                        chosenImage = bitmap;
                        ImageView photoButton = (ImageView) findViewById(R.id.buttonCamera);
                        photoButton.setImageBitmap(chosenImage);
                        photoButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                    buttonPlaats.setEnabled(voldoendeInformatie());
                }
                break;
            }
            default:
                // The permission request made by linkWithPublishPermissionsInBackground in
                // saveToFacebook returns through here.
                ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Looks up the DATA column for the URI through managedQuery and stores both the column index
     * and the path in fields; it assumes a non-null cursor with at least one row.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        cursor.moveToFirst();
        imagePath = cursor.getString(column_index);

        return cursor.getString(column_index);
    }

    /**
     * Only the width counts. Example with reqWidth 640: width 3264 gives round(5.1) = 5; 960 gives
     * round(1.5) = 2, so the result is 480 wide and narrower than asked; 800 gives round(1.25) =
     * 1, no reduction. If the bounds decode failed, outWidth is not above reqWidth and 1 is
     * returned.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth) {
        int inSampleSize = 1;
        final int width = options.outWidth;

        if (width > reqWidth) {
            inSampleSize = Math.round((float) width / (float) reqWidth);
        }
        return inSampleSize;
    }

    /**
     * Reads the URI twice: a bounds-only pass to learn the width, then a full decode with the
     * computed sample size. It returns null if the stream can't be opened or reopened, or if the
     * image can't be decoded.
     */
    public Bitmap decodeSampledBitmapFromUri(Uri uri, int reqWidth) {
        Bitmap bm = null;
        // First decode with inJustDecodeBounds=true to check dimensions
        InputStream is;
        try {
            is = getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e1) {
            return bm;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // kept.
        BitmapFactory.decodeStream(is, null, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth);

        // The first decode used up the stream, so it is closed and opened again for the real
        // decode.
        try {
            // The bounds pass has used up the stream, so a new one is needed for the real decode.
            is.close();
            is = getContentResolver().openInputStream(uri);
        } catch (IOException e) {
            return bm;
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        bm = BitmapFactory.decodeStream(is, null, options);
        try {
            is.close();
        } catch (IOException e) {
            // The picture is decoded already.
        }
        return bm;
    }

    /**
     * Same two-pass decode as the URI version but from a file path; decodeFile returns null for a
     * missing or undecodable file, which onActivityResult checks.
     */
    public static Bitmap decodeSampledBitmapFromFile(String uri, int reqWidth) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(uri, options);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "AdvertentieMaken Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://nl.cyvanix.app/http/host/path")
        );
        // Ends the view action while the client is still connected, and only then disconnects.
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    /**
     * Assumes a current Facebook access token, since it is used without a null check. Publish
     * permission is requested only when the switch is on and the permission is missing. If the
     * request fails, the switch is turned off so createNewAd skips sharing. Every path ends in
     * createNewAd.
     */
    private void saveToFacebook() {
        // first check if the publish_actions permission is set...
        Set<String> permissions = AccessToken.getCurrentAccessToken().getPermissions();
        boolean isPublishPermission = permissions.contains("publish_actions");
        if (!isPublishPermission && swFacebook.isChecked()) {
            // Request publish_actions permissions
            List<String> permissions1 = new ArrayList<String>();
            permissions1.add("publish_actions");
            ParseFacebookUtils.linkWithPublishPermissionsInBackground(ParseUser.getCurrentUser(), act, permissions1, new SaveCallback() {
                @Override
                public void done(ParseException ex) {
                    if (ex == null) {
                        createNewAd();
                    } else {
                        //not possible to obtain the permission..
                        swFacebook.setChecked(false);
                        createNewAd();
                    }
                }
            });
        } else {
            createNewAd();
        }
    }

    /**
     * Returns the same bitmap when it is already no wider than maxWidth; otherwise it keeps the
     * aspect ratio. Example: 1280x960 with 1024 gives ratio 0.8 and a 1024x768 bitmap.
     */
    private static Bitmap resizeImage(Bitmap image, Float maxWidth) {
        if (maxWidth >= image.getWidth()) {
            return image;
        }
        Float ratio = maxWidth / image.getWidth();
        Float newHeight = image.getHeight() * ratio;
        return Bitmap.createScaledBitmap(image, Math.round(maxWidth),
                Math.round(newHeight), true);
    }

    /**
     * Needs chosenImage, appLinkUrl and objectId, all set by createNewAd before it calls this; the
     * ad is already saved, so a failed share does not undo it.
     */
    private void putOnFacebook() {

        String priceText = fbFunctions.formatCurrency(tvPrijs.getText().toString());

        Calendar cal = Calendar.getInstance();
        // End time is one calendar month after now.
        cal.add(Calendar.MONTH, 1);

        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Minute precision; with the zone set to UTC, the Z pattern always prints +0000.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
        df.setTimeZone(tz);

        String nowAsISO = df.format(new Date());
        String endAsISO = df.format(cal.getTime());

        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(resizeImage(chosenImage, 1024f))
                .setUserGenerated(false)
                .build();
        ShareOpenGraphObject object = new ShareOpenGraphObject.Builder()
                .putString("og:type", "product")
                .putString("og:title", tvTitle.getText().toString() + " " + priceText)
                .putString("og:description", tvOmschrijving.getText().toString())
                .putString("og:url", appLinkUrl)
                .putPhoto("og:image", photo)
                .build();

        // sell action offered for one month from now
        ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
                .setActionType("omejanapp:sell")
                .putObject("product", object)
                .putString("start_time", nowAsISO)
                .putString("end_time", endAsISO)
                .putString("fb:explicitly_shared", "true")
                .build();

        ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                .setPreviewPropertyName("product")
                .setAction(action)
                .build();
        // ShareApi posts directly with the current token and shows no dialog; every callback
        // dismisses the progress dialog and opens the overview.
        ShareApi.share(content, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {

                if (result != null) {
                    final String facebookId = result.getPostId();
                    ParseQuery<ParseObject> querySelf = ParseQuery.getQuery("ad");
                    // NETWORK_ONLY makes sure the ad just saved is read from the server, not from
                    // a stale cache.
                    querySelf.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);

                    querySelf.getInBackground(objectId,
                            new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject ad, ParseException e) {
                                    if (e == null && ad != null) {
                                        ad.put("facebookPostId", facebookId);
                                        // Saved without a callback, so navigation does not wait
                                        // for it and a failure here is not reported.
                                        ad.saveInBackground();
                                        objectId = "";

                                        progress.dismiss();
                                        Toast.makeText(ctx, "De advertentie is geplaatst.", Toast.LENGTH_SHORT).show();
                                        goBackToSourceAcivity();
                                    } else {
                                        progress.dismiss();
                                        //could not retrieve object.
                                        goBackToSourceAcivity();
                                    }
                                }
                            }
                    );
                } else {
                    // no result reported by Facebook
                    progress.dismiss();
                    Toast.makeText(ctx, "Plaatsen op Facebook mislukt.", Toast.LENGTH_SHORT).show();
                    goBackToSourceAcivity();
                }
            }

            @Override
            public void onCancel() {
                // content not successfully put on Facebook
                objectId = "";
                progress.dismiss();
                Toast.makeText(ctx, "Plaatsen op Facebook geannuleerd.", Toast.LENGTH_SHORT).show();
                goBackToSourceAcivity();
            }

            @Override
            public void onError(FacebookException error) {
                // content not successfully put on Facebook
                objectId = "";
                progress.dismiss();
                Toast.makeText(ctx, "Plaatsen op Facebook mislukt..", Toast.LENGTH_SHORT).show();
                goBackToSourceAcivity();
            }
        });

    }

    /**
     * True when title, description and price are all non-empty and, for a new ad, a photo is
     * chosen. Whitespace-only text counts as filled, so " " passes.
     */
    private boolean voldoendeInformatie() {
        return !(tvTitle.getText().toString().equals("") || tvOmschrijving.getText().toString().equals("") || tvPrijs.getText().toString().equals("") || (editAd == null && chosenImage == null));
    }

    /**
     * Reads the current user's record (with its publicUser pointer), uploads the photo, then saves
     * the ad, and only after that optionally shares it; each step starts in the previous step's
     * success callback.
     */
    private void createNewAd() {

        final ParseObject adObject = ParseObject.create("ad");
        ParseQuery<ParseObject> querySelf = ParseQuery.getQuery("_User");
        querySelf.include("publicUser");
        // CACHE_ELSE_NETWORK uses a cached user record when one exists and asks the network only
        // otherwise.
        querySelf.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);

        querySelf.getInBackground(ParseUser.getCurrentUser().getObjectId(),
                new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject usr, ParseException e) {
                        if (e == null) {
                            final ParseObject selfUsr = usr.getParseObject("publicUser");

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // chosenImage is non-null here: with editAd null, the button only
                            // enables once voldoendeInformatie sees a photo.
                            chosenImage.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                            byte[] data = stream.toByteArray();
                            final ParseFile photo640 = new ParseFile("photo.jpg", data);

                            photo640.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        // The ad points both to the public profile and to the user
                                        // record itself.
                                        adObject.put("publicUser", selfUsr);
                                        adObject.put("User", usr);
                                        adObject.put("title", tvTitle.getText().toString());
                                        adObject.put("description", tvOmschrijving.getText().toString());
                                        adObject.put("price", tvPrijs.getText().toString());
                                        adObject.put("photoWidth", chosenImage.getWidth());
                                        adObject.put("photoHeight", chosenImage.getHeight());
                                        adObject.put("photo640", photo640);
                                        if (selectedCategory != null) {
                                            adObject.put("category", selectedCategory);
                                        }

                                        adObject.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null) {
                                                    // Reads the switch now, after saveToFacebook may
                                                    // have turned it off when the permission request
                                                    // failed.
                                                    if (swFacebook.isChecked()) {
                                                        // appLinkUrl is never put by this code, so the ad is
                                                        // fetched back after saving to read it along with
                                                        // the new object id.
                                                        adObject.fetchInBackground(new GetCallback<ParseObject>() {
                                                            @Override
                                                            public void done(ParseObject object, ParseException e) {
                                                                if (e == null) {
                                                                    appLinkUrl = object.getString("appLinkUrl");
                                                                    objectId = object.getObjectId();
                                                                    putOnFacebook();
                                                                } else {
                                                                    // ad is saved, but cannot be shared on Facebook
                                                                    Toast.makeText(ctx, "De advertentie is geplaatst.", Toast.LENGTH_SHORT).show();
                                                                    progress.dismiss();
                                                                    goBackToSourceAcivity();
                                                                }
                                                            }
                                                        });
                                                    } else {
                                                        Toast.makeText(ctx, "De advertentie is geplaatst.", Toast.LENGTH_SHORT).show();
                                                        progress.dismiss();
                                                        goBackToSourceAcivity();
                                                    }
                                                } else {
                                                    // The ad save failed; the button comes back so the
                                                    // user can retry, which runs the whole chain again,
                                                    // photo upload included.
                                                    progress.dismiss();
                                                    Toast.makeText(ctx, "Plaatsen mislukt.", Toast.LENGTH_SHORT).show();
                                                    buttonPlaats.setEnabled(true);
                                                }
                                            }
                                        });
                                    } else {
                                        progress.dismiss();
                                        Toast.makeText(ctx, "Plaatsen mislukt.", Toast.LENGTH_SHORT).show();
                                        buttonPlaats.setEnabled(true);
                                    }
                                }
                            });
                        } else {

                            progress.dismiss();
                            Toast.makeText(ctx, "Plaatsen mislukt..", Toast.LENGTH_SHORT).show();
                            buttonPlaats.setEnabled(true);

                        }
                    }
                }
        );
    }
}
