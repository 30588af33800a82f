/*
 * Shows a service on a map for the driver. The passenger position is parsed from the launch extras
 * and marked, and the driver's own position is tracked through the fused location API. onCreate
 * starts the GoogleApiClient connection and builds the LocationRequest. onConnected then requests
 * updates, places the driver marker and zooms to it, and each later update replaces that marker.
 * The Up button and Back both return to ContinuidadServicio with the same four extras. onRestart
 * marks the app as active in shared preferences.
 */
package co.com.allevo.gospecialconductor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Implements both the framework and the fused LocationListener interfaces. Only the fused
 * onLocationChanged does any work, and the framework callbacks are empty.
 */
public class MapaServicio extends AppCompatActivity implements LocationListener,
        com.google.android.gms.location.LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
    private String nombre_usuario;
    private String direccion_servicio;
    private String id_servicio;
    private String contentTitle;

    private LocationRequest mLocationRequest;
    /**
     * Built and connected in onCreate. The connection result arrives later through onConnected or
     * onConnectionFailed.
     */
    private GoogleApiClient mGoogleApiClient = null;
    private Location mCurrentLocation = null;
    /**
     * Fused location entry point, used for requesting updates, reading the last location and
     * removing updates.
     */
    FusedLocationProviderApi mLocationClient = LocationServices.FusedLocationApi;
    private Double mlon;
    private Double mlat;
    /**
     * The driver marker currently on the map. It is removed and re-added on every location update.
     */
    private Marker now;

    private SharedPreferences preferencias;
    private SharedPreferences.Editor editor_preferencias;

    static final String TAG = "MAP_INFO";

    //Objeto google maps
    private GoogleMap map;
    //Zoom del mapa
    private float zoom = 14;

    //Posicion

    private static LatLng LOCATION;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapa_servicio);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Only starts connecting. Location work waits for onConnected.
        mGoogleApiClient.connect();

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Calling the up button visibility
            actionBar.setDisplayHomeAsUpEnabled(true);
        }



        // Reads the four extras that are also passed back to ContinuidadServicio when leaving.
        Bundle bundle = getIntent().getExtras();


        nombre_usuario = bundle.getString("setContentText");
        direccion_servicio = bundle.getString("message");
        id_servicio = bundle.getString("tickerText");
        contentTitle = bundle.getString("contentTitle");
        // contentTitle needs at least two ";" parts, and the second must be "lat,lng". For example
        // "x;4.6,-74.1" gives latitude 4.6 and longitude -74.1. Other shapes throw while parsing.
        String[] array_contentTitle = contentTitle.split(";");
        String[] array_coordenada = array_contentTitle[1].split(",");

        LOCATION = new LatLng(Double.parseDouble(array_coordenada[0]),Double.parseDouble(array_coordenada[1]));

        //Obtenemos una referencia al mapa
        map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
                .getMap();

        // If neither location permission is granted, the map is left unconfigured, no markers are
        // added, no LocationRequest is built and the screen is not kept on.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            //Habilitamos el mylocation.
            map.setMyLocationEnabled(true);

            //Nos movemos a la posición.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(LOCATION, zoom));

            //Deshabilitamos controles.
            map.getUiSettings().setZoomControlsEnabled(false);


            //Marcador del pasajero.

            map.addMarker(new MarkerOptions().position(LOCATION)

                    .title(nombre_usuario)
                    .snippet(direccion_servicio)
                    .draggable(true)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador_pasajero)));

            //capturar de localizacion

            capturarCoordenadas();


            //Evitar que la aplicacion se suspenda debido a inactividad
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mapa_servicio, menu);
        return true;
    }

    /**
     * Up returns to ContinuidadServicio carrying the same extras this activity was started with.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retorno = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = new Intent(this, ContinuidadServicio.class);
                upIntent.putExtra("setContentText",nombre_usuario);
                upIntent.putExtra("message",direccion_servicio);
                upIntent.putExtra("tickerText",id_servicio);
                upIntent.putExtra("contentTitle",contentTitle);


                // Decides between building a new back stack and simply finishing this activity.
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    TaskStackBuilder.from(this)
                            .addNextIntent(upIntent)
                            .startActivities();
                    finish();
                } else {
                    // This activity is part of this app's task, so simply
                    // finish the current activity

                    Log.i("primera", "2");
                    // RESULT_OK is set for a caller that may have started this activity for a
                    // result.
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                retorno = true;

                break;
            default:
                retorno = super.onOptionsItemSelected(item);
                break;
        }

        return retorno;
    }

    //Capturar coordenadas

    public void capturarCoordenadas() {
        // The request is built only when Play Services report SUCCESS. Otherwise only a Toast is
        // shown.
        if (servicesConnected()) {
            // Create the LocationRequest object
            mLocationRequest = LocationRequest.create();
            // Set the update interval to 5 seconds
            mLocationRequest.setInterval(5000);
            // Use high accuracy

            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Set the fastest update interval to 10 seconds
            mLocationRequest.setFastestInterval(10 * 1000);

        } else

        {
            Toast.makeText(this, "Posición Invalida", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true only when Play Services report SUCCESS.
     */
    private boolean servicesConnected() {
        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.
                isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            // Log the status
            Log.i("Location Updates",
                    "Google Play services esta deshabilitado"
            );
            // Continue
            return true;
        } else

        {
            // Google Play services was not available for some reason
            Log.i("Location Updates", "error");

            return false;
        }
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A resolvable failure only shows a Toast. No resolution is started.
        if (connectionResult.hasResolution())
            Toast.makeText(this, "GPS deshabilitado", Toast.LENGTH_SHORT).show();
        else {
            Log.i("info", "resolution is invalida");
        }


    }

    @Override
    public void onConnected(Bundle bundle) {
        // The permission check is repeated because requesting and reading locations needs it.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Passes this activity as the fused listener, so updates arrive in onLocationChanged.
            mLocationClient.requestLocationUpdates(mGoogleApiClient,
                    mLocationRequest, this);
            // Get the current location
            mCurrentLocation = mLocationClient.getLastLocation(mGoogleApiClient);
            try {
                mlat = mCurrentLocation.getLatitude();
                Log.i("info", "mlat" + mlat);

                mlon = mCurrentLocation.getLongitude();
                Log.i("info", "mlon" + mlon);
                LatLng Posicion = new LatLng(mlat, mlon);


                now = map.addMarker(new MarkerOptions().position(Posicion)
                        .title("Taxista")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.location)));
                // Jumps to the driver at zoom 15, then animates to zoom 17 over 2000 ms.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(Posicion, 15));
                map.animateCamera(CameraUpdateFactory.zoomTo(17), 2000, null);


            } catch (Exception e) {
                Toast.makeText(this, "Error al ubicar su posición en el mapa", Toast.LENGTH_SHORT).show();
                finish();
            }
        }


    }

        @Override
        public void onConnectionSuspended ( int i){

        }

        @Override
        public void onLocationChanged (Location loc){
            // The current location is stored even when loc is null.
            mCurrentLocation = loc;
            if (now != null) {

                // Removing the old marker first keeps a single driver marker. The camera is not
                // moved on updates.
                now.remove();

            }
            // A null location leaves no driver marker on the map until the next update.
            if (loc != null) {

                mlat = loc.getLatitude();
                Log.i("info", "mlat" + mlat);

                mlon = loc.getLongitude();
                Log.i("info", "mlon" + mlon);
                LatLng Posicion = new LatLng(mlat, mlon);
                now = map.addMarker(new MarkerOptions().position(Posicion)
                        .title("Taxista")

                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.location)));


            }


        }

        @Override
        public void onStatusChanged (String provider,int status, Bundle extras){

        }

        @Override
        public void onProviderEnabled (String provider){

        }

        @Override
        public void onProviderDisabled (String provider){

        }


        @Override
        protected void onDestroy () {

            // Stops the fused updates registered in onConnected before the activity is destroyed.
            mLocationClient.removeLocationUpdates(mGoogleApiClient,
                    this);

            super.onDestroy();
        }
    @Override
    public void onBackPressed()
    {

        // Back behaves exactly like the Up button, returning to ContinuidadServicio with the same
        // extras.
        Intent upIntent = new Intent(this, ContinuidadServicio.class);
        upIntent.putExtra("setContentText",nombre_usuario);
        upIntent.putExtra("message",direccion_servicio);
        upIntent.putExtra("tickerText",id_servicio);
        upIntent.putExtra("contentTitle",contentTitle);


        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            // This activity is NOT part of this app's task, so create a new task
            TaskStackBuilder.from(this)
                    .addNextIntent(upIntent)
                    .startActivities();
            finish();
        } else {
            // This activity is part of this app's task, so simply
            // finish the current activity

            Log.i("primera", "2");
            setResult(Activity.RESULT_OK);
            finish();
        }

    }
    @Override
    protected void onRestart(){
        // Writes ESTADO_APP = "activa" to DATOS_USUARIO, the same preferences file Main reads.
        preferencias = getSharedPreferences("DATOS_USUARIO", Context.MODE_PRIVATE);
        editor_preferencias = preferencias.edit();
        editor_preferencias.putString("ESTADO_APP","activa");
        editor_preferencias.commit();

        // The keep-screen-on flag is added again after returning to the activity.
        super.onRestart();
        //Evitar que la aplicacion se suspenda debido a inactividad
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
