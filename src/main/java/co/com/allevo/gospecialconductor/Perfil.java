/*
 * Shows the signed-in driver's profile from the DATOS_USUARIO preferences and lets the driver
 * change their password. onCreate copies six stored values into labels, each with a caption, and
 * shows "defecto" for any key that is missing. The password button opens a dialog; once the input
 * passes its checks, actualizarContrasena reads the stored user code and old password and hands
 * all three values to ActualizarContrasena. That task calls HttpHelper off the main thread. On
 * success it writes the new password back under CLAVE, so the next change sends it as the old one.
 */
package co.com.allevo.gospecialconductor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import co.com.allevo.gospecialconductor.helpers.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class Perfil extends AppCompatActivity {
    private TextView cod_usuario, nombre, celular
            , telefono, cedula, placa;

    /**
     * Assigned in onCreate and read again by actualizarContrasena and by the task's onPostExecute,
     * so both of those depend on onCreate having run first.
     */
    private SharedPreferences preferencias;
    private SharedPreferences.Editor editor_preferencias;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);

        // Obteniendo Controles de Layout
        cod_usuario = (TextView) findViewById(R.id.cod_usuario);
        nombre = (TextView) findViewById(R.id.nombre);
        celular = (TextView) findViewById(R.id.celular);
        telefono = (TextView) findViewById(R.id.telefono);
        cedula = (TextView) findViewById(R.id.cedula);
        placa = (TextView) findViewById(R.id.placa);

        // Obteniendo Shared Preference
        preferencias = getSharedPreferences("DATOS_USUARIO", MODE_PRIVATE);


        // Asignando valor de Shared Preference en los Controles
        cod_usuario.setText("Código: " + preferencias.getString("CODIGO", "defecto"));

        nombre.setText("Nombre: " + preferencias.getString("NOMBRE", "defecto"));

        celular.setText("Célular: " + preferencias.getString("CELULAR", "defecto"));

        telefono.setText("Teléfono: " + preferencias.getString("TELEFONO", "defecto"));

        cedula.setText("Cédula: " + preferencias.getString("CEDULA", "defecto"));

        placa.setText("Placa: " + preferencias.getString("PLACA", "defecto"));
    }

    // Evento OnClick Generalizado
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cambiar_pass:
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                // Título
                alertDialog.setTitle("Cambiar Contraseña");

                // Mensaje
                alertDialog.setMessage("Digite la nueva contraseña (Mas de 6 dígitos)");

                // Editext de la clave nueva
                final EditText pss = new EditText(this);

                // Editext de confirmación de la clave nueva
                final EditText pss_confir = new EditText(this);

                // Atributos para EditText de password
                pss.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                // Ocultar digito de password
                pss.setTransformationMethod(PasswordTransformationMethod.getInstance());

                // Hint del EditText
                pss.setHint("Contraseña");

                // Atributos para EditText de repetir password
                pss_confir.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                // Ocultar digito de repetir password
                pss_confir.setTransformationMethod(PasswordTransformationMethod.getInstance());

                // Hint del EditText
                pss_confir.setHint("Confirme Contraseña");

                // Create a container for the items
                LinearLayout ll = new LinearLayout(this);

                // Set the property of layout to vertical
                ll.setOrientation(LinearLayout.VERTICAL);

                // Add EditText
                ll.addView(pss);
                ll.addView(pss_confir);

                // The dialog takes a single custom view, so the two password fields are stacked
                // inside one vertical LinearLayout.
                alertDialog.setView(ll);

                // No permitir cancelar
                alertDialog.setCancelable(false);

                // Continuar
                alertDialog.setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
                    // Runs when Actualizar is pressed. Because the dialog is not cancelable, this
                    // button and Cancelar are the only ways to close it. The password must have at
                    // least 7 characters: "abcdef" (6) is rejected with CLAVE INVALIDO. It must
                    // also equal the confirmation exactly, or a mismatch alert is shown and
                    // nothing is sent.
                    public void onClick(DialogInterface dialog,int id) {
                        String new_pss_text = pss.getText().toString();
                        String new_pss_text_confir = pss_confir.getText().toString();

                        // Verficar si el password es valido
                        if (new_pss_text.length() > 6) {
                            // Verificar password confirmar
                            if (new_pss_text.equals(new_pss_text_confir)) {
                                actualizarContrasena(new_pss_text);
                            } else {
                                Crouton.makeText(Perfil.this, "Las contraseñas no coinciden, no se realizo actualización", Style.ALERT).show();
                            }
                        } else {
                            Crouton.makeText(Perfil.this, "CLAVE INVALIDO", Style.ALERT).show();
                        }
                    }
                });

                // Set Negative Button
                alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    // Does nothing beyond letting the dialog close, so no request is made.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

                // Presentar Dialog
                AlertDialog alert = alertDialog.create();
                alert.show();
                break;
            default:
                break;
        }
    }

    /**
     * Needs both the stored user code and the current password. If either is missing it reads back
     * as the "defecto" default, and a toast is shown instead of sending anything. The task
     * receives the values in the order code, old password, new password, which doInBackground
     * reads as params[0], params[1] and params[2].
     */
    protected void actualizarContrasena(String pss_text) {
        String cod_usuario_text = preferencias.getString("CODIGO", "defecto");
        String old_contrasena = preferencias.getString("CLAVE", "defecto");

        if (!cod_usuario_text.equals("defecto")
                & !old_contrasena.equals("defecto")) {
            // Ejecutar
            new ActualizarContrasena().execute(cod_usuario_text, old_contrasena, pss_text);
        }
        else {
            Toast.makeText(this, "Error al obtener la actihua contraseña", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the change in the background behind a progress dialog. new_clave carries the new
     * password from doInBackground to onPostExecute, which stores it only when the server reports
     * success.
     */
    public class ActualizarContrasena extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;
        String new_clave;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Perfil.this);
            progressDialog.setMessage("Actualizando contraeña");
            progressDialog.show();

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";

            // Intentar realizar petición
            try {
                HttpHelper helper = new HttpHelper();
                Log.i("taxista_codigo", params[0]);
                new_clave = params[2];
                result = helper.cambiar_contrasena(params[0], params[1], params[2]);
            } catch (Exception e) {
                // Any failure is turned into its text, so onPostExecute always receives a string.
                // Such text, once its first three characters are dropped, does not parse as a JSON
                // object, so it ends in the JSONException branch with the not-updated alert.
                result = e.toString();
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            // Dismissed before any branch, so the dialog closes whatever the outcome.
            progressDialog.dismiss();

            super.onPostExecute(result);

            Log.e("RESULT CAMBIAR ESTADO", result);

            try {
                // The first three characters of the reply are skipped before parsing. A reply of
                // three characters or fewer, including the empty string, is reported as not
                // updated without parsing. The success flag is read under the key spelled
                // "succes", and it must hold the text "true".
                if (result.length() > 3) {
                    JSONObject json_response = new JSONObject(result.substring(3));

                    // getString throws JSONException if either key is absent, which lands in the
                    // catch below with the generic alert.
                    String estado = json_response.getString("succes");
                    String message = json_response.getString("message");

                    if (estado.equals("true")) {
                        Crouton.makeText(Perfil.this, message, Style.INFO).show();

                        // Actualizar Shared Preference con el nueva contraseña
                        editor_preferencias = preferencias.edit();
                        // Keeps the stored password in step with the server, so a later change
                        // sends this value as the old password. commit writes synchronously before
                        // returning.
                        editor_preferencias.putString("CLAVE", new_clave);
                        editor_preferencias.commit();
                    } else {
                        Crouton.makeText(Perfil.this, message, Style.ALERT).show();
                    }
                } else {
                    Crouton.makeText(Perfil.this, "La contraseña no se actualizo", Style.ALERT).show();
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
                Crouton.makeText(Perfil.this, "La contraseña no se actualizo", Style.ALERT).show();
            }
        }
    }
}
