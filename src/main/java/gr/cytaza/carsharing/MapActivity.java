/*
 * Shows the main map screen: a Google map centred on a stored point, with each station's geofence
 * drawn as a polygon and labelled with its available vehicles, plus the buttons that lead to the
 * other screens. All inputs come from default SharedPreferences: project, station and user
 * coordinates, the Geofences and StationsInfo JSON strings, the ViewedInfo flag and TheRentalID.
 * onCreateView builds the view, starts a repeating task that calls setButtons every 1500 ms, and
 * registers a map callback that does the drawing once the map is ready. The lifecycle overrides
 * forward each event to the MapView and stop the repeating task when the fragment is destroyed.
 */
package gr.cytaza.carsharing;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.ui.IconGenerator;
import com.ramotion.paperonboarding.PaperOnboardingFragment;
import com.ramotion.paperonboarding.PaperOnboardingPage;
import com.ramotion.paperonboarding.listeners.PaperOnboardingOnLeftOutListener;
import com.ramotion.paperonboarding.listeners.PaperOnboardingOnRightOutListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifTextView;

/**
 * A fragment. Every move to another screen replaces whatever is in R.id.content_fragment, using
 * the same four custom animations each time.
 */
public class MapActivity extends MyFragment {

    MapView mMapView;
    GoogleMap map;
    /**
     * These are kept as fields, not locals, because the click listener for the closest-station
     * button reads stations_info_json long after onMapReady has returned.
     */
    JSONObject geofences_json;
    JSONObject stations_info_json;
    /**
     * handler and runnable form the button-refresh loop. onDestroy needs both references to cancel
     * it, so neither may be reassigned while the fragment is alive.
     */
    Handler handler;
    Runnable runnable;

