/*
 * Serves as the driver's home screen: on first entry it takes the user profile from the launching
 * intent's extras and saves it to the "DATOS_USUARIO" preferences, and on later entries it
 * restores the profile from there, then shows name, phone, plate and status. The work status
 * stored under "ESTADO_TRABAJO" decides the button's image and colour. Tapping the button flips
 * the status between "3" and "10" and reports it through CambiarEstadoTrabajo, while "4" only
 * shows a blocked message. A location listener, registered in registerLocation and removed in
 * onStop and onDestroy, uploads each fix on a background thread and sets the shared fakeGPS flag
 * when mock locations are allowed; later checks of that flag run CerrarSesion, which resets the
 * stored profile and opens Main.
 */
package co.com.allevo.gospecialconductor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.com.allevo.gospecialconductor.helpers.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Bienvenido extends AppCompatActivity {

    /**
     * Replaced on every registerLocation call; QuitarActualizaciones unregisters through it, so it
     * must be the same manager the current listener was registered with.
     */
    private LocationManager locManager;
    /**
     * The listener registered most recently, or about to be. onStop and onDestroy call it without
     * a null check, so registerLocation must have run first.
     */
    MyLocationListener ml;
    /**
     * Last fix received. onLocationChanged writes it on the main thread, and the upload thread it
     * starts reads it afterwards.
     */
    private double latitude, longitude;
    /**
     * Profile loaded in onCreate. cod_usuario identifies the driver in every HttpHelper call, and
     * telefono is only assigned on the extras path.
     */
    private String cod_usuario, nombre, telefono, celular, cedula, estado, placa;
    private TextView text_nombre,text_celular,text_estado,text_placa;
    private SharedPreferences preferencias;
    private SharedPreferences.Editor editor_preferencias;
    /**
     * estado_trabajo holds one of the status codes compared below. estado_app is only read back
     * for logging.
     */
    private String estado_trabajo, estado_app;
    private ImageView btn_enturnar;
    /**
     * Written by the upload thread and read on the main thread; volatile makes that write visible
     * across threads. Each onCreate resets it to false.
     */
    private volatile boolean fakeGPS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bienvenido);
        // Extras are used only when no name is stored, so the launching screen must supply them on
        // first entry.
        final Bundle bundle = getIntent().getExtras();
        fakeGPS = false;
        // Every write in this class creates a fresh editor and uses commit, which writes
        // synchronously before the next read.
        preferencias = getSharedPreferences("DATOS_USUARIO", Context.MODE_PRIVATE);
        nombre = preferencias.getString("NOMBRE", "defecto");
        estado_trabajo = preferencias.getString("ESTADO_TRABAJO", "defecto");

        editor_preferencias = preferencias.edit();
        editor_preferencias.putString("ESTADO_APP", "activa");
        editor_preferencias.commit();

        estado_app = preferencias.getString("ESTADO_APP", "defecto");
        Log.i("onCreate ESTADO APP", estado_app);

        // "defecto" marks a missing value. A stored name means a session already exists; after
        // CerrarSesion resets NOMBRE to "defecto", the next onCreate takes the extras path again.
        if (!nombre.equals("defecto")) {
            cod_usuario = preferencias.getString("CODIGO", "defecto");
            nombre = preferencias.getString("NOMBRE", "defecto");
            celular = preferencias.getString("CELULAR","defecto");
            cedula = preferencias.getString("CEDULA","defecto");
            estado = preferencias.getString("ESTADO","defecto");
            placa = preferencias.getString("PLACA","defecto");
            estado_trabajo = preferencias.getString("ESTADO_TRABAJO","defecto");
        }else {
            cod_usuario = bundle.getString("CODIGO");
            nombre = bundle.getString("NOMBRE");
            celular=bundle.getString("CELULAR");
            telefono=bundle.getString("TELEFONO");
            cedula = bundle.getString("CEDULA");
            estado = bundle.getString("ESTADO");
            placa=bundle.getString("PLACA");
            estado_trabajo = bundle.getString("ESTADO_TRABAJO");

            // Saving the extras means later launches, including recreation after rotation, take
            // the stored branch instead of needing extras.
            editor_preferencias = preferencias.edit();
            editor_preferencias.putString("CODIGO", cod_usuario);
            editor_preferencias.putString("NOMBRE", nombre);
            editor_preferencias.putString("CELULAR", celular);
            editor_preferencias.putString("TELEFONO", telefono);
            editor_preferencias.putString("CEDULA", cedula);
            editor_preferencias.putString("ESTADO", estado);
            editor_preferencias.putString("PLACA",placa);
            editor_preferencias.putString("ESTADO_APP", "activa");
            editor_preferencias.putString("ESTADO_TRABAJO", estado_trabajo);
            editor_preferencias.commit();
        }

        text_nombre = (TextView) findViewById(R.id.text_nombre);
        text_nombre.setText("Nombre: "+nombre);

        text_celular = (TextView) findViewById(R.id.text_celular);
        text_celular.setText("Celular: "+celular);

        text_estado = (TextView) findViewById(R.id.text_estado);
        text_estado.setText(estado);

        text_placa = (TextView) findViewById(R.id.text_placa);
        text_placa.setText("PLACA: "+placa);

        Log.d("ESTADO PARA TRABAJO", estado_trabajo);
        btn_enturnar = (ImageView) findViewById(R.id.btn_enturnar);
        if(fakeGPS){
            Toast.makeText(this.getApplicationContext(),"Se ha detectado una ubicación falsa", Toast.LENGTH_LONG).show();
            CerrarSesion cerrarSesion = new CerrarSesion();
            cerrarSesion.execute();
        }

        // The button mirrors the stored status, and writing the same value back keeps preferences
        // in step when the value came from extras. Any other value, such as "defecto" or "2",
        // leaves the layout's default image.
        if (estado_trabajo.equals("10")) { // OCUPADO
            btn_enturnar.setImageResource(R.drawable.btn_ocupado);
            btn_enturnar.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.orange));

            editor_preferencias = preferencias.edit();
            editor_preferencias.putString("ESTADO_TRABAJO", "10");
            editor_preferencias.commit();
        }

        if (estado_trabajo.equals("3")) { // ENTURNAR
            btn_enturnar.setImageResource(R.drawable.btn_enturnar);
            btn_enturnar.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.green));

            editor_preferencias = preferencias.edit();
            editor_preferencias.putString("ESTADO_TRABAJO", "3");
            editor_preferencias.commit();
        }

        if (estado_trabajo.equals("4")) { // BLOQUEADO
            btn_enturnar.setImageResource(R.drawable.btn_bloqueado);
            btn_enturnar.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.red));

            editor_preferencias = preferencias.edit();
            editor_preferencias.putString("ESTADO_TRABAJO", "4");
            editor_preferencias.commit();
        }

        // Keeps the display awake while this screen is shown, presumably so location updates and
        // the status button stay usable during work.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // onStart follows immediately and calls registerLocation again; that call removes this
        // listener and registers a new one.
        registerLocation();
    }
    @Override
    protected void onStart(){
        // Paired with the removal in onStop, so location updates run only while the activity is
        // visible.
        registerLocation();
        super.onStart();
    }
    @Override
    protected void onDestroy(){
        ml.QuitarActualizaciones();
        super.onDestroy();
    }

    @Override
    protected void onRestart(){
        // Restores "activa", which onStop changed to "inactiva" when the screen was hidden.
        preferencias = getSharedPreferences("DATOS_USUARIO", Context.MODE_PRIVATE);

        editor_preferencias = preferencias.edit();
        editor_preferencias.putString("ESTADO_APP", "activa");
        editor_preferencias.commit();

        estado_app = preferencias.getString("ESTADO_APP", "defecto");
        Log.i("onRestart ESTADO APP", estado_app);

        registerLocation();
        super.onRestart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Reads the status from preferences rather than from the field, because CerrarSesion or a
     * previous tap may have changed it. All three tests compare the value read here, so one tap
     * takes one branch. For example, a stored "3" becomes "10" in preferences, yet the "10" test
     * still sees "3".
     */
    public void OnClick(View v){
        switch (v.getId()){
            case R.id.btn_enturnar:
                // boton de enturnar
                preferencias = getSharedPreferences("DATOS_USUARIO", Context.MODE_PRIVATE);
                estado_trabajo = preferencias.getString("ESTADO_TRABAJO","defecto");
                Log.d("ESTADO PARA TRABAJO", estado_trabajo);
                btn_enturnar = (ImageView) findViewById(R.id.btn_enturnar);

                // The busy image is set before the mock-location check. If mock locations were
                // flagged, the status stays "3" and the session is closed instead of reporting
                // "10".
                if (estado_trabajo.equals("3")) { // ENTURNAR
                    btn_enturnar.setImageResource(R.drawable.btn_ocupado);
                    btn_enturnar.setBackgroundColor(getResources().getColor(R.color.orange));

                    editor_preferencias = preferencias.edit();
                    if(fakeGPS){
                        Toast.makeText(this.getApplicationContext(),"Se ha detectado una ubicación falsa", Toast.LENGTH_LONG).show();
                        editor_preferencias.putString("ESTADO_TRABAJO", "3");
                        editor_preferencias.commit();
                        CerrarSesion cerrarSesion = new CerrarSesion();
                        cerrarSesion.execute();
                    }else{
                        editor_preferencias.putString("ESTADO_TRABAJO", "10"); // OCUPADO
                        editor_preferencias.commit();
                        CambiarEstadoTrabajo cambiarEstadoTrabajo = new CambiarEstadoTrabajo();
                        cambiarEstadoTrabajo.execute("10");
                    }
                }

                // The status is stored as "3" before the server call. That call still runs when
                // the fakeGPS branch has also started a logout.
                if (estado_trabajo.equals("10")) { // OCUPADO
                    btn_enturnar.setImageResource(R.drawable.btn_enturnar);
                    btn_enturnar.setBackgroundColor(getResources().getColor(R.color.green));

                    editor_preferencias = preferencias.edit();

                    editor_preferencias.putString("ESTADO_TRABAJO", "3"); // ENTURNAR
                    editor_preferencias.commit();
                    if(fakeGPS){
                        Toast.makeText(this.getApplicationContext(),"Se ha detectado una ubicación falsa", Toast.LENGTH_LONG).show();
                        CerrarSesion cerrarSesion = new CerrarSesion();
                        cerrarSesion.execute();
                    }
                    CambiarEstadoTrabajo cambiarEstadoTrabajo = new CambiarEstadoTrabajo();
                    cambiarEstadoTrabajo.execute("3");
                }
                // A blocked user gets only a message; nothing is sent to the server and the status
                // is rewritten unchanged.
                if (estado_trabajo.equals("4")) {     // BLOQUEADO
                    Toast.makeText(getApplicationContext(),"Usuario bloqueado, por favor contactese con nuestra central",Toast.LENGTH_LONG).show();
                    btn_enturnar.setImageResource(R.drawable.btn_bloqueado);
                    btn_enturnar.setBackgroundColor(getResources().getColor(R.color.red));

                    editor_preferencias = preferencias.edit();
                    editor_preferencias.putString("ESTADO_TRABAJO", "4");  // BLOQUEADO
                    editor_preferencias.commit();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bienvenido, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The menu items are tested independently, and each match runs its action before the
        // superclass call.
        if (id == R.id.action_cerrar_sesion) {
            CerrarSesion cerrarSesion = new CerrarSesion();
            cerrarSesion.execute();
        }
        if (id == R.id.action_salir) {
            // Sends the user to the home screen without finishing this activity, so it stays in
            // the back stack.
            Intent j = new Intent(Intent.ACTION_MAIN);
            j.addCategory(Intent.CATEGORY_HOME);
            j.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(j);
        }
        if(id == R.id.action_perfil){
            Intent i = new Intent(this, Perfil.class);
            startActivity(i);
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setTitle("Salir");
        dialog.setMessage("¿Desea salir de la aplicacion?");
        // After launching home, the process is killed at once, so the activity's own stop
        // callbacks are not relied on here.
        dialog.setPositiveButton("SI", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent j = new Intent(Intent.ACTION_MAIN);
                j.addCategory(Intent.CATEGORY_HOME);
                j.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(j);

                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        dialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    @Override
    protected void onStop() {
        preferencias = getSharedPreferences("DATOS_USUARIO", Context.MODE_PRIVATE);

        editor_preferencias = preferencias.edit();
        editor_preferencias.putString("ESTADO_APP", "inactiva");
        editor_preferencias.commit();

        estado_app = preferencias.getString("ESTADO_APP", "defecto");
        Log.e("onStop ESTADO APP", estado_app);
        ml.QuitarActualizaciones();
        super.onPause();
        super.onStop();
    }

    /**
     * getBestProvider is called with enabledOnly true, so it returns an enabled provider matching
     * fine accuracy with altitude, or null when none is enabled.
     */
    private Criteria getBestCriteria() {
        Criteria req = new Criteria();
        req.setAccuracy(Criteria.ACCURACY_FINE);
        req.setAltitudeRequired(true);
        return req;
    }

    private void registerLocation(){

        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        String provider = locManager.getBestProvider(getBestCriteria(), true);

        // onCreate and onRestart are each followed by onStart: the listener registered before
        // is removed, so only the current one stays registered.
        if (ml != null) {
            ml.QuitarActualizaciones();
        }
        ml = new MyLocationListener();

        // Updates are requested only when fine or coarse location permission is already granted
        // and a provider is enabled; no permission request is made here.
        if (provider != null && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // A minimum interval of 20000 ms and a minimum distance of 1 metre: a fix is delivered
            // at most every 20 seconds, and only after the device has moved.
            locManager.requestLocationUpdates(provider, 20000, 1, ml);
        }
    }

    /**
     * params[0] is the new status code sent with cod_usuario. The reply is expected as JSON with
     * "succes" and "message" strings.
     */
    public class CambiarEstadoTrabajo extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Bienvenido.this);
            progressDialog.setMessage("Cambiando estado");
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            try {
                HttpHelper httpHelper = new HttpHelper();
                // Any exception becomes the result text. That text then fails JSON parsing in
                // onPostExecute and is only logged.
                result = httpHelper.cambiar_estado(cod_usuario, params[0]);
            } catch (Exception e) {
                result = e.toString();
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            super.onPostExecute(result);
            Log.e("RESULT CAMBIAR ESTADO", result);
            try {
                // A leading byte-order mark ("ï»¿" as read) is dropped before JSON parsing. If
                // doInBackground caught an exception, result holds that exception rather than a
                // response.
                JSONObject json_response = new JSONObject(result.contains("ï»¿") ? result.substring(3) : result);
                String succes = json_response.getString("succes");
                String message = json_response.getString("message");
                // After any parsed reply, location updates stop until the next registerLocation
                // from onStart or onRestart.
                ml.QuitarActualizaciones();

                // On failure only the server's message is shown; the status already written to
                // preferences is not restored.
                if (!succes.equals("true")) {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logout request for cod_usuario. The reply follows the same "succes"/"message" JSON form as
     * the status change.
     */
    public class CerrarSesion extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Bienvenido.this);
            progressDialog.setMessage("Cerrando sesión");
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result;
            try {
                HttpHelper httpHelper = new HttpHelper();
                result = httpHelper.cerrar_sesion(cod_usuario);
            } catch (Exception e) {
                result = e.toString();
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            super.onPostExecute(result);
            Log.e("RESULT CERRAR SESION", result);
            try {
                // As in CambiarEstadoTrabajo, a leading byte-order mark is skipped before the JSON
                // object is parsed.
                JSONObject json_response = new JSONObject(result.contains("ï»¿") ? result.substring(3) : result);
                String succes = json_response.getString("succes");
                String message = json_response.getString("message");

                // Every profile key goes back to "defecto", so the next onCreate reads the extras
                // again. The work status is set to "2".
                if (succes.equals("true")) {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    editor_preferencias = preferencias.edit();
                    editor_preferencias.putString("CODIGO", "defecto");
                    editor_preferencias.putString("NOMBRE", "defecto");
                    editor_preferencias.putString("CELULAR", "defecto");
                    editor_preferencias.putString("TELEFONO", "defecto");
                    editor_preferencias.putString("CEDULA", "defecto");
                    editor_preferencias.putString("ESTADO","defecto");
                    editor_preferencias.putString("PLACA","defecto");
                    editor_preferencias.putString("ESTADO_APP", "defecto");
                    editor_preferencias.putString("ESTADO_TRABAJO", "2");
                    editor_preferencias.commit();
                    // Main is started on top of the stack; this activity is not finished here.
                    Intent main = new Intent(Bienvenido.this , Main.class);
                    startActivity(main);
                } else {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inner class, so it writes the activity's fields and can start CerrarSesion directly.
     */
    private class MyLocationListener implements LocationListener {

        public void onLocationChanged(Location location) {

            Log.d("Location", location.getLatitude() + ", " + location.getLongitude());
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            // The settings lookup and the HTTP upload run on a new thread per fix, which keeps
            // network work off the main thread.
            Thread t2 = new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpHelper httpHelper = new HttpHelper();
                    String isMockSettingsON = Settings.Secure.getString(getContentResolver(), "mock_location");

                    // The system setting "mock_location" reads "0" when mock locations are not
                    // allowed, and is absent on devices without it; only then is the real fix sent.
                    if (isMockSettingsON == null || isMockSettingsON.equals("0")){
                        Log.e("fake gps", "disabled");
                        httpHelper.location_act(cod_usuario, latitude, longitude, true);
                    }else
                    {
                        // mock locations allowed: report a null position and flag the session
                        Log.e("fake gps", "enabled");
                        httpHelper.location_act(cod_usuario, 0.0, 0.0, true);
                        fakeGPS = true;
                    }
                }
            });
            t2.start();
            // The flag is read without waiting for t2. A detection made by this fix's thread
            // usually takes effect at the next fix or button tap.
            if(fakeGPS){
                Toast.makeText(getApplicationContext(),"Se ha detectado una ubicación falsa", Toast.LENGTH_LONG).show();
                CerrarSesion cerrarSesion = new CerrarSesion();
                cerrarSesion.execute();
            }
        }

        /**
         * These provider callbacks are no-ops. Provider changes take effect only at the next
         * registerLocation, which picks a provider again.
         */
        public void onStatusChanged(String s, int i, Bundle b) {}
        public void onProviderDisabled(String s) {}
        public void onProviderEnabled(String s) {}

        /**
         * Updates are removed only when a location permission is held, which matches the check
         * used when they were requested.
         */
        public void QuitarActualizaciones(){
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locManager.removeUpdates(this);
            }
        }
    }

    /**
     * Returns a power-of-two reduction factor that keeps both decoded sides at least as large as
     * requested. Example: 4000x3000 with a request of 1000x750 gives halves 2000x1500; the factor
     * becomes 2, then 2000/2=1000 is not above 1000, so the result is 2.
     */
    public static int calculateInSampleSize( //método para escalar imagenes
                                             BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image that already fits on both sides gets factor 1; the loop also stops as soon as
        // either halved side would drop to the requested size.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
