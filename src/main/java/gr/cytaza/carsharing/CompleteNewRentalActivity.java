/*
 * Finishes starting a rental for one vehicle: the screen shows the vehicle's label, passes its tag
 * to populateList for the devices list and, on submit, runs a chain of authenticated server calls
 * before sending the key and unlock commands through sendCommand. Each step starts the next only
 * from its success callback: getDriverStatus, then SetLog, then disableDriver, then
 * UnlockTheVehicle, which requests the key, sends the unlock once the key is set and polls
 * mLockState until completeNewRental can run. Each failure path shown ends on a dialog that
 * replaces this fragment with the map, user or rentals screen. VehicleTag and VehicleLabel come
 * from the fragment arguments, and lockHandler carries the unlock polls so that giving up or
 * onDestroy can cancel them together.
 */
package gr.cytaza.carsharing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pritazo.linkaapikit.module.helpers.LogHelper;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CompleteNewRentalActivity extends MyFragment
{
 /**
  * Tag handed to populateList, read from the "VehicleTag" argument in onCreateView and again in
  * UnlockTheVehicle. It stays empty when there are no arguments at all, and becomes "0" when the
  * arguments lack that key.
  */
 String VehicleTag = "";
 /**
  * Shown in the vehiclelabel view. It has the same source and defaults as VehicleTag, so an
  * argument bundle without "VehicleLabel" makes the label read "0".
  */
 String VehicleLabel = "";
 /**
  * Runs the unlock's polls (doTheUnlock waiting for the key, UnlockTheVehicle waiting for the lock
  * state). Both stop when the lock-state poll gives up and when the fragment is destroyed.
  */
 final Handler lockHandler = new Handler();
 
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
     // The GPS permission request comes before the layout is inflated. The Bluetooth one comes
     // only after the label is set, and checkLocation only after the Bluetooth dialog.
     getGPSPermissions();
   
     View view = inflater.inflate(R.layout.activity_completenewrental, container, false);

     //---- GET BUNDLE PERAMS -----
     Bundle bundle = this.getArguments();
     // With no arguments both fields keep their empty initial values, so the label is blank and
     // populateList gets an empty tag.
     if (bundle != null)
     {
      VehicleTag = bundle.getString("VehicleTag", "0");
      VehicleLabel = bundle.getString("VehicleLabel", "0");
     }
     TextView label = (TextView) view.findViewById(R.id.vehiclelabel);
     label.setText(VehicleLabel);
     
     getBTPermissions ();

     // Views are found on the freshly inflated view, because getView returns null until
     // onCreateView has returned.
     ListView newDevicesListView = view.findViewById(R.id.new_devices);
     
     // Get the local Bluetooth adapter
     mBtAdapter = BluetoothAdapter.getDefaultAdapter();

     // If the adapter is null, then Bluetooth is not supported: nothing is scanned for, and the
     // Bluetooth dialog below sends the user back.
     // The list is filtered by VehicleTag, so this must run after the bundle has been read. It
     // runs again in onResume.
     if (mBtAdapter != null) populateList( newDevicesListView, VehicleTag);
     
     // Start service (if not already running)
     if(mService == null) service_init();
     
     // This calls getDefaultAdapter again instead of reusing mBtAdapter.
     BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
     
     // When Bluetooth is off or missing, the dialog's only button leaves for RentalsActivity. The
     // rest of the setup below still runs underneath the dialog.
     if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
     {
       // The builder never calls setCancelable(false), so back or a tap outside closes this dialog
       // without navigating and leaves the user on this screen.
       AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
       builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener()
       {
        public void onClick(DialogInterface dialog, int id)
        {
         dialog.dismiss();
       
         //--- GO BACK ---
         FragmentTransaction transaction01 = null;
         transaction01 = getFragmentManager().beginTransaction();
         transaction01.setCustomAnimations( R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            
         RentalsActivity fragment01 = new RentalsActivity ();
         // Every transaction in this class uses replace without addToBackStack, so the back key
         // does not return to this fragment once it has been left.
         transaction01.replace(R.id.content_fragment, fragment01);
         transaction01.commit();
        }
       });
       
       AlertDialog dialog = builder.create();
       dialog.setTitle(getResources().getString(R.string.code_rental_fail));
       dialog.setMessage(getResources().getString(R.string.code_connect_to_bt));
       dialog.setIcon(R.drawable.bluetooth);
       
      dialog.show();
     
     }

     // Runs whether or not the Bluetooth dialog was shown, because the dialog does not block the
     // code after it.
     checkLocation();

     Button btnSubmit = view.findViewById(R.id.btn_dorental);
     btnSubmit.setOnClickListener(new View.OnClickListener()
     {
      @Override
      public void onClick(View v)
      {
       // The submit button only starts the status check, which turns the button off so that one
       // tap starts one chain. Every later step is started from a server response.
       getDriverStatus();
      }
     });
     
     // Leaves for the rentals list the same way the Bluetooth dialog does. A request already sent
     // keeps running, but its callbacks return early through isAdded once this fragment has been
     // replaced.
     Button back = view.findViewById(R.id.btn_backtorentals);
     back.setOnClickListener(new View.OnClickListener()
     {
      @Override
      public void onClick(View v)
      {
       FragmentTransaction transaction01 = null;
       transaction01 = getFragmentManager().beginTransaction();
       transaction01.setCustomAnimations( R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            
       RentalsActivity fragment01 = new RentalsActivity ();
       transaction01.replace(R.id.content_fragment, fragment01);
       transaction01.commit();
      }
     });

     return view;
    }
       
    /**
     * Third step of the chain, called by SetLog on success. It POSTs {"disabled": 1} to the
     * driver's set_disability endpoint and, when the reply's count is not "0", records the
     * disability locally and starts UnlockTheVehicle. A "0" count, an error reply or no network
     * each end on a non-cancelable dialog whose button opens MapActivity.
     */
    public void disableDriver ()
    {
      if( isNetworkAvailable() )
      {
       // A missing UserID gives an empty string, which turns the path into
       // "/api/driver//set_disability".
       String UserID = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("UserID", "");

       //--- GET THE API URL FROM ENCRYPTED PREFERENCES ---
       String enc_url = SecurePreferences.getStringValue (getContext (), "api_url", "");
       String url = enc_url + "/api/driver/" + UserID + "/set_disability";
       
       JSONObject jsonBody = new JSONObject();
       try
       {
        // Putting an int under a literal key cannot fail, so this catch only satisfies the checked
        // exception.
        jsonBody.put("disabled", 1);
       }
       catch (JSONException e)
       {
        e.printStackTrace();
       }
       
       //-- Volley JsonObjectRequest, send the JSONObject to the API
       JsonObjectRequest jsonRequest = new JsonObjectRequest
                                      (
                                        Request.Method.POST,
                                        url,
                                        jsonBody,
                                        new Response.Listener<JSONObject>()
                                        {
                                         @Override
                                         public void onResponse (JSONObject response)
                                         {
                                          // Volley can deliver after the fragment has been
                                          // replaced. Without this check, getActivity and
                                          // getResources below would be called on a detached
                                          // fragment, and getResources throws in that state.
                                          if (!isAdded ())
                                          {
                                           return;
                                          }
                                          //--- RESPONSE ---
                                          try
                                          {
                                           // getString turns a numeric count into text, so 0 and
                                           // "0" both take the failure branch, while 1 or "1" goes
                                           // on to the unlock. A reply without "count" throws
                                           // JSONException, which is only printed, so neither a
                                           // dialog nor the unlock follows.
                                           if( ! response.getString ("count").toString ().equals ("0") )
                                           {
                                            //--- Set user disabled ---
                                            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences (getContext ());
                                            SharedPreferences.Editor edit = SP.edit ();
                                            // These are the same key and value that
                                            // getDriverStatus writes when the server reports
                                            // status "4".
                                            edit.putString ("UserDisability", "1");
                                            edit.apply ();
                                      
                                            // Unlocking starts only after the server has confirmed
                                            // the disability. The credentials and network checks
                                            // are not repeated inside UnlockTheVehicle.
                                            UnlockTheVehicle();
                                           }
                                           else
                                           {
                                            AlertDialog.Builder builder = new AlertDialog.Builder (getActivity ());
                                            builder.setPositiveButton (getResources ().getString (R.string.code_ok),
                                            new DialogInterface.OnClickListener ()
                                            {
                                             public void onClick (DialogInterface dialog, int id)
                                             {
                                              dialog.dismiss ();
                                              //--- GO BACK ---
                                              FragmentTransaction transaction01 = null;
                                              transaction01 = getFragmentManager ().beginTransaction ();
                                              transaction01.setCustomAnimations (R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                      
                                              MapActivity fragment01 = new MapActivity ();
                                              transaction01.replace (R.id.content_fragment, fragment01);
                                              transaction01.commit ();
                                             }
                                            });

                                            final AlertDialog dialog = builder.create ();
                                            dialog.setTitle (getResources ().getString (R.string.code_rental_fail));
                                            dialog.setMessage (getResources ().getString (R.string.code_connect_to_bt_network));
                                            dialog.setIcon (R.drawable.map);
                                            // With cancelling turned off, the button is the only
                                            // way to close the dialog, so the user always leaves
                                            // this screen for the map.
                                            dialog.setCancelable (false);
                                            dialog.show ();
                                           }
                                          }
                                          catch (JSONException jE)
                                          {
                                           jE.printStackTrace ();
                                          }
                                         }
                                        },
                                        new Response.ErrorListener()
                                        {
                                          @Override
                                          public void onErrorResponse(VolleyError error)
                                          {
                                            if (!isAdded ())
                                            {
                                             return;
                                            }
                                            AlertDialog.Builder builder = new AlertDialog.Builder (getActivity ());
                                            builder.setPositiveButton (getResources ().getString (R.string.code_ok),
                                            new DialogInterface.OnClickListener ()
                                            {
                                             public void onClick (DialogInterface dialog, int id)
                                             {
                                              dialog.dismiss ();
                                              //--- GO BACK ---
                                              FragmentTransaction transaction01 = null;
                                              transaction01 = getFragmentManager ().beginTransaction ();
                                              transaction01.setCustomAnimations (R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                      
                                              MapActivity fragment01 = new MapActivity ();
                                              transaction01.replace (R.id.content_fragment, fragment01);
                                              transaction01.commit ();
                                             }
                                            });
                                            
                                            final AlertDialog dialog = builder.create ();
                                            dialog.setTitle (getResources ().getString (R.string.code_rental_fail));
                                            dialog.setMessage (getResources ().getString (R.string.code_connect_to_bt_network));
                                            dialog.setIcon (R.drawable.map);
                                            dialog.setCancelable (false);
                                            dialog.show ();
                                            
                                            error.printStackTrace();
                                          }
                                        }
                                      )
                                      {
                                       // Builds HTTP Basic authorization from the stored
                                       // api_username and api_password. They are read each time
                                       // Volley asks for the headers, and if none are stored the
                                       // header encodes just ":". NO_WRAP keeps the Base64 output
                                       // on one line, as a header value requires.
                                       @Override
                                       public Map<String, String> getHeaders() throws AuthFailureError
                                       {
                                        //--- GET THE API KEYS FROM ENCRYPTED PREFERENCES ---
                                        String enc_username = SecurePreferences.getStringValue (getContext (), "api_username", "");
                                        String enc_password = SecurePreferences.getStringValue (getContext (), "api_password", "");
                       
                                        String credentials = enc_username+":"+enc_password;
                                        // For example, user "u" and password "p" give the
                                        // credentials "u:p", which are sent as "Basic dTpw".
                                        String auth = "Basic " + Base64.encodeToString( credentials.getBytes (), Base64.NO_WRAP);
                                        Map<String, String> headers = new HashMap<> ();
                                        headers.put ("Content-Type", "application/json");
                                        headers.put ("Authorization", auth);
                                        return headers;
                                       }
                                      };
       
       // The app's one shared request queue takes the request.
       RequestQueue rq = requestQueue (getContext ());
       rq.add( jsonRequest );
      }
      else
      {
        // Without a network the chain stops here. By this point SetLog's log entry has already
        // been accepted, but the driver has not been marked disabled.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(getResources().getString(R.string.code_ok), new DialogInterface.OnClickListener()
        {
         public void onClick(DialogInterface dialog, int id)
          {
           dialog.dismiss();
           //--- GO BACK ---
           FragmentTransaction transaction01 = null;
           transaction01 = getFragmentManager().beginTransaction();
           transaction01.setCustomAnimations( R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            
           MapActivity fragment01 = new MapActivity ();
           transaction01.replace(R.id.content_fragment, fragment01);
           transaction01.commit();
          }
        });
        
        final AlertDialog dialog = builder.create();
        dialog.setTitle(getResources().getString(R.string.code_rental_fail));
        dialog.setMessage(getResources().getString(R.string.code_connect_to_bt_network));
        dialog.setIcon(R.drawable.map);
        dialog.setCancelable(false);
        dialog.show();
      }
    }
       
    
    /**
     * Second step, run by getDriverStatus when the status is "1". It posts a log entry for the
     * start of the rental with the station, driver and vehicle IDs from the default preferences,
     * and calls disableDriver when the reply's count is not "0". A "0" count, an error reply or no
     * network each show the same non-cancelable dialog leading to MapActivity that disableDriver
     * uses.
     */
    public void SetLog ()
    {
     if (isNetworkAvailable ())
     {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Missing IDs are sent as empty strings rather than left out, and the toString calls below
        // leave them unchanged.
        String StationID = SP.getString("StationID", "");
        String UserID = SP.getString ("UserID", "");
        String VehicleID = SP.getString ("VehicleID", "");
       
        //--- GET THE API URL FROM ENCRYPTED PREFERENCES ---
        String enc_url = SecurePreferences.getStringValue(getContext(), "api_url", "");
        String url = enc_url + "/api/log/add";
        
        JSONObject jsonBody = new JSONObject();
        try
        {
           jsonBody.put("station_id", StationID.toString ());
           jsonBody.put("driver_id", UserID.toString ());
           jsonBody.put("vehicle_id", VehicleID.toString ());
           jsonBody.put ("message", "New Rental Procedure Started (via app)");
        }
        catch (JSONException e)
        {
           e.printStackTrace();
        }
        
        //-- Volley JsonObjectRequest, send the JSONObject to the API
        JsonObjectRequest jsonRequest = new JsonObjectRequest
           (
           Request.Method.POST,
           url,
           jsonBody,
           new Response.Listener<JSONObject>()
           {
              @Override
              public void onResponse (JSONObject response)
              {
                 if (!isAdded ())
                 {
                    return;
                 }
                 //--- RESPONSE ---
                 try
                 {
                    // This is the same count test as in disableDriver. A count of "0" stops the
                    // chain with a dialog, while a missing count stops it with nothing shown,
                    // because the JSONException is only printed.
                    if (!response.getString ("count").toString ().equals ("0"))
                    {
                       disableDriver ();
                    }
                    else
                    {
                       AlertDialog.Builder builder = new AlertDialog.Builder (getActivity ());
                       builder.setPositiveButton (getResources ().getString (R.string.code_ok),
                                                  new DialogInterface.OnClickListener ()
                                                  {
                                                     public void onClick (DialogInterface dialog, int id)
                                                     {
                                                        dialog.dismiss ();
                                                        //--- GO BACK ---
                                                        FragmentTransaction transaction01 = null;
                                                        transaction01 = getFragmentManager ().beginTransaction ();
                                                        transaction01.setCustomAnimations (R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                        
                                                        MapActivity fragment01 = new MapActivity ();
                                                        transaction01.replace (R.id.content_fragment, fragment01);
                                                        transaction01.commit ();
                                                     }
                                                  });
                       
                       final AlertDialog dialog = builder.create ();
                       dialog.setTitle (getResources ().getString (R.string.code_rental_fail));
                       dialog.setMessage (getResources ().getString (R.string.code_connect_to_bt_network));
                       dialog.setIcon (R.drawable.map);
                       dialog.setCancelable (false);
                       dialog.show ();
                    }
                 }
                 catch (JSONException jE)
                 {
                    jE.printStackTrace ();
                 }
              }
           },
           new Response.ErrorListener()
           {
              @Override
              public void onErrorResponse(VolleyError error)
              {
                 if (!isAdded ())
                 {
                    return;
                 }
                 // A failed log call stops the chain before disableDriver, so no disability is
                 // requested and no unlock is attempted.
                 AlertDialog.Builder builder = new AlertDialog.Builder (getActivity ());
                 builder.setPositiveButton (getResources ().getString (R.string.code_ok),
                                            new DialogInterface.OnClickListener ()
                                            {
                                               public void onClick (DialogInterface dialog, int id)
                                               {
                                                  dialog.dismiss ();
                                                  //--- GO BACK ---
                                                  FragmentTransaction transaction01 = null;
                                                  transaction01 = getFragmentManager ().beginTransaction ();
                                                  transaction01.setCustomAnimations (R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                                  
                                                  MapActivity fragment01 = new MapActivity ();
                                                  transaction01.replace (R.id.content_fragment, fragment01);
                                                  transaction01.commit ();
                                               }
                                            });
                 
                 final AlertDialog dialog = builder.create ();
                 dialog.setTitle (getResources ().getString (R.string.code_rental_fail));
                 dialog.setMessage (getResources ().getString (R.string.code_connect_to_bt_network));
                 dialog.setIcon (R.drawable.map);
                 dialog.setCancelable (false);
                 dialog.show ();
                 
                 error.printStackTrace();
              }
           }
           )
           {
              @Override
              public Map<String, String> getHeaders() throws AuthFailureError
              {
                 //--- GET THE API KEYS FROM ENCRYPTED PREFERENCES ---
                 String enc_username = SecurePreferences.getStringValue(getContext(), "api_username", "");
                 String enc_password = SecurePreferences.getStringValue(getContext(), "api_password", "");
                 
                 String credentials = enc_username + ":" + enc_password;
                 String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                 Map<String, String> headers = new HashMap<>();
                 headers.put("Content-Type", "application/json");
                 headers.put("Authorization", auth);
                 return headers;
              }
           };
        
           RequestQueue rq = requestQueue(getContext());
           rq.add(jsonRequest);
        }
        else
        {
           AlertDialog.Builder builder = new AlertDialog.Builder (getActivity ());
           builder.setPositiveButton (getResources ().getString (R.string.code_ok), new DialogInterface.OnClickListener()
           {
              public void onClick(DialogInterface dialog, int id)
              {
                 dialog.dismiss();
                 //--- GO BACK ---
                 FragmentTransaction transaction01 = null;
                 transaction01 = getFragmentManager().beginTransaction();
                 transaction01.setCustomAnimations( R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                 
                 MapActivity fragment01 = new MapActivity ();
                 transaction01.replace(R.id.content_fragment, fragment01);
                 transaction01.commit();
              }
           });
           
           final AlertDialog dialog = builder.create();
           dialog.setTitle(getResources().getString(R.string.code_rental_fail));
           dialog.setMessage(getResources().getString(R.string.code_connect_to_bt_network));
           dialog.setIcon(R.drawable.map);
           dialog.setCancelable(false);
           dialog.show();
        }
     }
    
    /**
     * Get the driver status.
     */
    public void getDriverStatus()
    {
      // First step of the chain, started by the submit button. Without a network it returns at
      // once, showing no dialog and leaving the button enabled so the user can tap again.
      if( isNetworkAvailable() )
      {
        String the_user = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("UserID", "");
        
        // getView is not null here because the button can only be tapped after onCreateView has
        // returned. Nothing in this class enables the button again, so every outcome either
        // continues the chain or navigates away.
        getView ().findViewById (R.id.btn_dorental).setEnabled (false);
        //-- Loading dialog --
        final ProgressDialog progress = ProgressDialog.show (getContext (), getResources ().getString (R.string.code_loading),
                                                             getResources ().getString (R.string.code_please_wait));
        //--- GET THE API URL FROM ENCRYPTED PREFERENCES ---
        String enc_url = SecurePreferences.getStringValue (getContext (), "api_url", "");
        // A missing UserID turns this into "/api/driver//status".
        String url = enc_url + "/api/driver/" + the_user + "/status";
        
        //-- Volley JsonObjectRequest, fetch the driver status from the API
        JsonObjectRequest jsonRequest = new JsonObjectRequest
                                        (
                                         Request.Method.GET,
                                         url,
                                         null,
                                         new Response.Listener<JSONObject>()
                                         {
                                           @Override
                                           public void onResponse (JSONObject response)
                                           {
                                            // The progress dialog is dismissed before the isAdded
                                            // check, so it is closed even when the reply arrives
                                            // after the fragment has been detached.
                                            progress.dismiss ();
                                            if (!isAdded ())
                                            {
                                             return;
                                            }
                                 
                                            //--- RESPONSE ---
                                            try
                                            {
                                             // Only "1" continues. "2", "3" and "4" each pick the
                                             // message of the refusal dialog, and any other value
                                             // shows that dialog with a title but no message.
                                             if (response.getString ("responseValue").toString ().equals ("1"))
                                             {
                                              SetLog ();
                                             }
                                             else
                                             {
                                              AlertDialog.Builder builder = new AlertDialog.Builder (getActivity ());
                                              builder.setPositiveButton (getResources ().getString (R.string.code_ok), new DialogInterface.OnClickListener()
                                              {
                                               public void onClick(DialogInterface dialog, int id)
                                               {
                                                dialog.dismiss();
                                                //--- GO BACK ---
                                                FragmentTransaction transaction01 = null;
                                                transaction01 = getFragmentManager().beginTransaction();
                                                transaction01.setCustomAnimations( R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                      
                                                // Status refusals lead to UserActivity. Network and
                                                // parsing failures here lead to RentalsActivity, and
                                                // failures later in the chain lead to MapActivity.
                                                UserActivity fragment01 = new UserActivity ();
                                                transaction01.replace(R.id.content_fragment, fragment01);
                                                transaction01.commit();
                                               }
                                              });
                                        
                                              final AlertDialog dialog = builder.create();
                                              dialog.setTitle(getResources().getString(R.string.code_rental_fail));
                                              if( response.getString ("responseValue").toString ().equals ("2") )
                                               dialog.setMessage(getResources().getString(R.string.code_no_money));
                                              if( response.getString ("responseValue").toString ().equals ("3") )
                                               dialog.setMessage(getResources().getString(R.string.code_user_has_open_rental));
                                              if( response.getString ("responseValue").toString ().equals ("4") )
                                              {
                                               // Status "4" also stores UserDisability as "1", the
                                               // same flag that disableDriver writes after its own
                                               // request succeeds.
                                               dialog.setMessage(getResources().getString(R.string.code_user_has_been_blocked));
                                               //--- Set user disabled ---
                                               SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences (getContext ());
                                               SharedPreferences.Editor edit = SP.edit ();
                                               edit.putString ("UserDisability", "1");
                                               edit.apply ();
                                      
                                              }
                                              dialog.setIcon(R.drawable.user_not_found);
                                              dialog.setCancelable(false);
                                              dialog.show();
                                      
                                             }
                                            }
                                            catch (JSONException jE)
                                            {
                                             // A reply without responseValue lands here. This
                                             // dialog has no buttons and cannot be cancelled, so
                                             // only the runnable posted below closes it and moves
                                             // to RentalsActivity after 4000 ms.
                                             AlertDialog.Builder builder = new AlertDialog.Builder (getActivity ());
                                             final AlertDialog dialog = builder.create ();
                                      
                                             dialog.setTitle (getResources ().getString (R.string.code_rental_fail));
                                             dialog.setMessage (getResources ().getString (R.string.code_please_try_again));
                                             dialog.setIcon (R.drawable.user_not_found);
                                             dialog.setCancelable (false);
                                             dialog.show ();
                                      
                                             final AlertDialog ald = dialog;
                                             new Handler ().postDelayed (new Runnable ()
                                             {
                                              @Override
                                              public void run ()
                                              {
                                               ald.dismiss ();
                                               // The fragment may be detached during those 4
                                               // seconds. The dialog is dismissed first either way,
                                               // and the transaction is skipped when the fragment
                                               // is no longer added.
                                               if (!isAdded ())
                                               {
                                                return;
                                               }
                                      
                                               //-- GO BACK
                                               FragmentTransaction transaction01 = null;
                                               transaction01 = getFragmentManager ().beginTransaction ();
                                               transaction01.setCustomAnimations (R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                               RentalsActivity fragment01 = new RentalsActivity ();
                                               transaction01.replace (R.id.content_fragment, fragment01);
                                               transaction01.commit ();
                                              }
                                             }, 4000);
                                      
                                             jE.printStackTrace ();
                                            }
                                           }
                                         },
                                         new Response.ErrorListener()
                                         {
                                          @Override
                                          public void onErrorResponse(VolleyError error)
                                          {
                                           progress.dismiss ();
                                           if (!isAdded ())
                                           {
                                            return;
                                           }
                          
                                           AlertDialog.Builder builder = new AlertDialog.Builder (getActivity ());
                                           // This dialog stays cancelable, but closing it early
                                           // does not cancel the navigation posted below, which
                                           // still runs after 4000 ms.
                                           final AlertDialog dialog = builder.create ();
                          
                                           dialog.setTitle (getResources ().getString (R.string.code_rental_fail));
                                           dialog.setMessage (getResources ().getString (R.string.code_error_network));
                                           dialog.setIcon (R.drawable.user_not_found);
                                           dialog.show ();
                          
                                           //-- GO BACK
                                           final AlertDialog ald = dialog;
                                           // The Handler is bound to the thread that calls this,
                                           // which is the main thread for Volley callbacks. The
                                           // navigation therefore runs on the UI thread, and is
                                           // skipped if the fragment has been detached meanwhile.
                                           new Handler ().postDelayed (new Runnable ()
                                           {
                                            @Override
                                            public void run ()
                                            {
                                             ald.dismiss ();
                                             if (!isAdded ())
                                             {
                                              return;
                                             }
                                             FragmentTransaction transaction01 = null;
                                             transaction01 = getFragmentManager ().beginTransaction ();
                                             transaction01.setCustomAnimations (R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                                             RentalsActivity fragment01 = new RentalsActivity ();
                                             transaction01.replace (R.id.content_fragment, fragment01);
                                             transaction01.commit ();
                                            }
                                           }, 4000);
                          
                                           error.printStackTrace ();
                                          }
                                         }
                                        )
                                        {
                                         @Override
                                         public Map<String, String> getHeaders() throws AuthFailureError
                                         {
                                          //--- GET THE API KEYS FROM ENCRYPTED PREFERENCES ---
                                          String enc_username = SecurePreferences.getStringValue (getContext (), "api_username", "");
                                          String enc_password = SecurePreferences.getStringValue (getContext (), "api_password", "");
                          
                                          String credentials = enc_username+":"+enc_password;
                                          String auth = "Basic " + Base64.encodeToString( credentials.getBytes (), Base64.NO_WRAP);
                                          Map<String, String> headers = new HashMap<> ();
                                          headers.put ("Content-Type", "application/json");
                                          headers.put ("Authorization", auth);
                                          return headers;
                                         }
                                        };
        
        
        RequestQueue rq = requestQueue (getContext ());
        rq.add( jsonRequest );
      }
    }
    
    
    /**
     * Clears the queue and then sends the key command. Both happen in a runnable posted 1 ms later
     * on a new Handler on the calling thread, so they run after the current callback returns. This
     * is not lockHandler, so clearing lockHandler cannot cancel this post.
     */
    public void getTheKey ()
    {
     new Handler().postDelayed(new Runnable()
     {
      public void run()
      {
       LogHelper.e("++ UnlockTheVehicle ++", "GET THE KEY");
       //---- SEND THE SIGNALS ----
       
       //-- CLEAR THE QUEUE --
       clearQueue ();
       
       // The key command goes out before doTheUnlock's first check, which is posted 300 ms after
       // it.
       byte[] cmd = Carsharing.key ();
       sendCommand (cmd);
      }
     }, 1);
    }
     
    /**
     * Checks for the key every 300 ms on lockHandler. Calling itself only posts a new runnable, so
     * the retries do not deepen the stack. Once omni_key no longer reads "0", the unlock command
     * is sent and no further check is posted.
     */
    public void doTheUnlock ()
    {
     lockHandler.postDelayed(new Runnable()
     {
      public void run() 
      {
       // The log shows only whether the key is set, never its value. String.valueOf lets the "0"
       // test work whatever omni_key's declared type is, so both a number 0 and a string "0" count
       // as not set.
       LogHelper.e("++ use omni_key ++", String.valueOf(omni_key).equals("0") ? "not set" : "set" );
       
       LogHelper.e("++ UnlockTheVehicle ++", "SEND UNLOCK SIGNAL");
       // Retry until the key has been received, or until the lock-state poll gives up
       if( String.valueOf(omni_key).equals("0") )
       {
        LogHelper.e("++ UnlockTheVehicle ++", "RUN FUNCTION AGAIN doTheUnlock()");
        doTheUnlock();
       }
       else
       {
        // The unlock command is built from omni_key as it reads at this moment, and it is sent
        // once for each run of the loop.
        byte[] cmd = Carsharing.unlock ( omni_key );
        sendCommand (cmd);
       }
      }
     }, 300);
    }
    
    
    
    /**
     * Requests the key, sends the unlock command once the key arrives, then polls mLockState until
     * it is true and only then completes the rental. After LOCK_WAIT_MS without it the
     * unlock is given up, the driver enabled again and the user told.
     */
    public void UnlockTheVehicle ()
    {
     
     // Get Vehicle Tag & Label from the fragment arguments
     Bundle bundle = this.getArguments();
     // The tag and label are read again with the same defaults as in onCreateView, so a missing
     // key still yields "0".
     if (bundle != null)
     {
      VehicleTag = bundle.getString("VehicleTag", "0");
      VehicleLabel = bundle.getString("VehicleLabel", "0");
     }
     
     // GET THE KEY
     getTheKey();
     // Both calls only post work. The key command goes out after 1 ms and the first key check
     // after 300 ms, both before the first lock-state check at 500 ms.
     doTheUnlock();
     
     // The three-argument ProgressDialog.show creates a dialog that cannot be cancelled. It stays
     // open until the poll succeeds or gives up.
     final ProgressDialog progressLock = ProgressDialog.show (getContext (), getResources ().getString (R.string.code_unlocking),
                                                             getResources ().getString (R.string.code_please_wait_hands));
     // countTries is a one-element array so the anonymous Runnable can change it. After
     // LOCK_WAIT_MS the polling stops.
     final int[] countTries = {0};
     // The first check comes after 500 ms, then every 1200 ms. For example, the checks run at 500,
     // 1700, 2900 ms and so on until mLockState is true or the tries run out.
     final int tDel = 1200; // ms
     // Poll the lock state until the vehicle reports it
     final Runnable runnable = new Runnable()
     {
      @Override
      public void run()
      {
       // The try is counted before any check, so the first run is try 1. The limit is LOCK_WAIT_MS
       // / tDel in integer division: if LOCK_WAIT_MS were 12000, the limit would be 10 tries, the
       // last at 500 + 9 × 1200 = 11300 ms. Any value below 1200 gives a limit of 0, so the first
       // run gives up unless the state is already true.
       countTries[0] += 1;
       
       LogHelper.e("++ LOCK STATUS / mLockState  ++", Boolean.toString(mLockState) );

       // The lock state is tested before the try limit, so even the last try succeeds if the state
       // has turned true. On success the runnable does not post itself again, which ends this
       // poll, and completeNewRental runs before the progress dialog is dismissed.
       if ( mLockState )
       {
        completeNewRental();
        progressLock.dismiss();
       }
       else if ( countTries[0] >= LOCK_WAIT_MS / tDel )
       {
        // The vehicle never answered: stop both polls, undo the disability that disableDriver set
        // for this start, and tell the user.
        lockHandler.removeCallbacksAndMessages(null);
        // The progress dialog has to be closed here, because the user cannot cancel it and it
        // would otherwise cover the failure dialog.
        progressLock.dismiss();
        enableDriver();
        // Unlike the server callbacks, this runnable does not check isAdded. It relies on
        // onDestroy clearing lockHandler so that it never runs after the fragment is destroyed.
        AlertDialog.Builder builder = new AlertDialog.Builder (getActivity ());
        builder.setPositiveButton (getResources ().getString (R.string.code_ok), new DialogInterface.OnClickListener ()
        {
         public void onClick (DialogInterface dialog, int id)
         {
          dialog.dismiss ();
          //--- GO BACK ---
          FragmentTransaction transaction01 = getFragmentManager ().beginTransaction ();
          transaction01.setCustomAnimations (R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
          MapActivity fragment01 = new MapActivity ();
          transaction01.replace (R.id.content_fragment, fragment01);
          transaction01.commit ();
         }
        });
        final AlertDialog dialog = builder.create ();
        dialog.setTitle (getResources ().getString (R.string.code_rental_fail));
        dialog.setMessage (getResources ().getString (R.string.code_connect_to_bt_network));
        dialog.setIcon (R.drawable.map);
        dialog.setCancelable (false);
        dialog.show ();
       }
       else
       {
        // Here this refers to the Runnable itself, so the same countTries array carries over from
        // one try to the next.
        lockHandler.postDelayed(this, tDel);
       }
      }
     };
     lockHandler.postDelayed(runnable, 500);
     
    }
    
    //---- ACTIVITY INSTANCE CALLBACKS ----
    @Override
    public void onResume ()
    {
     super.onResume ();

     // The list is found through the activity because the fragment's view is attached by now.
     // populateList runs both here and in onCreateView, so the first display calls it twice.
     ListView newDevicesListView = (ListView) getActivity().findViewById(R.id.new_devices);

     // Without a Bluetooth adapter there is nothing to scan for.
     if (mBtAdapter != null) populateList( newDevicesListView, VehicleTag);
    }

    @Override
    public void onPause ()
    {
     // onPause, onStop and onDestroy each disconnect and close mService when it exists. mService
     // is not set to null, so the later callbacks repeat these calls on the same object.
     if (mService != null)
     {
      mService.disconnect();
      mService.close();
     }
     super.onPause ();
    }

    @Override
    public void onStop ()
    {
     // Repeats onPause's teardown, which also covers the case where the fragment is stopped
     // without first passing through this class's onPause.
     if (mService != null)
     {
      mService.disconnect();
      mService.close();
     }
     super.onStop ();
    }

    @Override
    public void onDestroy ()
    {
     if (mService != null)
     {
      mService.disconnect();
      mService.close();
     }
     // The unlock's polls end with the screen.
     lockHandler.removeCallbacksAndMessages(null);
     
     super.onDestroy ();
    }
    
    /**
     * Only defers to the superclass. Nothing here releases memory or stops the unlock polls.
     */
    @Override
    public void onLowMemory()
    {
      super.onLowMemory();
    }
   
}