    /**
     * Builds the onboarding slides in display order, alternating the main and darker app colours.
     * The round trip through a hex string gives back the same colour int only when toHexString
     * yields eight digits (#AARRGGBB), which means the alpha byte must be 0x10 or more.
     */
    private ArrayList<PaperOnboardingPage> getDataForOnboarding() {
        // prepare data

        // Project
        PaperOnboardingPage scr1 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_easyvehicle), getResources().getString(R.string.code_slide_text_easyvehicle),
                Color.parseColor("#"+Integer.toHexString(ContextCompat.getColor(getContext(), R.color.appMainColor))), R.drawable.slide_logo, R.drawable.slide_logo);

        // User info
        PaperOnboardingPage scr2 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_user), getResources().getString(R.string.code_slide_text_user),
                Color.parseColor("#"+Integer.toHexString(ContextCompat.getColor(getContext(), R.color.appMainColorDarker))), R.drawable.slide_user, R.drawable.slide_user);

        // Stations info
        PaperOnboardingPage scr3 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_stations), getResources().getString(R.string.code_slide_text_stations),
                Color.parseColor("#"+Integer.toHexString(ContextCompat.getColor(getContext(), R.color.appMainColor))), R.drawable.slide_stations, R.drawable.slide_stations);

        // QR Scan
        PaperOnboardingPage scr4 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_qr), getResources().getString(R.string.code_slide_text_qr),
                Color.parseColor("#"+Integer.toHexString(ContextCompat.getColor(getContext(), R.color.appMainColorDarker))), R.drawable.slide_qr, R.drawable.slide_qr);

        // Ride
        PaperOnboardingPage scr6 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_ride), getResources().getString(R.string.code_slide_text_ride),
                Color.parseColor("#"+Integer.toHexString(ContextCompat.getColor(getContext(), R.color.appMainColor))), R.drawable.slide_ride, R.drawable.slide_ride);

        // Payments
        PaperOnboardingPage scr7 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_payments), getResources().getString(R.string.code_slide_text_payments),
                Color.parseColor("#"+Integer.toHexString(ContextCompat.getColor(getContext(), R.color.appMainColorDarker))), R.drawable.slide_payments, R.drawable.slide_payments);

        // Settings
        PaperOnboardingPage scr8 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_settings), getResources().getString(R.string.code_slide_text_settings),
                Color.parseColor("#"+Integer.toHexString(ContextCompat.getColor(getContext(), R.color.appMainColor))), R.drawable.slide_settings, R.drawable.slide_settings);

        // Terms
        PaperOnboardingPage scr9 = new PaperOnboardingPage(getResources().getString(R.string.code_slide_terms), getResources().getString(R.string.code_slide_text_terms),
                Color.parseColor("#"+Integer.toHexString(ContextCompat.getColor(getContext(), R.color.appMainColorDarker))), R.drawable.slide_terms, R.drawable.slide_terms);

        // The order in which pages are added here is the order the onboarding shows them, eight
        // pages in all.
        ArrayList<PaperOnboardingPage> elements = new ArrayList<>();
        elements.add(scr1);
        elements.add(scr2);
        elements.add(scr3);
        elements.add(scr4);
        elements.add(scr6);
        elements.add(scr7);
        elements.add(scr8);
        elements.add(scr9);
        return elements;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.activity_map, container, false);
        checkUserRentals();
        handler = new Handler();
        // Reposts itself every 1500 ms until onDestroy removes it. That way the buttons follow
        // changes in got_location and TheRentalID without a listener.
        runnable = new Runnable() {
            @Override
            public void run() {
                Log.wtf("setButtons", "run");
                try {
                    // got_location is read on every tick, so a later change to it shows up within
                    // 1500 ms. An exception, for example from a view lookup that returns null
                    // before the activity's layout holds the buttons, is printed and the loop
                    // carries on.
                    setButtons(got_location);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reposting only after setButtons returns means one run finishes before the next
                // is scheduled, so runs never overlap.
                handler.postDelayed(this, 1500);
            }
        };
        handler.post(runnable);

        // A single onboarding instance is created per view and reused by the info button's
        // listener.
        final PaperOnboardingFragment onBoardingFragment = PaperOnboardingFragment.newInstance(getDataForOnboarding());

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());

        // "0" is the default and serves as the "not set" marker for every coordinate pair read
        // here and in the delayed camera task.
        String theLat = SP.getString("ProjectLat", "0");
        String theLng = SP.getString("ProjectLng", "0");
        String MyLat = SP.getString("latitude", "0");
        String MyLng = SP.getString("longitude", "0");
        final String StationLat = SP.getString("StationLat", "0");
        final String StationLng = SP.getString("StationLng", "0");

        // SET ONBOARDING
        ImageButton infoButton = (ImageButton) v.findViewById(R.id.btn_info);
        // Adds the onboarding on top of the map instead of replacing it. Both exit listeners then
        // swap in a fresh MapActivity, and that replace also removes the onboarding from the
        // container.
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                fragmentTransaction.add(R.id.content_fragment, onBoardingFragment);
                fragmentTransaction.commit();

                // The listeners are set after commit, but the fragment is only attached later when
                // the transaction runs, so they are in place before the user can swipe.
                onBoardingFragment.setOnRightOutListener(new PaperOnboardingOnRightOutListener() {
                    @Override
                    public void onRightOut() {
                        // GOTO DASHBOARD
                        FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                        transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                        // The new instance reads ViewedInfo as "1", so the onboarding does not
                        // open again by itself.
                        MapActivity fragment01 = new MapActivity();
                        transaction01.replace(R.id.content_fragment, fragment01);
                        transaction01.commit();
                    }
                });

                // Leaving from the left end does exactly what leaving from the right does, so both
                // edges lead back to the map.
                onBoardingFragment.setOnLeftOutListener(new PaperOnboardingOnLeftOutListener() {
                    @Override
                    public void onLeftOut() {
                        // GOTO DASHBOARD
                        FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                        transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                        MapActivity fragment01 = new MapActivity();
                        transaction01.replace(R.id.content_fragment, fragment01);
                        transaction01.commit();
                    }
                });
            }
        });

        // ViewedInfo is written as "1" before the simulated click, so the onboarding opens
        // automatically only on the first creation after the preference is empty.
        String ViewedInfo = SP.getString("ViewedInfo", "0");
        if (ViewedInfo.equals("0")) {
            SharedPreferences.Editor edit = SP.edit();
            edit.putString("ViewedInfo", "1");
            edit.apply();

            infoButton.performClick();
        }

        ImageButton showStations = (ImageButton) v.findViewById(R.id.btn_stations);
        // Opens the stations list screen, which replaces the map in the content container.
        showStations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                StationsActivity fragment01 = new StationsActivity();
                transaction01.replace(R.id.content_fragment, fragment01);
                transaction01.commit();
            }
        });

        // Priority for the initial camera target is a pending station position first, then the
        // user's last stored location, then the project centre. For example, StationLat "37.9"
        // with StationLng "23.7" wins even if latitude and longitude are also set.
        LatLng project_center;

        String centerLat = theLat;
        String centerLng = theLng;

        if (!StationLat.equals("0") && !StationLng.equals("0")) {
            centerLat = StationLat;
            centerLng = StationLng;

            project_center = new LatLng(Double.parseDouble(centerLat), Double.parseDouble(centerLng));
        } else if (!MyLat.equals("0") && !MyLng.equals("0")) {
            centerLat = MyLat;
            centerLng = MyLng;

            project_center = new LatLng(Double.parseDouble(centerLat), Double.parseDouble(centerLng));
        } else {
            // If neither pair is set, the project values are used as they are; when those are also
            // unset the camera targets 0,0.
            project_center = new LatLng(Double.parseDouble(centerLat), Double.parseDouble(centerLng));
        }

        mMapView = (MapView) v.findViewById(R.id.mapView);
        // MapView needs the lifecycle forwarded by hand. Calling onResume right after onCreate
        // lets the map start rendering now, and the overrides below keep forwarding later events.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();

        try {
            // Initialization errors are only printed, so execution always continues to
            // getMapAsync.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The camera target is copied into a final local so the anonymous callback can capture it.
        final LatLng center = project_center;

        // onMapReady runs later on the main thread. By then onCreateView has returned, so
        // everything below works on the fields and captured finals rather than on locals of this
        // method.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap mMap) {
                final GoogleMap googleMap = mMap;

                    // Finds a view by id inside the MapView's own hierarchy, then looks up a
                    // second view by id among the children of its parent. This relies on the map's
                    // internal layout, and a null from either lookup would throw here.
                    View locationButton = ((View) mMapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
                    // The cast requires the found view's parent to be a RelativeLayout, which is
                    // why the alignment rules below can be used.
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
                    // position on bottom left
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    rlp.setMargins(20, 20, 20, 20);

                    // Having either location permission is enough. Without one, none of the
                    // styling, camera move, polygons, markers or closest-station listener below is
                    // applied.
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        mMap.setMyLocationEnabled(true);

                        // The allowed zoom range is 9 to 20; the zoom of 16 used for every camera
                        // move in this file lies inside it.
                        mMap.setMaxZoomPreference(20.0f);
                        mMap.setMinZoomPreference(9.0f);

                        // Customise the styling of the base map using a JSON object defined in a raw resource file
                        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.style_json));

                        // Starts a 2000 ms animation to the chosen centre; the null callback means
                        // nothing runs when it ends.
                        CameraPosition cameraPosition = new CameraPosition.Builder().target(center).zoom(16).build();
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);

                        // "0" is also the fallback for the two JSON strings. Parsing "0" throws
                        // JSONException, which the catches below print, so that section is
                        // skipped.
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                        String Geofences = SP.getString("Geofences", "0");
                        String StationsInfo = SP.getString("StationsInfo", "0");

                        // STATION holds the station_id of the group being collected; the empty
                        // string means no group has started yet.
                        String STATION = "";

                        // Runs 3000 ms later, after the first camera animation of 2000 ms has
                        // finished, and then decides whether to move again.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The user location is read again here, not taken from
                                    // onCreateView, so a position stored in the last three seconds
                                    // is used.
                                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    String MyLat = SP.getString("latitude", "0");
                                    String MyLng = SP.getString("longitude", "0");

                                    // StationLat and StationLng are the values captured at
                                    // creation. When a station position was used, it is cleared to
                                    // "0" so the next creation of this screen falls back to the
                                    // user location; the camera is not moved again in this branch.
                                    if (!StationLat.equals("0") && !StationLng.equals("0")) {
                                        LatLng theCenter = new LatLng(Double.parseDouble(StationLat), Double.parseDouble(StationLng));

                                        SharedPreferences.Editor edit = SP.edit();
                                        edit.putString("StationLat", "0");
                                        edit.putString("StationLng", "0");
                                        edit.apply();
                                    } else if (!MyLat.equals("0") && !MyLng.equals("0")) {
                                        // With no station pending, the camera moves to the freshly
                                        // read user location; if that pair is still "0", nothing
                                        // moves.
                                        LatLng theCenter = new LatLng(Double.parseDouble(MyLat), Double.parseDouble(MyLng));

                                        CameraPosition cameraPosition = new CameraPosition.Builder().target(theCenter).zoom(16).build();
                                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 3000);

                        try {
                            // If parsing fails, the field stays as it was and the closest-station
                            // button gets no listener from this call.
                            stations_info_json = new JSONObject(StationsInfo);

                            // Only when returnClosest is "1" does the closest-station button get a
                            // listener; for any other value its click does nothing set up here.
                            if (stations_info_json.getString("returnClosest").equals("1")) {
                                // Looked up through the activity rather than through v, so the
                                // button must be present in the activity's view tree when the map
                                // becomes ready.
                                ImageButton showClosest = (ImageButton) getActivity().findViewById(R.id.btn_station);
                                showClosest.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        String lat = null;
                                        String lng = null;
                                        try {
                                            // The coordinates are read from the field at click
                                            // time, not when the listener is created.
                                            lat = stations_info_json.getJSONObject("closest").getString("station_lat");
                                            lng = stations_info_json.getJSONObject("closest").getString("station_lng");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        LatLng closest = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));

                                        CameraPosition cameraPosition = new CameraPosition.Builder().target(closest).zoom(16).build();
                                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            // The geofences JSON is read as a flat list of points sorted so that
                            // each station's points follow one another; count gives how many to
                            // read.
                            geofences_json = new JSONObject(Geofences);
                            // from is the index of the first point of the current group, and to is
                            // one past the last point collected so far. For example, with points
                            // A,A,A,B,B: at i=3 the group A spans 0..2, is drawn, and from becomes
                            // 3; at i=4, the last point, group B takes index 3 plus index 4.
                            int from = 0;
                            int to = 0;

                            for (int i = 0; i < Integer.parseInt(geofences_json.getString("count")); i++) {
                                String station_id = geofences_json.getJSONArray("geofences").getJSONObject(i).getString("station_id");
                                String latX = geofences_json.getJSONArray("geofences").getJSONObject(i).getString("lat");
                                String lngX = geofences_json.getJSONArray("geofences").getJSONObject(i).getString("lng");

                                if (STATION.equals("")) {
                                    STATION = station_id;
                                }

                                // points are grouped by station; draw the finished group when the station changes or the list ends
                                if (!station_id.equals(STATION) || i == Integer.parseInt(geofences_json.getString("count")) - 1) {
                                    // The minimum starts at the largest double and the maximum
                                    // at the lowest, so the first point replaces both.
                                    Double minX = Double.MAX_VALUE;
                                    Double minY = Double.MAX_VALUE;
                                    Double maxX = -Double.MAX_VALUE;
                                    Double maxY = -Double.MAX_VALUE;

                                    // The array holds exactly the collected points, from..to-1.
                                    // The point at i is not included because it already belongs to
                                    // the next station.
                                    LatLng[] positions = new LatLng[to - from];

                                    // On the last index, the current point still belongs to the
                                    // group being closed, so one more slot is needed. In the
                                    // example, at i=4 the size is (4-3)+1 = 2.
                                    if (i == Integer.parseInt(geofences_json.getString("count")) - 1) {
                                        positions = new LatLng[(to - from) + 1];
                                    }

                                    // Each point goes both into the polygon and into the bounding
                                    // box. minX and maxX track latitude, while minY and maxY track
                                    // longitude.
                                    for (int x = from; x < to; x++) {
                                        String lat2 = geofences_json.getJSONArray("geofences").getJSONObject(x).getString("lat");
                                        String lng2 = geofences_json.getJSONArray("geofences").getJSONObject(x).getString("lng");

                                        if (Double.parseDouble(lat2) < minX) {
                                            minX = Double.parseDouble(lat2);
                                        }

                                        if (Double.parseDouble(lng2) < minY) {
                                            minY = Double.parseDouble(lng2);
                                        }

                                        if (Double.parseDouble(lat2) > maxX) {
                                            maxX = Double.parseDouble(lat2);
                                        }

                                        if (Double.parseDouble(lng2) > maxY) {
                                            maxY = Double.parseDouble(lng2);
                                        }

                                        // x-from maps the JSON index into the array, so the first
                                        // point of each group lands at slot 0.
                                        positions[x - from] = new LatLng(Double.parseDouble(lat2), Double.parseDouble(lng2));
                                    }

                                    // Appends the last JSON point, at index to, which equals i
                                    // here, and widens the bounding box with it. Without this the
                                    // final station's polygon would lack its last vertex.
                                    if (i == Integer.parseInt(geofences_json.getString("count")) - 1) {
                                        String lat2 = geofences_json.getJSONArray("geofences").getJSONObject(to).getString("lat");
                                        String lng2 = geofences_json.getJSONArray("geofences").getJSONObject(to).getString("lng");

                                        if (Double.parseDouble(lat2) < minX) {
                                            minX = Double.parseDouble(lat2);
                                        }

                                        if (Double.parseDouble(lng2) < minY) {
                                            minY = Double.parseDouble(lng2);
                                        }

                                        if (Double.parseDouble(lat2) > maxX) {
                                            maxX = Double.parseDouble(lat2);
                                        }

                                        if (Double.parseDouble(lng2) > maxY) {
                                            maxY = Double.parseDouble(lng2);
                                        }

                                        // to-from is the last slot of the array created at the
                                        // larger size above.
                                        positions[(to - from)] = new LatLng(Double.parseDouble(lat2), Double.parseDouble(lng2));
                                    }

                                    // The stroke is fully opaque. The fill is white with alpha
                                    // 0x41 (65 of 255), about a quarter opaque, so the map shows
                                    // through.
                                    mMap.addPolygon(new PolygonOptions().add(positions).strokeColor(0xffffdb00).strokeWidth(5).fillColor(0x41ffffff));

                                    // The label sits at the centre of the bounding box, not at the
                                    // mean of the points. For example, latitudes 37.0 and 37.2
                                    // give 37.1.
                                    Double theX = ((minX + maxX) / 2);
                                    Double theY = ((minY + maxY) / 2);

                                    // label the station with its available vehicles
                                    IconGenerator iconFactory = new IconGenerator(getContext());
                                    // Each marker gets its own IconGenerator, so the colour and
                                    // text style are set again for every station.
                                    iconFactory.setColor(getContext().getResources().getColor(R.color.appMainColor));
                                    iconFactory.setTextAppearance(R.style.iconGenText);

                                    String theStation = "";
                                    String theVehicles = "";

                                    // STATION still names the group being drawn, because it is
                                    // only reset after the marker is added. If the station is
                                    // missing from StationsInfo, or count is "0", both strings
                                    // stay empty.
                                    try {
                                        if (!stations_info_json.getString("count").equals("0")) {
                                            theVehicles = stations_info_json.getJSONObject("stations").getJSONObject(STATION).getString("available_vehicles");
                                            theStation = stations_info_json.getJSONObject("stations").getJSONObject(STATION).getString("station_label");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // The default text uses the plural label with the count in a
                                    // heading. It is also used when theVehicles is empty, which
                                    // gives an empty heading.
                                    String theString = "<p style=\"width:100%; text-align:center\">" + theStation + "</p><h1 style=\"width:100%; text-align:center\"><strong>" + theVehicles + "</strong></h1>" +
                                            "<p style=\"width:100%; text-align:center\">" + getResources().getString(R.string.code_available_vehicles_label) + "</p>";

                                    // Exactly "0" drops the number and shows the no-vehicles label
                                    // instead.
                                    if (theVehicles.equals("0")) {
                                        theString = "<p style=\"width:100%; text-align:center\">" + theStation + "</p><p style=\"width:100%; text-align:center\">" + getResources().getString(R.string.code_no_available_vehicles_label) + "</p>";
                                    }
                                    // Exactly "1" uses the singular label; any other value, such
                                    // as "5", keeps the plural text from above.
                                    if (theVehicles.equals("1")) {
                                        theString = "<p style=\"width:100%; text-align:center\">" + theStation + "</p><h1 style=\"width:100%; text-align:center\"><strong>" + theVehicles + "</strong></h1>" +
                                                "<p style=\"width:100%; text-align:center\">" + getResources().getString(R.string.code_available_vehicle_label) + "</p>";
                                    }

                                    // Html.fromHtml renders the markup into styled text before the
                                    // icon is drawn, and the anchor comes from the generator so
                                    // the bubble's point sits on the position.
                                    MarkerOptions markerOptions = new MarkerOptions().
                                            icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(Html.fromHtml(theString)))).
                                            position(new LatLng(theX, theY)).
                                            anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

                                    googleMap.addMarker(markerOptions);

                                    // The next group starts with the current point's station, and
                                    // from moves to the current index.
                                    STATION = station_id;
                                    from = to;
                                }

                                // This runs on every iteration, drawn or not, so to always equals
                                // i+1 when the next iteration begins.
                                to++;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
            }
        });

        return v;
    }

    /**
     * Sets which rental buttons are visible from got_location and the stored TheRentalID, then
     * binds their click listeners. It runs every 1500 ms, and each call replaces the previous
     * listeners rather than adding to them.
     */
    public void setButtons(String got_location) {

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getContext());
        // TheRentalID is read on every call, so the listeners below always carry the value from
        // the most recent tick.
        final String TheRentalID = SP.getString("TheRentalID", "-1");

        // SET BUTTONS
        if (got_location.equals("1")) {
            // With a location and TheRentalID at "-1", which is also the default when it is unset,
            // every action button is hidden and the searching indicator is shown. If got_location
            // is anything other than "1", the visibilities are left as they were.
            if (TheRentalID.equals("-1")) {
                Button CompleteRental = (Button) getActivity().findViewById(R.id.btn_rental_complete);
                CompleteRental.setVisibility(View.GONE);

                Button RentButton = (Button) getActivity().findViewById(R.id.btn_rental_new);
                RentButton.setVisibility(View.GONE);

                ImageButton QrButton = (ImageButton) getActivity().findViewById(R.id.btn_rental_new_qr);
                QrButton.setVisibility(View.GONE);

                ImageButton ParkingButton = (ImageButton) getActivity().findViewById(R.id.btn_parking);
                ParkingButton.setVisibility(View.GONE);

                GifTextView SearchingLocation = (GifTextView) getActivity().findViewById(R.id.search_location);
                SearchingLocation.setVisibility(View.VISIBLE);
            } else if (TheRentalID.equals("0")) {
                // "0" means no active rental: rent and QR are offered, while complete and parking
                // are hidden.
                Button CompleteRental = (Button) getActivity().findViewById(R.id.btn_rental_complete);
                CompleteRental.setVisibility(View.GONE);

                Button RentButton = (Button) getActivity().findViewById(R.id.btn_rental_new);
                RentButton.setVisibility(View.VISIBLE);

                ImageButton QrButton = (ImageButton) getActivity().findViewById(R.id.btn_rental_new_qr);
                QrButton.setVisibility(View.VISIBLE);

                ImageButton ParkingButton = (ImageButton) getActivity().findViewById(R.id.btn_parking);
                ParkingButton.setVisibility(View.GONE);

                GifTextView SearchingLocation = (GifTextView) getActivity().findViewById(R.id.search_location);
                SearchingLocation.setVisibility(View.GONE);
            } else {
                // Any other value is treated as an active rental id, so only the complete button
                // shows; parking is hidden in all three states.
                Button CompleteRental = (Button) getActivity().findViewById(R.id.btn_rental_complete);
                CompleteRental.setVisibility(View.VISIBLE);

                Button RentButton = (Button) getActivity().findViewById(R.id.btn_rental_new);
                RentButton.setVisibility(View.GONE);

                ImageButton QrButton = (ImageButton) getActivity().findViewById(R.id.btn_rental_new_qr);
                QrButton.setVisibility(View.GONE);

                ImageButton ParkingButton = (ImageButton) getActivity().findViewById(R.id.btn_parking);
                ParkingButton.setVisibility(View.GONE);

                GifTextView SearchingLocation = (GifTextView) getActivity().findViewById(R.id.search_location);
                SearchingLocation.setVisibility(View.GONE);
            }
        }

        // Listeners are bound even when got_location is not "1", so a button that some earlier
        // call made visible keeps working.
        Button CompleteRental = (Button) getActivity().findViewById(R.id.btn_rental_complete);
        CompleteRental.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                CompleteRentalActivity fragment01 = new CompleteRentalActivity();

                Bundle bundle = new Bundle();
                // The captured id is the value read at the start of this call.
                bundle.putString("rentalID", TheRentalID); // THE RENTAL ID
                fragment01.setArguments(bundle);

                transaction01.replace(R.id.content_fragment, fragment01);
                transaction01.commit();
            }
        });

        // Passes the same rental id to the parking screen.
        ImageButton ParkingButton = (ImageButton) getActivity().findViewById(R.id.btn_parking);
        ParkingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                ParkingActivity fragment01 = new ParkingActivity();

                Bundle bundle = new Bundle();
                bundle.putString("rentalID", TheRentalID); // THE RENTAL ID
                fragment01.setArguments(bundle);

                transaction01.replace(R.id.content_fragment, fragment01);
                transaction01.commit();
            }
        });

        ImageButton QrButton = (ImageButton) getActivity().findViewById(R.id.btn_rental_new_qr);
        // The camera permission is checked on each click, not once at start.
        QrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without the permission, this click only asks for it with request code 12345 and
                // does not open the scanner.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[] {Manifest.permission.CAMERA}, 12345);
                } else {
                    FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                    transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                    QrScanActivity fragment01 = new QrScanActivity();
                    transaction01.replace(R.id.content_fragment, fragment01);
                    transaction01.commit();
                }
            }
        });

        // Opens the new-rental screen in place of the map.
        Button RentButton = (Button) getActivity().findViewById(R.id.btn_rental_new);
        RentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction01 = getFragmentManager().beginTransaction();
                transaction01.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

                NewRentalActivity fragment01 = new NewRentalActivity();
                transaction01.replace(R.id.content_fragment, fragment01);
                transaction01.commit();
            }
        });
    }


    /**
     * Forwards resume to the MapView; mMapView is only set in onCreateView, so it must have run
     * first.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * Removing the runnable ends the 1500 ms loop. Without this, setButtons would keep running
     * after the fragment is gone and would reference a detached activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnable);
        mMapView.onDestroy();
    }

    /**
     * Passes memory pressure on to the MapView so it can release its own caches.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }
}
