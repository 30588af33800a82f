/*
 * Shows an incoming service request to the driver, reads the address aloud and lets the driver
 * accept with an estimated arrival time. onCreate takes the launching intent's extras: the address
 * is the text of message before the first "-", and fields 2 and 3 of contentTitle split on ";" are
 * the destination and tip. InformacionServicio fills the labels and sets min. A background thread
 * then counts seconds and opens Bienvenido when it reaches min, unless onPause or onDestroy pushes
 * the counter past it. A time button runs AceptarServicio, which on success opens
 * ContinuidadServicio with the same extras plus the chosen seconds.
 */
package co.com.allevo.gospecialconductor;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import co.com.allevo.gospecialconductor.helpers.HttpHelper;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RecibirServicio extends AppCompatActivity {
    /**
     * Copied from the launching intent's extras. tickerText serves as the service id, both on
     * screen and in the accept request. All four values, with direccion holding the full message,
     * are forwarded to ContinuidadServicio.
     */
    private String setContentText, message, tickerText, contentTitle, direccion, estado_trabajo;
    private TextView text_nombre_servicio, text_direccion_servicio, text_id_servicio;
    private SharedPreferences preferencias;
    private SharedPreferences.Editor editor_preferencias;
    /**
     * i is the countdown thread's loop counter and min its limit in seconds. They are fields so
     * that onPause and onDestroy can set i to 61. Because 61 is above min (15), it neither equals
     * min nor passes the loop test after the increment, so the loop ends without redirecting.
     */
    public int i, min;
    private Thread hilo;
    /**
     * Seconds in the chosen arrival window. OnClick sets it before AceptarServicio runs, and it is
     * passed on as the TSeg extra.
     */
    private int TSeg = 0;
    private String cod_usuario;
    private TextToSpeech t1;
    private TextView text_destino_servicio, text_propina_servicio;
    /**
     * Left empty when contentTitle has too few ";"-separated fields, so the labels then show only
     * their captions.
     */
    private String destino = "", propina = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recibir_servicio);

        // Cancelar notificaciónes
        NotificationManager notification = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notification.cancelAll();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Obteniendo información de la notificación
        Bundle bundle = getIntent().getExtras();
        // The intent must carry these extras, because message and contentTitle are split right
        // away below.
        setContentText = bundle.getString("setContentText");
        message = bundle.getString("message");
        tickerText = bundle.getString("tickerText");
        contentTitle = bundle.getString("contentTitle");

        // Obteniendo valor de la direccion
        direccion = message;

        // Only the text before the first "-" is shown and spoken; the full message stays in
        // direccion. Example: "Cl. 10 # 5 - Centro" yields "Cl. 10 # 5 ". A message without "-" is
        // used whole.
        String array_direccion[] = message.split("-");
        Log.e("Direccion split", "" + array_direccion[0]);

        // Example: "a;b;Centro;5000" has 4 fields, giving destino "Centro" and propina "5000".
        // With 3 fields only destino is set, and with fewer both stay empty.
        String array_contentTitle[] = contentTitle.split(";");
        Log.d("LENGTH ARRAY", "" + array_contentTitle.length);

        if (array_contentTitle.length > 2) {
            destino = array_contentTitle[2];
        }

        if (array_contentTitle.length > 3) {
            propina = array_contentTitle[3];
        }

        // Obteniendo Shared Preference
        preferencias = getSharedPreferences("DATOS_USUARIO", MODE_PRIVATE);
        // Driver code sent with both the accept request and the status change in AceptarServicio.
        cod_usuario = preferencias.getString("CODIGO", "defecto");
        estado_trabajo = preferencias.getString("ESTADO_TRABAJO", "defecto");

        // Presentar lo información del servicio
        InformacionServicio(setContentText, array_direccion[0], tickerText);

        // Obteniendo Shared Preference
        preferencias = getSharedPreferences("DATOS_USUARIO", MODE_PRIVATE);
        // ESTADO_APP is set to activa here and in onRestart, and to inactiva in onStop, so the
        // stored value follows whether this screen is visible.
        editor_preferencias = preferencias.edit();
        editor_preferencias.putString("ESTADO_APP", "activa");
        editor_preferencias.commit();

        Log.d("ESTADO PARA TRABAJO", estado_trabajo);

        // Started after InformacionServicio has set min to 15. The loop therefore sleeps one
        // second for each i from 0 to 15, and after the sixteenth sleep, with i equal to min, it
        // opens Bienvenido. If this thread started before min was set, min would still be 0 and
        // the redirect would come after one second.
        hilo = new Thread(new Runnable() {
            public void run() {
                for (i = 0; i <= min; i++) {
                    Log.d("TRABAJANDO EL FOR", "va en " + i);
                    try {
                        // Sleep de 1000ms = 1 seg
                        Thread.sleep(1000);
                        // No se aceptara el servicio entonces redirigir a Bienvenido
                        if (i == min) {
                            Intent upIntent = new Intent(RecibirServicio.this, Bienvenido.class);
                            startActivity(upIntent);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        hilo.start();

        // Mantener encendida la pantalla
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // On Restart Activity
    @Override
    protected void onRestart() {
        // Obteniendo valor del Shared Preference y modificarlos
        preferencias = getSharedPreferences("DATOS_USUARIO", MODE_PRIVATE);
        editor_preferencias = preferencias.edit();
        editor_preferencias.putString("ESTADO_APP", "activa");
        editor_preferencias.commit();

        super.onRestart();

        // Mantener encendida la pantalla
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Starts speech for the address and fills the labels, choosing the layout by the exact address
     * text. A cancellation, a blocked user and an activated user each get a status message with
     * the arrival-time buttons hidden; any other text is shown as a normal request.
     */
    private void InformacionServicio(String nombre_usuario, final String direccion_servicio, String id_servicio) {
        // Text to Speech
        t1 = new TextToSpeech(getApplicationContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        // The engine reports readiness later, which is why the address is a final
                        // parameter captured here. Each space-separated token that matches a
                        // listed abbreviation is replaced by its spoken word, and every token is
                        // followed by a space. Example: "Cl. 10 Dg 5" becomes "calle 10 diagonal 5
                        // ". Matching is exact and case-sensitive, so only the spellings listed
                        // are expanded.
                        if (status != TextToSpeech.ERROR) {
                            String direccion_hablada = "";
                            String direccion_arreglo[] = direccion_servicio.split(" ");

                            for (String i : direccion_arreglo) {
                                if (i.equals("Cl.") || i.equals("cl.") || i.equals("CL.")) {
                                    direccion_hablada += "calle";
                                } else if (i.equals("Kra.") || i.equals("Cra.")) {
                                    direccion_hablada += "carrera";
                                } else if (i.equals("Ac") || i.equals("Ac.")) {
                                    direccion_hablada += "avenida calle";
                                } else if (i.equals("Ak") || i.equals("Ak.")) {
                                    direccion_hablada += "avenida carrera";
                                } else if (i.equals("Trans") || i.equals("Trans.")) {
                                    direccion_hablada += "transversal";
                                } else if (i.equals("Dg") || i.equals("Dg.")) {
                                    direccion_hablada += "diagonal";
                                } else {
                                    direccion_hablada += i;
                                }
                                direccion_hablada += " ";
                            }

                            Locale spanish = new Locale("ES");
                            t1.setLanguage(spanish);
                            Log.e("entra", "entra" + status);
                            // QUEUE_FLUSH drops anything still queued, so only this address is
                            // spoken.
                            t1.speak(direccion_hablada, TextToSpeech.QUEUE_FLUSH, null);
                        }
                    }
                });

        // Obteniendo Controles
        text_id_servicio = (TextView) findViewById(R.id.text_id_servicio);
        text_nombre_servicio = (TextView) findViewById(R.id.text_nombre_servicio);
        text_direccion_servicio = (TextView) findViewById(R.id.text_direccion_servicio);
        text_destino_servicio = (TextView) findViewById(R.id.text_destino_servicio);
        text_propina_servicio = (TextView) findViewById(R.id.text_propina_servicio);

        // Variable tiempo
        min = 0;

        // Status notices arrive in the same field as the address, so they are recognised by exact
        // text comparison. Every branch, including the default, ends by setting min to 15, the
        // countdown limit in seconds.
        if (direccion_servicio.equals("El servicio ha sido cancelado")) {
            text_id_servicio.setText("ID SERVICIO: " + id_servicio);
            text_nombre_servicio.setText("Nombre usuario: " + nombre_usuario);
            text_direccion_servicio.setText(direccion_servicio);
            text_destino_servicio.setText("Destino: " + destino);
            text_propina_servicio.setText("Propina: $ " + propina);

            // Ocultar mesaje de tiempo de llegada
            ImageView btn_menos_cinco = (ImageView) findViewById(R.id.btn_menos_cinco);
            btn_menos_cinco.setVisibility(View.INVISIBLE);

            ImageView text_entre_cinco = (ImageView) findViewById(R.id.text_entre_cinco);
            text_entre_cinco.setVisibility(View.INVISIBLE);

            ImageView text_entre_diez = (ImageView) findViewById(R.id.text_entre_diez);
            text_entre_diez.setVisibility(View.INVISIBLE);

            min = 15;
        } else if (direccion_servicio.equals("Usuario bloqueado")) {
            // Ocultar icono auto
            ImageView servicio_disponible = (ImageView) findViewById(R.id.img_serv_disponible);
            servicio_disponible.setVisibility(View.INVISIBLE);

            text_id_servicio.setText("ID SERVICIO: " + id_servicio);
            text_nombre_servicio.setText("Nombre usuario: " + nombre_usuario);
            text_direccion_servicio.setText(direccion_servicio);
            // Blocked users get a red banner and activated users a green one. The destination and
            // tip labels are hidden in both of these branches.
            text_direccion_servicio.setBackgroundColor(getResources().getColor(R.color.red));
            text_destino_servicio.setVisibility(View.INVISIBLE);
            text_propina_servicio.setVisibility(View.INVISIBLE);

            // Ocultar mesaje de tiempo de llegada
            ImageView btn_menos_cinco = (ImageView) findViewById(R.id.btn_menos_cinco);
            btn_menos_cinco.setVisibility(View.INVISIBLE);

            ImageView text_entre_cinco = (ImageView) findViewById(R.id.text_entre_cinco);
            text_entre_cinco.setVisibility(View.INVISIBLE);

            ImageView text_entre_diez = (ImageView) findViewById(R.id.text_entre_diez);
            text_entre_diez.setVisibility(View.INVISIBLE);

            min = 15;
        } else if (direccion_servicio.equals("Usuario activado")) {
            // Ocultar icono auto
            ImageView servicio_disponible = (ImageView) findViewById(R.id.img_serv_disponible);
            servicio_disponible.setVisibility(View.INVISIBLE);

            text_id_servicio.setText("ID SERVICIO: " + id_servicio);
            text_nombre_servicio.setText("Nombre usuario: " + nombre_usuario);
            text_direccion_servicio.setText(direccion_servicio + " por favor vuelva a iniciar sesión");
            text_direccion_servicio.setBackgroundColor(getResources().getColor(R.color.green));
            text_destino_servicio.setVisibility(View.INVISIBLE);
            text_propina_servicio.setVisibility(View.INVISIBLE);

            // Ocultar mesaje de tiempo de llegada
            ImageView btn_menos_cinco = (ImageView) findViewById(R.id.btn_menos_cinco);
            btn_menos_cinco.setVisibility(View.INVISIBLE);

            ImageView text_entre_cinco = (ImageView) findViewById(R.id.text_entre_cinco);
            text_entre_cinco.setVisibility(View.INVISIBLE);

            ImageView text_entre_diez = (ImageView) findViewById(R.id.text_entre_diez);
            text_entre_diez.setVisibility(View.INVISIBLE);

            min = 15;
        } else {
            text_id_servicio.setText("ID SERVICIO: " + id_servicio);
            text_nombre_servicio.setText("Nombre usuario: " + nombre_usuario);
            text_direccion_servicio.setText("Dirección: " + direccion_servicio);
            text_destino_servicio.setText("Destino: " + destino);
            text_propina_servicio.setText("Propina: $ " + propina);
            min = 15;
        }
    }

    /**
     * Each arrival button sends its text to the server and sets TSeg to the upper bound of its
     * window in seconds: 300, 600 or 900, that is 5, 10 or 15 minutes.
     */
    public void OnClick(View view) {
        String tiempo_llegar = "";

        switch (view.getId()) {
            case R.id.btn_menos_cinco:
                tiempo_llegar = "En menos 5 minutos";
                TSeg = 300;

                String params_I[] = {tiempo_llegar};
                new AceptarServicio().execute(params_I);
                break;
            case R.id.text_entre_cinco:
                tiempo_llegar = "De 5 a 10 minutos";
                TSeg = 600;

                String params_II[] = {tiempo_llegar};
                new AceptarServicio().execute(params_II);
                break;
            case R.id.text_entre_diez:
                tiempo_llegar = "De 10 a 15 minutos";
                TSeg = 900;

                String params_III[] = {tiempo_llegar};
                new AceptarServicio().execute(params_III);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.recibir_servicio, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;

        switch (item.getItemId()) {
            //respond to menu item selection
            case android.R.id.home:
                // Up goes to Bienvenido. When shouldUpRecreateTask reports that the target belongs
                // in a new task, a fresh back stack is built and this activity is finished;
                // otherwise the existing stack is navigated up.
                Intent upIntent = new Intent(RecibirServicio.this, Bienvenido.class);

                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.from(this).addNextIntent(upIntent).startActivities();
                    finish();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                break;
            default:
                success = super.onOptionsItemSelected(item);
                break;
        }
        return success;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never leaves this screen. Only Up, a successful
        // accept or the countdown moves away.
        Toast.makeText(getApplicationContext(), "Opción no disponible.", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStop() {
        // Obteniendo valor del Shared Preference y modificarlos
        preferencias = getSharedPreferences("DATOS_USUARIO", MODE_PRIVATE);
        editor_preferencias = preferencias.edit();
        // Marks the app inactiva when the screen stops, the counterpart of the activa writes in
        // onCreate and onRestart.
        editor_preferencias.putString("ESTADO_APP", "inactiva");
        editor_preferencias.commit();

        super.onPause();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clears any Crouton messages still queued, and sets i past min so the countdown cannot
        // redirect after this screen is destroyed.
        Crouton.cancelAllCroutons();
        i = 61;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The speech engine is stopped and released on every pause, so leaving the screen silences
        // the address. t1 is null only if InformacionServicio has not run.
        if (t1 != null) {
            t1.stop();
            t1.shutdown();
        }

        // Also ends the countdown, so opening ContinuidadServicio or any other screen cancels the
        // automatic return to Bienvenido.
        i = 61;
        super.onPause();
    }


    /**
     * Accepts the service with the chosen arrival text, which arrives as params[0]. A progress
     * dialog covers the request.
     */
    public class AceptarServicio extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(RecibirServicio.this);
            progressDialog.setMessage("Aceptando servicio");
            progressDialog.show();

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            String tiempo_llegada = params[0];

            // Intentar realizar petición
            try {
                HttpHelper helper = new HttpHelper();
                Log.d("aceptar_servicio param", tickerText + ", " + cod_usuario + ", " + tiempo_llegada);
                // tickerText is sent as the service id, together with the stored driver code. A
                // reply containing "true" anywhere also triggers a second call that sets the
                // driver's status to 3, before the main thread parses the reply.
                result = helper.aceptar_servicio(tickerText, cod_usuario, tiempo_llegada);

                // Ver si la respuesta contiene "true"
                if (result.contains("true")) {
                    // Cambiar estado del trabajador a 3
                    helper.cambiar_estado(cod_usuario, "3");
                }
            } catch (Exception e) {
                // Exceptions become their text. That text fails JSON parsing and the catch in
                // onPostExecute only logs it, so the driver stays on this screen with no message.
                result = e.toString();
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            progressDialog.dismiss();

            super.onPostExecute(result);

            try {
                JSONObject jsonObject;

                // Verificar BOM
                if (result.contains("ï»¿")) {
                    // When the marker string is present, the first three characters are dropped
                    // before parsing; otherwise the whole reply is parsed.
                    jsonObject = new JSONObject(result.substring(3));
                } else {
                    jsonObject = new JSONObject(result);
                }

                // Obtener Estado
                String succes = jsonObject.getString("succes");

                // Success forwards the original extras plus TSeg to ContinuidadServicio. The
                // message extra is direccion, the full text, not just the part before "-".
                if (succes.equals("true")) {
                    // The value is not kept, but getString throws if message is missing, which
                    // skips the navigation.
                    jsonObject.getString("message");

                    // Visualizar activity
                    Intent continuar_servicio = new Intent(RecibirServicio.this, ContinuidadServicio.class);
                    continuar_servicio.putExtra("setContentText", setContentText);
                    continuar_servicio.putExtra("message", direccion);
                    continuar_servicio.putExtra("tickerText", tickerText);
                    continuar_servicio.putExtra("contentTitle", contentTitle);
                    continuar_servicio.putExtra("TSeg", TSeg);

                    startActivity(continuar_servicio);
                } else {
                    // On refusal the server's own message is shown and this screen stays open.
                    String message = jsonObject.getString("message");

                    Crouton.makeText(RecibirServicio.this, message, Style.ALERT).show();

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
