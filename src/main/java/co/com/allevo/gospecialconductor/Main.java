/*
 * Runs the driver login screen: it checks the ID number and password typed in, obtains a GCM
 * registration id, and asks the server to validate the user. If a name is already stored, onCreate
 * opens Bienvenido straight away. Otherwise the button handler saves the password and calls
 * RegistrarGCM. When a registration id is cached for the installed app version, RegistrarGCM
 * starts Validar_cedula. When none is cached, it starts TareaRegistroGCM, which registers first
 * and then validates. Both tasks read the shared fields cedula, clave and regid, parse the JSON
 * reply, and pass the user data to Bienvenido. A separate dialog sends an email address to the
 * password-recovery task.
 */
package co.com.allevo.gospecialconductor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import co.com.allevo.gospecialconductor.helpers.HttpHelper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends AppCompatActivity{

    //CONF GCM
    static final String TAG = "GCM_INFO";
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Key for the cached registration id in the GCM preferences file.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Key for the versionCode saved next to the registration id. If the installed version differs,
     * the cached id is discarded.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code handed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    GoogleCloudMessaging gcm;
    /**
     * Application context set in RegistrarGCM. TareaRegistroGCM uses it off the main thread to get
     * the GCM instance and to store the id.
     */
    private Context context;
    SharedPreferences prefs;
    /**
     * The "DATOS_USUARIO" file. Its NOMBRE entry decides whether the login is skipped, and the
     * password is saved into it as CLAVE.
     */
    SharedPreferences preferencias;

    //CAMPOS GLOBALES
    private EditText edit_cedula;
    private EditText edit_clave;
    private SharedPreferences.Editor editor_preferencias;
    /**
     * Taken from the form on each button press and read later by the background tasks, so it must
     * be set before either task runs.
     */
    private String cedula;
    private String clave;


    //DATOS EN tareaRegistro
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    AtomicInteger msgId = new AtomicInteger();
    /**
     * Holds either the cached id or the one just obtained from GCM. It is sent to the server with
     * the credentials.
     */
    String regid;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The file is opened before the check so the NOMBRE lookup below has something to read.
        preferencias = getSharedPreferences("DATOS_USUARIO", Context.MODE_PRIVATE);

        // If NOMBRE was never saved, getString returns the default "defecto" and the form stays
        // shown. Any stored name opens Bienvenido instead. Main is not finished, so it stays
        // underneath on the back stack.
        if (!preferencias.getString("NOMBRE", "defecto").equals("defecto")){
            Intent Bienvenido = new Intent(this, Bienvenido.class);
            startActivity(Bienvenido);
        }

        //olvide contraseña
        TextView olvide_contrasena = (TextView) findViewById(R.id.text_olvide_clave);
        // Tapping the "forgot password" text opens the email prompt dialog.
        olvide_contrasena.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recuperarContrasena();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    //INICIAR REGISTRO

    public void OnClick(View v){
        // Only btn_siguiente is handled. Any other view id does nothing.
        switch(v.getId())
        {

            case R.id.btn_siguiente:
                // The views are looked up again on every click before their text is read.
                edit_cedula =(EditText) findViewById(R.id.edit_cedula);
                edit_clave =(EditText) findViewById(R.id.edit_clave);
                cedula = edit_cedula.getText().toString();
                clave = edit_clave.getText().toString();
                // Both checks need more than six characters, so "1234567" passes and "123456"
                // shows USUARIO INVALIDO. The ID is checked first, so a bad ID never reaches the
                // password check.
                if(cedula.length()>6){

                    if(clave.length()>6) {
                        // The password is written to preferences before any server reply, whatever
                        // the outcome turns out to be.
                        almacenarClave(clave);
                        RegistrarGCM();
                    }else {
                        Crouton.makeText(this, "CLAVE INVALIDO", Style.ALERT).show();
                    }
                }else {
                    Crouton.makeText(this,"USUARIO INVALIDO",Style.ALERT).show();
                }
                break;
        }
    }

    //ALMACENAR LOS DATOS DE SISTEMA
    private void almacenarClave (String clave){
        // commit writes synchronously on the calling thread.
        editor_preferencias = preferencias.edit();
        editor_preferencias.putString("CLAVE", clave);
        editor_preferencias.commit();
    }

    //REGISTRAR USUARIO GCM OBTENER ID DEL DISPOSITIVO
    private void RegistrarGCM(){
        // The application context is kept rather than the activity so the background task can use
        // it.
        context = getApplicationContext();

        // Revisa si Google Play Services esta disponible o no.
        if (checkPlayServices()) {
            // The task reuses this instance and only creates its own when gcm is null.
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(context);

            // An empty id means nothing is stored or the app version changed. After an update, for
            // example, registration runs again.
            if (regid.equals("")) {
                Log.e("164", "164");
                TareaRegistroGCM tarea = new TareaRegistroGCM();
                tarea.execute();
            }else{
                // With a valid cached id, GCM is skipped and only the server validation runs.
                new Validar_cedula().execute();
            }
        } else {
            // Without Play Services no task starts and only a log line is written.
            Log.i(TAG, "No se ha encontrado Google Play Services.");
        }
    }

    /**
     * Returns true only for SUCCESS. A recoverable error shows the resolution dialog, while an
     * unrecoverable one finishes the activity. Both return false.
     */
    private boolean checkPlayServices() {
        int resultCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the stored id, or "" when nothing is stored or the saved versionCode differs from
     * the installed one.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId == null) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Integer.MIN_VALUE is the default used when no version was saved.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        } else {
            Log.e("220", "200");
            return registrationId;
        }
    }

    /**
     * Uses a preferences file named after the class ("Main"), separate from DATOS_USUARIO.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(Main.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Reads versionCode from the package manager and rethrows the checked lookup exception as a
     * RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Saves the id together with the current versionCode so getRegistrationId can invalidate it
     * after an update.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    //RECUPERAR CONTRASEÑA

    protected void recuperarContrasena() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Recuperar Contraseña");
        alert.setMessage("Digite su correo electrónico");

        // Set an EditText view to get user input
        alert.setCancelable(false);
        final EditText input = new EditText(this);
        input.setHint("Correo Electrónico");
        // Combines a plain text class with the email-address variation and disables suggestions.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        alert.setView(input);


        alert.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                String strInput = input.getText().toString();

                // Whatever was typed, an empty string included, becomes params[0] of the task.
                new Recuperar_Contrasena().execute(strInput);

            }
        });

        // Cancel does nothing beyond the dialog's own dismissal.
        alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    /**
     * Sends the email to the recovery service in the background and shows the reply as a Crouton.
     */
    public class Recuperar_Contrasena extends AsyncTask<String, Integer, String> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Main.this);
            progressDialog.setMessage("Enviando información");
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            String resultado;
            try {
                HttpHelper registro = new HttpHelper();
                // Any exception is turned into its toString text, so onPostExecute always receives
                // a string to parse.
                resultado = registro.cambio_contrasena(params[0]);
            } catch (Exception ex) {
                resultado = ex.toString();
            }

            return resultado;
        }

        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            super.onPostExecute(result);

            Log.d(TAG, "Respuesta del servidor=" + result);
            Log.d("JSON RESPONSE", result);

            JSONObject json_response;
            try {
                // Results longer than three characters have their first three characters dropped
                // before parsing. An exception text gets cut the same way, fails to parse, and
                // ends in "Error en la respuesta".
                if (result.length()>3) {
                    json_response = new JSONObject(result.substring(3));
                    // This reply is read under "success", and the message is styled INFO or ALERT
                    // depending on it.
                    String estado = json_response.getString("success");
                    String message = json_response.getString("message");
                    // Only the exact string "true" counts as success here.
                    if (estado.equals("true")) {
                        Crouton.makeText(Main.this, message, Style.INFO).show();
                    } else {
                        Crouton.makeText(Main.this, message, Style.ALERT).show();
                    }
                }else{
                    Crouton.makeText(Main.this, "No se puede recuperar contraseña", Style.ALERT).show();
                }
            } catch (JSONException e) {
                Crouton.makeText(Main.this, "Error en la respuesta", Style.ALERT).show();
            }

        }
    }

    //REALIZAR CONEXIÓN
    public class Validar_cedula extends AsyncTask<String, Integer, String> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Main.this);
            progressDialog.setMessage(getResources().getString(R.string.text_cargando));
            progressDialog.show();
            super.onPreExecute();
        }

        /**
         * Returns the raw server text, or an exception's text when the call throws.
         */
        @Override
        protected String doInBackground(String... params) {

            String registrado;
            try {
                HttpHelper registro = new HttpHelper();
                // Uses the outer cedula, clave and regid fields rather than params, because
                // execute() is called with no arguments.
                registrado = registro.validacion_usuario(cedula,clave,regid);

            } catch (Exception ex) {
                registrado = ex.toString();
            }

            return registrado;
        }											

        protected void onPostExecute(String result) {
            //Se cierra la barra de progreso
            progressDialog.dismiss();
            super.onPostExecute(result);

            Log.d(TAG, "Respuesta del servidor=" + result);
            Log.d("JSON RESPONSE", result);

            JSONObject jsonResponse;
            try {
                // The first three characters are cut only when the reply contains that
                // three-character marker. Otherwise the whole text is parsed.
                jsonResponse = new JSONObject(result.contains("ï»¿") ? result.substring(3) : result);

                // This reply uses the key "succes". If it is missing, a JSONException leads to the
                // error Crouton.
                String succes = jsonResponse.getString("succes");
                //actualizar la UI
                Toast.makeText(getApplicationContext(),succes,Toast.LENGTH_LONG).show();

                // contains is used, so any value with "true" inside it counts as success.
                if(succes.contains("true")){

                    // Every user field is read with getString, so one missing field raises
                    // JSONException and no navigation happens.
                    JSONObject jsonObject = jsonResponse.getJSONObject("user");

                    String cod_usuario = jsonObject.getString("cod_usuario");

                    String nombre_completo = jsonObject.getString("nombres");

                    String celular = jsonObject.getString("celular");

                    String telefono = jsonObject.getString("telefono");

                    // This local variable shadows the outer cedula field inside this block.
                    String cedula = jsonObject.getString("cedula");

                    String estado = jsonObject.getString("estado");

                    String placa = jsonObject.getString("placa");

                    String estado_trabajo = jsonObject.getString("estado_trabajo");


                    // The extra keys are upper-case names that Bienvenido reads.
                    Intent Bienvenido = new Intent(Main.this, Bienvenido.class);
                    Bienvenido.putExtra("CODIGO",cod_usuario);
                    Bienvenido.putExtra("NOMBRE",nombre_completo);
                    Bienvenido.putExtra("TELEFONO",telefono);
                    Bienvenido.putExtra("CELULAR",celular);
                    Bienvenido.putExtra("CEDULA",cedula);
                    Bienvenido.putExtra("ESTADO",estado);
                    Bienvenido.putExtra("PLACA",placa);
                    Bienvenido.putExtra("ESTADO_TRABAJO",estado_trabajo);

                    startActivity(Bienvenido);

                }else{
                    // On rejection the server's own message is shown.
                    String message = jsonResponse.getString("message");
                    Crouton.makeText(Main.this, message, Style.INFO).show();
                }
            }catch (JSONException e) {
                e.printStackTrace();
                Crouton.makeText(Main.this, "Error en la respuesta", Style.ALERT).show();
            }

        }
    }

    /**
     * Registers with GCM, then validates the user with the new id in the same background run, and
     * navigates like Validar_cedula.
     */
    public class TareaRegistroGCM extends AsyncTask<String, Integer, String> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Main.this);
            progressDialog.setMessage(getResources().getString(R.string.text_cargando));
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... msg) {

            // Starts as "". If registration throws IOException, this empty string is returned and
            // onPostExecute shows nothing.
            String registrado = "";
            try {

                // Falls back to the application context if RegistrarGCM has not set gcm.
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }
                // register blocks, which is why it runs in doInBackground.
                regid = gcm.register(SENDER_ID);

                Log.d(TAG, "Registrado en GCM: registration_id=" + regid);

                HttpHelper registro = new HttpHelper();
                registrado = registro.validacion_usuario(cedula,clave,regid);

                Log.d(TAG, "Respuesta del servidor=" + registrado);

                // Persiste el regID solo si el servidor acepto el registro
                if (registrado.contains("true")) {
                    // A rejected login leaves nothing stored, so the next attempt registers with
                    // GCM again.
                    storeRegistrationId(context, regid);
                }
            } catch (IOException ex) {
                Log.d(TAG, "Error registro en GCM:" + ex.getMessage());
                Log.d(TAG, "El servicio de Google Cloud Messaging no esta disponible en este momento.");
            }

            return registrado;
        }

        protected void onPostExecute(String result) {
            //Se cierra la barra de progreso
            progressDialog.dismiss();
            super.onPostExecute(result);
            JSONObject jsonResponse;

            try {
                // Parsing needs more than four characters, and the first three are always dropped.
                // An empty result skips everything without any message.
                if (result.length()>4){
                    jsonResponse = new JSONObject(result.substring(3));

                    String succes = jsonResponse.getString("succes");
                    //actualizar la UI
                    Toast.makeText(getApplicationContext(),succes,Toast.LENGTH_LONG).show();

                    if(succes.contains("true")){

                        // The same required fields and extras as in Validar_cedula.
                        JSONObject jsonObject = jsonResponse.getJSONObject("user");

                        String cod_usuario = jsonObject.getString("cod_usuario");

                        String nombre_completo = jsonObject.getString("nombres");

                        String celular = jsonObject.getString("celular");

                        String telefono = jsonObject.getString("telefono");

                        String cedula = jsonObject.getString("cedula");

                        String estado = jsonObject.getString("estado");

                        String placa = jsonObject.getString("placa");

                        String estado_trabajo = jsonObject.getString("estado_trabajo");


                        Intent Bienvenido = new Intent(Main.this, Bienvenido.class);
                        Bienvenido.putExtra("CODIGO",cod_usuario);
                        Bienvenido.putExtra("NOMBRE",nombre_completo);
                        Bienvenido.putExtra("TELEFONO",telefono);
                        Bienvenido.putExtra("CELULAR",celular);
                        Bienvenido.putExtra("CEDULA",cedula);
                        Bienvenido.putExtra("ESTADO",estado);
                        Bienvenido.putExtra("PLACA",placa);
                        Bienvenido.putExtra("ESTADO_TRABAJO",estado_trabajo);

                        startActivity(Bienvenido);

                    }else{
                        String message = jsonResponse.getString("message");
                        Crouton.makeText(Main.this, message, Style.INFO).show();
                    }
                }
            } catch (JSONException e) {
                // Parse errors here are only printed. No message is shown to the user.
                e.printStackTrace();
            }

        }
    }

}
