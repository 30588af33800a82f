/*
 * Runs the driver's screen for an accepted ride. It shows the passenger, the pickup address and an
 * optional destination and tip taken from the launching intent, and counts down a number of
 * seconds on a progress bar. If the countdown reaches its end, CancelarServicioSistema logs the
 * driver out, cancels the ride and clears the stored profile. The driver can report a problem or
 * an arrival through EnviarAlerta; an arrival stops the countdown and leads to a verification code
 * checked by CodigoVerificacion, which unlocks the finish button used by TerminarServicio.
 * Meanwhile MyLocationListener sends each position update to the server, and the lifecycle methods
 * mark the app active or inactive in shared preferences.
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
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.com.allevo.gospecialconductor.helpers.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ContinuidadServicio extends AppCompatActivity {


    /**
     * Countdown thread started in onCreate; OnClick, onStop and EnviarAlerta interrupt it to stop
     * the timer. It is static, so it is shared by every instance of this screen.
     */
    public static Thread p;
    /**
     * Seconds elapsed in the countdown, reset to 0 at each pass of the outer loop.
     */
    public static int i;
    private TextView text_usuario,text_direccion,text_tiempo, text_propina,  text_destino;
    /**
     * Countdown length in seconds, read from the TSeg extra; it is also the progress bar maximum,
     * and setting it to 0 makes the inner loop stop at its next check.
     */
    private int Tseg;
    private LocationManager locManager;
    /**
     * Text of the last alert chosen; EnviarAlerta sends it, and its onPostExecute branches on it.
     */
    private String mensaje;
    private String propina;
    private static final int REQUESTCODE = 1;
    private double latitude;
    private double longitude;
    private String cod_usuario, id_servicio, destino, nombre_usuario, cod_verificacion, direccion_servicio, contentTitle;
    /**
     * Current location listener; each registerLocation call replaces it, and onStop, onDestroy and
     * the cancel and finish tasks unregister it.
     */
    MyLocationListener ml;
    //** Variables para manejar las preferencias del aplicativo
    private SharedPreferences preferencias;
    private SharedPreferences.Editor editor_preferencias;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_continuidad_servicio);
        Log.e("e","65");
        // The finish button stays disabled until CodigoVerificacion receives the confirmation
        // message.
        final ImageView btn_terminar_servicio = (ImageView)findViewById(R.id.btn_terminar_servicio);
        btn_terminar_servicio.setEnabled(false);

        try {
            Bundle bundle = this.getIntent().getExtras();
            // The extras are copied only when setContentText is non-empty; otherwise these fields
            // keep their defaults.
            if (bundle.getString("setContentText").length() > 0) {
                nombre_usuario= bundle.getString("setContentText");
                direccion_servicio= bundle.getString("message");
                id_servicio= bundle.getString("tickerText");
                contentTitle = bundle.getString("contentTitle");
                Tseg = bundle.getInt("TSeg");
                Log.e("e","79 "+Tseg);
            }

             // Counts Tseg seconds on the progress bar. With Tseg 30, the bar maximum is 30, and
             // each pass sleeps one second and then sets the progress to i, from 0 to 29. At i 29,
             // about 30 seconds in, the thread interrupts itself and posts
             // CancelarServicioSistema, and the outer loop then sees the interrupt flag and ends.
             p = new Thread(new Runnable() {
                @Override
                public void run() {
                    while(!Thread.currentThread().isInterrupted()) {
                        final ProgressBar progressbar = (ProgressBar) findViewById(R.id.progressBar);
                        progressbar.setMax(Tseg);
                        i = 0;
                    while (i < Tseg) {
                        try {
                            Log.e("val i",""+i);
                            Thread.sleep(1000);
                            if (progressbar != null) {
                                progressbar.setProgress(i);
                            }
                            Log.e("ESTADO PARA TRABAJO", "Contador Seg: " + i);
                            if(i==Tseg-1){
                                // The interrupt ends the countdown after this round.
                                p.interrupt();
                                // The task and its progress dialog belong to the main thread.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        new CancelarServicioSistema().execute();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            // onStop, the driver's arrival or giving up the service interrupts the
                            // sleep: the countdown ends there.
                            return;
                        }
                        i++;
                    }
                }
                }
            });
            p.start();
            // contentTitle is a semicolon-separated list; field 2 is shown as the destination and
            // field 3 as the tip, each only if it is present. For example, "a;b;Centro;5000" gives
            // four fields, the destination Centro and the tip 5000.
            String[] array_contentTitle = contentTitle.split(";");
            Log.d("LENGTH ARRAY", "" + array_contentTitle.length);

            if(array_contentTitle.length>2){
                destino = array_contentTitle[2];
                text_destino = (TextView) findViewById(R.id.text_destino);
                text_destino.setText("Destino: " + destino);
            }
            if(array_contentTitle.length>3){
                propina = array_contentTitle[3];
                text_propina = (TextView) findViewById(R.id.text_propina);
                text_propina.setText("Propina: "+propina);
            }

            Log.e("e","126");
            text_direccion = (TextView) findViewById(R.id.text_direccion);
            text_usuario = (TextView) findViewById(R.id.text_usuario);
            text_direccion.setText(direccion_servicio);
            text_usuario.setText(nombre_usuario);

            // The code stored at login, or "defecto" when missing. The app is marked active here;
            // onStop sets it inactive and onRestart sets it active again.
            preferencias = getSharedPreferences("DATOS_USUARIO", Context.MODE_PRIVATE);
            cod_usuario = preferencias.getString("CODIGO", "defecto");
            editor_preferencias = preferencias.edit();
            editor_preferencias.putString("ESTADO_APP","activa");
            editor_preferencias.commit();

            //** SECCIÓN POARA EL USO DE LAS LOCALIZACIONES
            locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Without either location permission, onCreate returns here, so no updates are
            // registered and the keep-screen-on flag below is not set.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Seeds latitude and longitude from the last GPS fix, if there is one, before the
            // first update arrives.
            Location loc = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc != null) {
                latitude = loc.getLatitude();
                longitude = loc.getLongitude();
                Log.d("Location", latitude + ", " + longitude);
            }
            registerLocation();

        } catch (NumberFormatException error) {
            Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            error.printStackTrace();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    //** CIERRE DE LA APP
    @Override
    protected void onDestroy() {
        // ml is null only if registerLocation never ran, as when the permission check in onCreate
        // returned early.
        if (ml != null) {
            ml.QuitarActualizaciones();
        }
        Log.e("e","177");
        super.onDestroy();
    }
    //** CUANDO LA APP VUELVE
    @Override
    protected void onRestart() {
        // Coming back from the background marks the app active again and registers a fresh
        // listener, since onStop removed the previous updates.
        preferencias = getSharedPreferences("DATOS_USUARIO", Context.MODE_PRIVATE);
        editor_preferencias = preferencias.edit();
        editor_preferencias.putString("ESTADO_APP","activa");
        editor_preferencias.commit();
        super.onRestart();
        registerLocation();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    //** ONCLICK
    public void OnClick(View view){
        // One click handler shared by the four buttons, which are told apart by view id.
        switch (view.getId()){
            case R.id.btn_terminar_servicio:
                new TerminarServicio().execute();
                break;
            case R.id.btn_trancon:
                // Problem list for the dialog; the chosen text becomes mensaje, which EnviarAlerta
                // sends and later branches on.
                final String[] items = new String[5];
                items[0] = "Perdido";
                items[1] = "Trafico pesado";
                items[2] = "Problema mecanico";
                items[3] = "No lo puedo recoger";
                items[4] = "Llamar pasajero";
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setIcon(android.R.drawable.ic_dialog_info);
                dialog.setTitle("Seleccione el problema que desea notificar!");
                dialog.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        mensaje = items[item];
                        // "Llamar pasajero" only shows a toast and keeps the dialog open; any
                        // other choice sends the alert and closes the dialog.
                        if(mensaje.equals("Llamar pasajero")){
                            Toast.makeText(getApplicationContext(), "ACCIÓN DE LLAMAR EN DESARROLLO...", Toast.LENGTH_LONG).show();
                        }else{
                            new EnviarAlerta().execute();
                            dialog.dismiss();
                        }

                    }
                });Log.e("e","245");
                AlertDialog alert = dialog.create();
                alert.show();
                break;
            case R.id.btn_llague:
                // On arrival, Tseg 0 together with the interrupt ends the countdown whether the
                // thread is sleeping or between sleeps. The problem button is then disabled so no
                // problem alert can follow.
                Tseg = 0;
                p.interrupt();
                final ImageView btn_trancon = (ImageView)findViewById(R.id.btn_trancon);
                btn_trancon.setEnabled(false);
                // This exact text sends EnviarAlerta's reply into the verification-code dialog.
                mensaje = "El taxista ya llego por ti";
                new EnviarAlerta().execute();
                Log.e("e","222");
                break;
            case R.id.btn_ver_mapa:Log.e("e","209");
                Toast.makeText(getApplicationContext(), "Opción temporalmente suspendida.", Toast.LENGTH_LONG).show();
                break;
        }
    }
    @Override
    public void onBackPressed() {
        // Back is swallowed because super is not called, so the screen can only be left through
        // the tasks below.
        Toast.makeText(getApplicationContext(), "Opción no disponible.", Toast.LENGTH_LONG).show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    //** CUANDO SE ENTRA AL BACKGROUND
    @Override
    protected void onStop() {
        // Entering the background marks the app inactive, stops location updates and interrupts
        // the countdown.
        preferencias = getSharedPreferences("DATOS_USUARIO", Context.MODE_PRIVATE);
        editor_preferencias = preferencias.edit();
        editor_preferencias.putString("ESTADO_APP","inactiva");
        editor_preferencias.commit();
        if (ml != null) {
            ml.QuitarActualizaciones();
        }
        p.interrupt();
        super.onPause();
        super.onStop();
    }
    //*** Métodos para el uso de las localizaciones

    private Criteria getBestCriteria() {
        // Asks for a fine-accuracy provider that also reports altitude.
        Criteria req = new Criteria();
        req.setAccuracy(Criteria.ACCURACY_FINE); //-> el más preciso (y el más caro)
        req.setAltitudeRequired(true);           //-> nos aseguramos de que exista altitud
        Log.e("e", "646");
        return req;
    }
    private void registerLocation() {
        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With enabledOnly true, only an enabled provider is returned; null means none matches,
        // and then nothing is registered.
        String provider = locManager.getBestProvider(getBestCriteria(), true);
        Log.e("e", "655");
        // The new listener is created before the checks, so ml is non-null after this call even
        // when no updates are registered.
        ml = new MyLocationListener();

        if (provider == null || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        } else {
            Log.e("e", "666");
            // Updates arrive at most once every 60000 ms, and only after the device moves at least
            // 1 meter.
            locManager.requestLocationUpdates(provider, 60000, 1, ml); // para retornar cada 1 minuto
        }

    }

    /**
     * Keeps latitude and longitude current for the rest of the screen and sends each new position
     * to the server.
     */
    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(final Location location) {
            Log.d("Location", location.getLatitude() + ", " + location.getLongitude());
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            Log.e("e","679"+ latitude+","+longitude+"..."+cod_usuario);
            // This local thread shadows the countdown field p, so the countdown's interrupts never
            // reach it. Each update starts its own thread to keep the network call off the main
            // thread. The thread reads the latitude and longitude fields when it runs, so it sends
            // whatever those fields hold at that moment.
            Thread p = new Thread(new Runnable() { //*** SE CREA EL HILO
                public void run() { //** ENVIA LA POSICION UNA VEZ
                    HttpHelper httpHelper = new HttpHelper();
                    httpHelper.location_act(cod_usuario, latitude, longitude,true);
                }});
            p.start();
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
        @Override
        public void onProviderEnabled(String provider) {}
        @Override
        public void onProviderDisabled(String provider) {}
        public void QuitarActualizaciones() {
            // Updates are removed only when a location permission is held; otherwise the call does
            // nothing.
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            } else {
                locManager.removeUpdates(this);}
        }
    }
    //** CLASE INTERNA PARA CANCELAR EL SERVICIO
    public class CancelarServicioSistema extends AsyncTask<String, Void, String> {
        /**
         * Shown for the whole request and dismissed first in onPostExecute.
         */
        private ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            // The dialog takes the activity as its context because a dialog needs a window.
            progressDialog = new ProgressDialog(ContinuidadServicio.this);
            progressDialog.setMessage("Cancelando servicio y bloqueando conductor");
            progressDialog.show();
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... respuesta) {
            // Logs the driver out and then cancels the service, but only the logout reply is
            // parsed. On an exception its text becomes the result, which then fails JSON parsing
            // below.
            String result;
            try {
                HttpHelper httpHelper = new HttpHelper();
                result =  httpHelper.cerrar_sesion(cod_usuario);
                httpHelper.cancelar_servicio_sistema(id_servicio);
            } catch (Exception e) {
                result=e.toString();
                e.printStackTrace();
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            super.onPostExecute(result);
            Log.e("RESULT SERRAR SESION", result);
            JSONObject json_response = null;
            try {
                // A leading byte-order mark ("ï»¿" as read) is skipped before the JSON.
                json_response = new JSONObject(result.contains("ï»¿") ? result.substring(3) : result);
                String succes = json_response.getString("succes");
                String message = json_response.getString("message");
                // The "succes" value must be the string "true". Then the stored driver profile is
                // reset to "defecto", ESTADO_TRABAJO is set to "4" and Main is opened. A missing
                // key throws a JSONException, which is only printed.
                if (succes.equals("true")) {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    editor_preferencias = preferencias.edit();
                    editor_preferencias.putString("CODIGO", "defecto");
                    editor_preferencias.putString("NOMBRE", "defecto");
                    editor_preferencias.putString("CELULAR", "defecto");
                    editor_preferencias.putString("TELEFONO", "defecto");
                    editor_preferencias.putString("CEDULA", "defecto");
                    editor_preferencias.putString("ESTADO", "defecto");
                    editor_preferencias.putString("PLACA", "defecto");
                    editor_preferencias.putString("ESTADO_APP", "defecto");
                    editor_preferencias.putString("ESTADO_TRABAJO", "4");
                    editor_preferencias.commit();
                    Intent main = new Intent(ContinuidadServicio.this, Main.class);
                    startActivity(main);
                } else {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    //** CLASE INTERNA PARA CANCELAR SERVICIOS
    public class CancelarServicio extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ContinuidadServicio.this);
            progressDialog.setMessage("Cancelando servicio");
            progressDialog.show();
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... respuesta) {
            String result;
            try {
                HttpHelper httpHelper = new HttpHelper();
                // Reply from the cancel call; on an exception its text is returned instead.
                result = httpHelper.cancelar_servicio(id_servicio);

            } catch (Exception e) {
                result=e.toString();
                e.printStackTrace();
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            super.onPostExecute(result);
            Log.e("RESULT ALERTA", result);
            JSONObject json_response = null;
            try {
                // Any reply holding a "message" key, whatever its content, removes location
                // updates and opens Bienvenido. A reply that cannot be parsed leaves the screen as
                // it is.
                json_response = new JSONObject(result);
                String message = json_response.getString("message");
                Log.d("RESPUESTA", message);
                if (ml != null) {
                    ml.QuitarActualizaciones();
                }
                Intent bienvenido = new Intent(ContinuidadServicio.this, Bienvenido.class);
                startActivity(bienvenido);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    //** CLASE INTERNA PARA TERMINAR EL SERVICIO
    public class TerminarServicio extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ContinuidadServicio.this);
            progressDialog.setMessage("Enviando notificación");
            progressDialog.show();
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... respuesta) {
            String result;
            try {
                HttpHelper httpHelper = new HttpHelper();
                // The status change to "10" is sent first and its reply is discarded; only the
                // service-finished reply is parsed.
                httpHelper.cambiar_estado(cod_usuario,"10");
                result= httpHelper.termino_servicio(id_servicio);
            } catch (Exception e) {
                result=e.toString();
                e.printStackTrace();
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            super.onPostExecute(result);
            JSONObject json_response = null;
            try {
                // As in CancelarServicio, a parsable reply with a message stops location updates
                // and returns to Bienvenido.
                json_response = new JSONObject(result);
                String message = json_response.getString("message");
                Log.d("RESPUESTA", message);
                if (ml != null) {
                    ml.QuitarActualizaciones();
                }
                Intent bienvenido = new Intent(ContinuidadServicio.this, Bienvenido.class);
                startActivity(bienvenido);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    //** CLASE INTERNA PARA VERIFICAR EL CÓDIGO DEL SERVICIO
    public class CodigoVerificacion extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ContinuidadServicio.this);
            progressDialog.setMessage("Verificando código...");
            progressDialog.show();
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... respuesta) {
            String result;
            try {
                HttpHelper httpHelper = new HttpHelper();
                // Sends the code typed in the verification dialog, together with the service id.
                result = httpHelper.codigo_verificacion(id_servicio, cod_verificacion);
                Log.e("cS","369");
            } catch (Exception e) {
                result=e.toString();
                e.printStackTrace();
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            super.onPostExecute(result);
            Log.e("RESULT ALERTA", result);
            JSONObject json_response = null;
            try {
                json_response = new JSONObject(result);
                String message = json_response.getString("message");
                // The server message is shown both as a toast and in the confirmation text view.
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                TextView text_servivio_confirmado = (TextView)findViewById(R.id.text_servivio_confirmado);
                text_servivio_confirmado.setText(message);

                // Only this exact message unlocks the finish button, swaps its image, replaces the
                // address with a farewell and hides the arrival and problem buttons.
                if(message.equals("Servicio confirmado, buen viaje!")) {
                    final ImageView btn_terminar_servicio = (ImageView) findViewById(R.id.btn_terminar_servicio);
                    btn_terminar_servicio.setEnabled(true);
                    btn_terminar_servicio.setImageResource(R.drawable.btn_terminar_servicio);
                    text_direccion = (TextView) findViewById(R.id.text_direccion);
                    text_direccion.setText("Buen Viaje!");
                    ImageView btn_llague = (ImageView) findViewById(R.id.btn_llague);
                    btn_llague.setVisibility(View.GONE);
                    ImageView btn_trancon = (ImageView) findViewById(R.id.btn_trancon);
                    btn_trancon.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    //** CLASE INTERNA PARA ENVIAR LA ALERTA
    public class EnviarAlerta extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ContinuidadServicio.this);
            Log.e("e","268");
            progressDialog.setMessage("Enviando notificación");
            progressDialog.show();
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... respuesta) {
            Log.e("e","276");
            String result;
            try {
                HttpHelper httpHelper = new HttpHelper();
                // Sends mensaje as the alert for this service.
                result = httpHelper.alerta_servicio(id_servicio, mensaje);
                Log.e("cS","282");
                // When this branch runs, the cancellation reply replaces the alert reply that
                // onPostExecute parses.
                if(mensaje == ""){result = httpHelper.cancelar_servicio(id_servicio);}
            } catch (Exception e) {
                result=e.toString();
                e.printStackTrace();
            }Log.e("e","291");
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            super.onPostExecute(result);Log.e("e","300");
            Log.e("RESULT ALERTA", result);
            JSONObject json_response = null;
            try {
                json_response = new JSONObject(result);
                String message = json_response.getString("message");
                // There are three outcomes, chosen by the alert that was sent. The arrival text
                // asks for the verification code. "No lo puedo recoger" or "Problema mecanico"
                // cancels the service. Anything else, such as "Perdido" or "Trafico pesado", shows
                // the server message.
                if (mensaje == "El taxista ya llego por ti"){
                    AlertDialog.Builder alertII = new AlertDialog.Builder(ContinuidadServicio.this);
                    final EditText input = new EditText(ContinuidadServicio.this);

                    alertII.setTitle("Verificación de servicio!");
                    alertII.setMessage("Indique el código de verificación para continuar con el servicio!");
                    // Set an EditText view to get user input
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    alertII.setView(input);
                    // Ok copies the typed digits into cod_verificacion before CodigoVerificacion
                    // reads them in the background.
                    alertII.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            cod_verificacion = input.getText().toString();
                            new CodigoVerificacion().execute();
                        }
                    });
                    alertII.show();
                } else{ if (mensaje == "No lo puedo recoger" || mensaje == "Problema mecanico"){
                        // Stops the countdown the same way the arrival button does, so the timer
                        // is halted before the cancellation request starts.
                        Tseg = 0;
                        p.interrupt();
                        new CancelarServicio().execute();
                    }else{
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
