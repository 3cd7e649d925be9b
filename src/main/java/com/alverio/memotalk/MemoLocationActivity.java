/*
 * Lets the user pick a point on a map and returns it to the calling activity, along with a JPEG
 * snapshot of the map. onCreate takes the starting point from the "latlng" extra when editing, or
 * otherwise from a MyLocation fix, and setMapMarker then centres the map on it and marks it; a map
 * tap replaces the point. setMapMarker needs an enabled location provider: if there is none, a
 * dialog sends the user to the location settings, and onActivityResult repeats the check and the
 * marker placement. The confirm and pen-edit buttons wait for the map to load, snapshot it, write
 * the file and finish with the result, while close cancels. All of these paths read or write the
 * shared mylocation field.
 */
package com.alverio.memotalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alverio.memotalk.common.CommonUtillity;
import com.alverio.memotalk.common.MyLocation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Random;

public class MemoLocationActivity extends Activity implements LocationListener {
    private MapFragment fragmentMap;
    /**
     * Read from the "isedit" extra; when true the starting point comes from the "latlng" extra,
     * and the flag is passed back unchanged in the result.
     */
    private boolean isEdit;
    /**
     * Kept in a field so onDestroy can remove the updates requested in onActivityResult.
     */
    private LocationManager locationManager;
    private GoogleMap map;
    private double[] my_gps;
    /**
     * The chosen point; it is null until a location fix, the "latlng" extra or a map tap sets it.
     */
    private LatLng mylocation;
    private String provider;
    /**
     * Opens the location settings screen from setMapMarker; onActivityResult checks again on
     * return.
     */
    private final int RESULT_CODE_LOCATION_AGREE = 1000;
    /**
     * Shared by the close, pen-edit and confirm buttons and dispatched on the view id; pen-edit
     * and confirm share one path and differ only where the file goes.
     */
    View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Final so the nested snapshot callback can still tell which button started it.
            final int resId = v.getId();
            switch (resId) {
                case R.id.imgBtnPenEdit:
                case R.id.imgBtnConfirm:
                    // Nothing to save until a location fix or a map tap has given a spot.
                    if (MemoLocationActivity.this.mylocation == null) {
                        break;
                    }
                    // The snapshot is taken inside the map-loaded callback, so the button's effect
                    // waits until the map reports that it has loaded.
                    MemoLocationActivity.this.map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            MemoLocationActivity.this.map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                                @Override
                                public void onSnapshotReady(Bitmap snapshot) {
                                    Random rand = new Random();
                                    int r = rand.nextInt();
                                    // The name is "<timestamp>_<n>.jpg" with n in 0..999999; for
                                    // example r = -1234567 gives r % 1000000 = -234567, so n is
                                    // 234567. Taking abs of the remainder rather than of r keeps
                                    // the result non-negative even for Integer.MIN_VALUE.
                                    String fileName = String.format("%s_%d.jpg", CommonUtillity.getCurrentTime("yyyyMMddHHmmss"), Math.abs(r % 1000000));
                                    try {
                                        Intent intent = new Intent();
                                        String directory = "";
                                        // Pen-edit writes to the "temp" folder with no name
                                        // extras, while confirm writes to "location" and passes
                                        // the folder and file name so the caller can find the file
                                        // again.
                                        if (resId == R.id.imgBtnPenEdit) {
                                            directory = MemoLocationActivity.this.getApplicationContext().getExternalFilesDir("temp").getAbsolutePath();
                                            intent.putExtra("ispenedit", true);
                                        } else {
                                            directory = MemoLocationActivity.this.getApplicationContext().getExternalFilesDir("location").getAbsolutePath();
                                            intent.putExtra("ispenedit", false);
                                            intent.putExtra("filepath", "location");
                                            intent.putExtra("filename", fileName);
                                        }
                                        File file = new File(directory);
                                        // Creates the app folder on first use; the result of
                                        // mkdirs is not checked, so a failure shows up as an
                                        // IOException when the stream opens.
                                        if (!file.exists()) {
                                            file.mkdirs();
                                        }
                                        String filePath = directory + "/" + fileName;
                                        FileOutputStream out = new FileOutputStream(filePath);
                                        // JPEG at quality 100, the highest the compressor accepts.
                                        snapshot.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                        out.close();
                                        // The result's data URI carries the absolute path of the
                                        // written snapshot.
                                        intent.setData(Uri.parse(filePath));
                                        // mylocation is set by now, from a map tap, the
                                        // "latlng" extra or a location fix.
                                        intent.putExtra("latitude", MemoLocationActivity.this.mylocation.latitude);
                                        intent.putExtra("longitude", MemoLocationActivity.this.mylocation.longitude);
                                        intent.putExtra("isedit", MemoLocationActivity.this.isEdit);
                                        MemoLocationActivity.this.setResult(RESULT_OK, intent);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        MemoLocationActivity.this.setResult(RESULT_CANCELED);
                                    } finally {
                                        MemoLocationActivity.this.finish();
                                    }
                                }
                            });
                        }
                    });
                    break;
                case R.id.imgBtnClose:
                    MemoLocationActivity.this.setResult(RESULT_CANCELED);
                    MemoLocationActivity.this.finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memo_location);
        Intent intent = getIntent();
        this.isEdit = intent.getBooleanExtra("isedit", false);
        this.fragmentMap = (MapFragment) getFragmentManager().findFragmentById(R.id.fragmentMap);
        this.map = this.fragmentMap.getMap();
        // A tap makes the tapped point the new choice, clears the previous marker, and pans the
        // camera to the tap without changing the zoom.
        this.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(point);
                MemoLocationActivity.this.mylocation = point;
                MemoLocationActivity.this.map.clear();
                MemoLocationActivity.this.map.animateCamera(CameraUpdateFactory.newLatLng(point));
                MemoLocationActivity.this.map.addMarker(markerOptions);
            }
        });
        this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        if (this.isEdit) {
            String geolatlng = intent.getStringExtra("latlng");
            // The extra must look like "lat,lng"; for example "37.5,127.0" yields 37.5 and 127.0.
            // A missing extra, a missing comma or a non-numeric part throws here and stops
            // onCreate.
            String[] arrayLatLng = geolatlng.split(",");
            double gpsLatitude = Double.parseDouble(arrayLatLng[0]);
            double gpsLongitude = Double.parseDouble(arrayLatLng[1]);
            this.mylocation = new LatLng(gpsLatitude, gpsLongitude);
            setMapMarker();
        } else {
            // When MyLocation delivers a fix, the point is stored and the marker placed; until
            // then mylocation stays null and the save buttons do nothing.
            MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                    MemoLocationActivity.this.mylocation = new LatLng(location.getLatitude(), location.getLongitude());
                    MemoLocationActivity.this.setMapMarker();
                }
            };
            MyLocation myLocation = new MyLocation();
            myLocation.getLocation(getApplicationContext(), locationResult);
        }
        ImageButton imgBtnClose = (ImageButton) findViewById(R.id.imgBtnClose);
        imgBtnClose.setOnClickListener(this.btnClick);
        ImageButton imgBtnPenEdit = (ImageButton) findViewById(R.id.imgBtnPenEdit);
        imgBtnPenEdit.setOnClickListener(this.btnClick);
        ImageButton imgBtnConfirm = (ImageButton) findViewById(R.id.imgBtnConfirm);
        imgBtnConfirm.setOnClickListener(this.btnClick);
    }

    private void setMapMarker() {
        GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        this.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // With true as the second argument, only enabled providers are considered, so null means
        // no location provider is switched on.
        this.provider = this.locationManager.getBestProvider(criteria, true);
        if (this.provider == null) {
            // Choosing "Move" opens the system location settings under RESULT_CODE_LOCATION_AGREE;
            // cancelling the dialog closes this screen. The return skips the marker, which
            // onActivityResult places later.
            new AlertDialog.Builder(this).setTitle("Location service agree").setNeutralButton("Move", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MemoLocationActivity.this.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), RESULT_CODE_LOCATION_AGREE);
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    MemoLocationActivity.this.finish();
                }
            }).show();
            return;
        }
        MarkerOptions markerOptions = new MarkerOptions();
        // No usable location (0,0): fall back to a default city for the user's country
        if (this.mylocation.latitude == 0.0d && this.mylocation.longitude == 0.0d) {
            Locale locale = getResources().getConfiguration().locale;
            String country = locale.getCountry();
            // Country codes KR, JP and CN each map to fixed coordinates, and any other country
            // gets the last pair.
            if ("KR".equals(country)) {
                this.mylocation = new LatLng(37.566535d, 126.977969d);
            } else if ("JP".equals(country)) {
                this.mylocation = new LatLng(35.5667322d, 139.7419737d);
            } else if ("CN".equals(country)) {
                this.mylocation = new LatLng(39.9388838d, 116.3974589d);
            } else {
                this.mylocation = new LatLng(40.7033127d, -73.979681d);
            }
            markerOptions.position(this.mylocation);
            // The fallback point is shown at zoom 10 for a wide view, while a real point gets zoom
            // 16 for a closer one.
            this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(this.mylocation, 10.0f));
        } else {
            markerOptions.position(this.mylocation);
            this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(this.mylocation, 16.0f));
        }
        this.map.addMarker(markerOptions);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the settings request is handled; other request codes fall through with no effect.
        switch (requestCode) {
            case RESULT_CODE_LOCATION_AGREE:
                this.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                this.provider = this.locationManager.getBestProvider(criteria, true);
                // Still no enabled provider after the settings screen closes, so this screen
                // closes as well.
                if (this.provider == null) {
                    finish();
                    break;
                } else {
                    // Asks for updates at least 1 ms and 2 m apart, delivered to this activity's
                    // LocationListener callbacks until onDestroy removes them.
                    this.locationManager.requestLocationUpdates(this.provider, 1L, 2.0f, this);
                    MarkerOptions markerOptions = new MarkerOptions();
                    // Repeats setMapMarker's zero-point fallback and zoom levels, so a change to
                    // the default points or zooms has to be made in both places.
                    if (this.mylocation.latitude == 0.0d && this.mylocation.longitude == 0.0d) {
                        Locale locale = getResources().getConfiguration().locale;
                        String country = locale.getCountry();
                        if ("KR".equals(country)) {
                            this.mylocation = new LatLng(37.566535d, 126.977969d);
                        } else if ("JP".equals(country)) {
                            this.mylocation = new LatLng(35.5667322d, 139.7419737d);
                        } else if ("CN".equals(country)) {
                            this.mylocation = new LatLng(39.9388838d, 116.3974589d);
                        } else {
                            this.mylocation = new LatLng(40.7033127d, -73.979681d);
                        }
                        markerOptions.position(this.mylocation);
                        this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(this.mylocation, 10.0f));
                    } else {
                        markerOptions.position(this.mylocation);
                        this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(this.mylocation, 16.0f));
                    }
                    this.map.addMarker(markerOptions);
                    break;
                }
        }
    }

    @Override
    protected void onDestroy() {
        // The updates asked for on return from the location settings end with the screen.
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    /**
     * Location updates leave mylocation unchanged, so the marker moves only on a map tap or when
     * the first fix arrives.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
