/*
 * Shows up to four driving-licence images for the current user and, while the licence is
 * unverified, lets the user replace, rotate and upload them. onCreateView reads the stored image
 * list and user flags, downloads each listed image into its slot and wires the click handlers.
 * Tapping a slot records its number in whichImage before opening the picker, and onActivityResult
 * reads that number to know which slot the chosen image fills. Each pick or rotation is stored as
 * a Base64 JPEG string for its slot. The verify button posts the strings to the API, then reloads
 * this screen or moves on depending on the verification flag returned.
 */
package gr.cytaza.carsharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pritazo.linkaapikit.module.helpers.LogHelper;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenceActivity extends MyFragment {

    EditText  licence1text, licence2text, licence3text, licence4text;
    ImageView licence1image, licence2image, licence3image, licence4image, rotate, rotate1, rotate2, rotate3, rotate4;
    String    LinkaUserID, LinkaUserLicenceVerified;
    /**
     * Base64 JPEG for each slot; null means the user has not picked an image for that slot in this
     * screen, and updateBikerPhotos leaves the slot out of the request.
     */
    String    theB64string1 = null, theB64string2 = null, theB64string3 = null, theB64string4 = null;
    /**
     * Scratch buffer shared by onActivityResult and rotateImage; it is copied into the slot's
     * string right after encoding.
     */
    String    ConvertImage  = null;
    /**
     * Slot (1 to 4) the picker was last opened for; the click handlers set it because the picker
     * result carries only request code 1 and no slot number.
     */
    Integer   whichImage    = 1;
    Uri         filePath;
    private Bitmap bitmap;
    /**
     * Indexed by slot number 1 to 4, so index 0 is never used. It keeps each slot's scaled image
     * so rotateImage can turn the right picture later.
     */
    private Bitmap[] slotBitmaps = new Bitmap[5];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_licence, container, false);

        //region region update UserInfo
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Holds the server's JSON array text, stored by updateBikerPhotos after a successful
        // upload, such as ["a.jpg","b.jpg"].
        String UserLicenceImages = SP.getString("UserLicenceImages", "");
        LinkaUserID = SP.getString("UserID", "0");
        LinkaUserLicenceVerified = SP.getString("UserLicenceVerified", "0");
        // Stripping the brackets and splitting on commas turns ["a.jpg","b.jpg"] into two quoted
        // names; the quotes are removed when each URL is built. An empty stored value still splits
        // into one empty entry, so slot 1 requests the bare licences path.
        String[] LicenceImages = UserLicenceImages.replace("[", "").replace("]", "").split(",");
        LogHelper.e("++ LicenceImages ++", LicenceImages.toString());
        //endregion


        licence1image = view.findViewById(R.id.licence1image);
        licence1text = view.findViewById(R.id.licence1text);
        licence2image = view.findViewById(R.id.licence2image);
        licence2text = view.findViewById(R.id.licence2text);
        licence3image = view.findViewById(R.id.licence3image);
        licence3text = view.findViewById(R.id.licence3text);
        licence4image = view.findViewById(R.id.licence4image);
        licence4text = view.findViewById(R.id.licence4text);

        // Each slot downloads only if the list has that many entries, so a two-name list fills
        // slots 1 and 2 and leaves 3 and 4 as the layout draws them.
        if (LicenceImages.length > 0) {
            String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            new DownloadImageTask(licence1image)
                    .execute(enc_url + "/images/drivers/licences/" + LicenceImages[0].replace("\"", ""));
        }
        if (LicenceImages.length > 1) {
            String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            new DownloadImageTask(licence2image)
                    .execute(enc_url + "/images/drivers/licences/" + LicenceImages[1].replace("\"", ""));
        }
        if (LicenceImages.length > 2) {
            String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            new DownloadImageTask(licence3image)
                    .execute(enc_url + "/images/drivers/licences/" + LicenceImages[2].replace("\"", ""));
        }
        if (LicenceImages.length > 3) {
            String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            new DownloadImageTask(licence4image)
                    .execute(enc_url + "/images/drivers/licences/" + LicenceImages[3].replace("\"", ""));
        }

        rotate1 = view.findViewById(R.id.rotate1);
        rotate2 = view.findViewById(R.id.rotate2);
        rotate3 = view.findViewById(R.id.rotate3);
        rotate4 = view.findViewById(R.id.rotate4);


        // Picking is enabled only for an unverified licence ("0"); a verified licence leaves the
        // images read-only and, below, hides the verify button.
        if (LinkaUserLicenceVerified.equals("0")) {
            licence1image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    whichImage = 1;
                    showFileChooser(licence1image);
                }
            });
            licence2image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    whichImage = 2;
                    showFileChooser(licence2image);
                }
            });
            licence3image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    whichImage = 3;
                    showFileChooser(licence3image);
                }
            });
            licence4image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    whichImage = 4;
                    showFileChooser(licence4image);
                }
            });
        }

        final TextView   mainText    = view.findViewById(R.id.main_text);
        final Button          verifyButton = view.findViewById(R.id.btn_verify);

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateBikerPhotos();
            }
        });

        if (!LinkaUserLicenceVerified.equals("0")) {
            mainText.setText(getResources().getString(R.string.activity_photos_verified));
            verifyButton.setVisibility(View.GONE);

        }
        return view;
    }

    /**
     * Forces the width to 800 px and scales the height by the same ratio, keeping the aspect. For
     * 3200x2400 the ratio is 4.0, giving 800x600. Smaller images are enlarged: for 400x300 the
     * ratio is 0.5, also giving 800x600.
     */
    private Bitmap scaleBitmap(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        int maxWidth = 800;
        LogHelper.e("++ Pictures ++", "Width and height are "+width+"--"+height);
        float ratio = (float) width/maxWidth;
        width = maxWidth;
        height = (int) (height/ratio);
        LogHelper.e("++ Pictures ++", "after scaling Width and height are "+width+"--"+height);
        return Bitmap.createScaledBitmap(bm, width, height, true);
    }

    //region send photos to API
    public void updateBikerPhotos() {

        if (isNetworkAvailable()) {

            // The dialog is dismissed in both the success and the error listener, so every
            // finished request closes it.
            final ProgressDialog progress = ProgressDialog.show(getContext(),
                    getResources().getString(R.string.code_loading),
                    getResources().getString(R.string.code_please_wait));

            String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
            String url = enc_url + "/api/driver/" + LinkaUserID + "/edit_licence";

            JSONObject jsonBody = new JSONObject();
            try {
                if (theB64string1 != null) {
                    jsonBody.put("licence1", theB64string1);
                }
                if (theB64string2 != null) {
                    jsonBody.put("licence2", theB64string2);
                }
                if (theB64string3 != null) {
                    jsonBody.put("licence3", theB64string3);
                }
                if (theB64string4 != null) {
                    jsonBody.put("licence4", theB64string4);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            final JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            progress.dismiss();

                            try {
                                // An id of "0" in the first driver object is treated as a failed
                                // update: the dialog closes and nothing is stored or navigated.
                                if (!response.getJSONArray("drivers").getJSONObject(0).getString("id").toString().equals("0")) {

                                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    SharedPreferences.Editor edit = SP.edit();
                                    // Saves the server's new image list so the next onCreateView
                                    // of this fragment downloads the uploaded images.
                                    edit.putString("UserLicenceImages", response.getJSONArray("drivers").getJSONObject(0).getString("licence_images"));
                                    edit.apply();

                                    // A verified licence moves on to UserActivity. An unverified
                                    // one replaces this screen with a fresh LicenceActivity, which
                                    // shows the uploaded images and clears the local slot strings.
                                    if (!response.getJSONArray("drivers").getJSONObject(0).getString("licence_verified").toString().equals("0")) {
                                        FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                        transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                                        final UserActivity fragment01 = new UserActivity();

                                        transaction01.replace(R.id.content_fragment, fragment01);
                                        transaction01.commit();
                                    } else {
                                        FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                                        transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                                        final LicenceActivity fragment01 = new LicenceActivity();

                                        transaction01.replace(R.id.content_fragment, fragment01);
                                        transaction01.commit();
                                    }
                                }
                            } catch (JSONException e) {
                                // Any missing key or wrong type in the response lands here; the
                                // alert closes itself after 1600 ms.
                                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                final AlertDialog dialog = builder.create();
                                dialog.setTitle(getResources().getString(R.string.code_update_info_fail));
                                dialog.setMessage(getResources().getString(R.string.code_info_required));
                                dialog.setIcon(R.drawable.user_not_found);
                                dialog.show();

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                    }
                                }, 1600);
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progress.dismiss();
                            // Network and HTTP failures show a longer-lived alert, closed after
                            // 3000 ms.
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            final AlertDialog dialog = builder.create();
                            dialog.setTitle(getResources().getString(R.string.code_update_info_fail));
                            dialog.setMessage(getResources().getString(R.string.code_error_network));
                            dialog.setIcon(R.drawable.user_not_found);
                            dialog.show();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            }, 3000);

                            error.printStackTrace();
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();

                    String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                    String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                    String credentials = enc_username + ":" + enc_password;
                    String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", auth);
                    return headers;
                }
            };
            // Every submit adds a request to the app's one queue.
            RequestQueue queue = requestQueue(getContext());
            queue.add(jsonRequest);
        }

    }

    //region pick images
    private void showFileChooser(ImageView img) {

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra("scale", true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result with no URI, is ignored, so the slot keeps its previous
        // image and string.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            filePath = data.getData();
            try {
                // Loads the full-size image from the content resolver. A read failure falls to the
                // IOException alert and leaves the slot's string unchanged.
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), filePath);
                // A new pick is uploaded unturned, so its view drops any earlier rotation.
                if (whichImage == 1) { licence1image.setImageBitmap(bitmap); licence1image.setRotation(0); }
                if (whichImage == 2) { licence2image.setImageBitmap(bitmap); licence2image.setRotation(0); }
                if (whichImage == 3) { licence3image.setImageBitmap(bitmap); licence3image.setRotation(0); }
                if (whichImage == 4) { licence4image.setImageBitmap(bitmap); licence4image.setRotation(0); }

                File f = new File(filePath.getPath());
                // setImageBitmap wraps the bitmap in a BitmapDrawable, so this reads back the
                // bitmap the slot now shows.
                if (whichImage == 1) bitmap = ((BitmapDrawable) licence1image.getDrawable()).getBitmap();
                if (whichImage == 2) bitmap = ((BitmapDrawable) licence2image.getDrawable()).getBitmap();
                if (whichImage == 3) bitmap = ((BitmapDrawable) licence3image.getDrawable()).getBitmap();
                if (whichImage == 4) bitmap = ((BitmapDrawable) licence4image.getDrawable()).getBitmap();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Scaling comes before storing and encoding, so the slot's saved image, the upload
                // and any later rotation all use the 800 px version.
                bitmap = scaleBitmap(bitmap);
                slotBitmaps[whichImage] = bitmap;
                // Quality 100 keeps JPEG loss lowest, at the cost of larger Base64 bodies.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                ConvertImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                // Base64.DEFAULT breaks the output into lines, so every line-break form is removed
                // to give one continuous string for the JSON field.
                ConvertImage = ConvertImage.replaceAll("(?:\\r\\n|\\n\\r|\\n|\\r)", "");

                if (whichImage == 1) {
                    theB64string1 = ConvertImage;
                    // The rotate control appears only for a slot that now holds a picked image and
                    // string.
                    rotate1.setVisibility(View.VISIBLE);
                }
                if (whichImage == 2) {
                    theB64string2 = ConvertImage;
                    rotate2.setVisibility(View.VISIBLE);
                }
                if (whichImage == 3) {
                    theB64string3 = ConvertImage;
                    rotate3.setVisibility(View.VISIBLE);
                }
                if (whichImage == 4) {
                    theB64string4 = ConvertImage;
                    rotate4.setVisibility(View.VISIBLE);
                }

                // All four rotate handlers are set again after every successful pick; each calls
                // rotateImage with its own fixed slot number.
                rotate1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rotateImage(1);
                    }
                });
                rotate2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rotateImage(2);
                    }
                });
                rotate3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rotateImage(3);
                    }
                });
                rotate4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rotateImage(4);
                    }
                });

            } catch (IOException e) {
                showAlert(R.string.code_update_info_fail, R.string.code_please_try_again, R.drawable.user_not_found);
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call turns the slot's view 90 degrees further and re-encodes that slot's image after
     * passing it through EditUserActivity.RotateBitmap. The saved image is replaced, so repeated
     * taps build on each other; for example, two taps leave the view at 180 degrees and the image
     * processed twice.
     */
    public void rotateImage(Integer which) {

        if (which == 1)
            licence1image.setRotation(licence1image.getRotation() + 90);
        if (which == 2)
            licence2image.setRotation(licence2image.getRotation() + 90);
        if (which == 3)
            licence3image.setRotation(licence3image.getRotation() + 90);
        if (which == 4)
            licence4image.setRotation(licence4image.getRotation() + 90);

        // This rotates slot `which`'s own image, kept in slotBitmaps. No rescale happens here,
        // because it is already the 800 px scaled image.
        bitmap = slotBitmaps[which] = EditUserActivity.RotateBitmap(slotBitmaps[which]);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Encoding repeats onActivityResult's steps, so a rotated slot uploads in the same
        // single-line Base64 JPEG form.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        ConvertImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        ConvertImage = ConvertImage.replaceAll("(?:\\r\\n|\\n\\r|\\n|\\r)", "");

        if (which == 1) {
            theB64string1 = ConvertImage;
        }
        if (which == 2) {
            theB64string2 = ConvertImage;
        }
        if (which == 3) {
            theB64string3 = ConvertImage;
        }
        if (which == 4) {
            theB64string4 = ConvertImage;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    //endregion

    @Override
    public boolean isNetworkAvailable() {
        // Reports a network only when an active network exists and says it is connected; a null
        // network counts as none, and updateBikerPhotos then sends nothing.
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

}
