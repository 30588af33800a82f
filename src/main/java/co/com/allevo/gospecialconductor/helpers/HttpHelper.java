/*
 * Wraps the driver app's server requests, one method per operation. Each call builds a new
 * DefaultHttpClient and sends a form-encoded POST to a script under the base address: usuarios.php
 * for account and driver-state actions, servicios.php for service and location actions. An ACCION
 * field names the operation, and the response body comes back as text. Calls block until the
 * server answers, so they have to run off the UI thread, as ServiciosActivos does from
 * doInBackground. No method throws: a failure comes back as a text message in place of the body,
 * and since that text differs by method, callers can only recognise an error when it fails to
 * parse.
 */
package co.com.allevo.gospecialconductor.helpers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The only state is url, so a new helper per task, as in ServiciosActivos, behaves the same as a
 * shared one.
 */
public class HttpHelper {

    /**
     * The base address comes from the system property conductores.url when it is set, otherwise
     * from the built-in default. Script names are appended directly, so the value must end with a
     * slash, e.g. base "…/android/" plus "servicios.php".
     */
    private String url = System.getProperty("conductores.url", "http://conductores.example/android/");


    /**
     * Logs in with the id number and password and sends the gcm token along. The raw body is
     * returned for the caller to parse.
     */
    public String validacion_usuario (String cedula, String clave, String gcm) {
        String result = "";
        try{
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url+"usuarios.php");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("cedula", cedula));
            params.add(new BasicNameValuePair("clave", clave));
            params.add(new BasicNameValuePair("gcm", gcm));
            // ACCION selects the operation inside the script, since one script serves several
            // actions; the value must match the server exactly.
            params.add(new BasicNameValuePair("ACCION", "login_taxista"));
            httppost.setEntity(new UrlEncodedFormEntity(params));
            // The call blocks until the server responds. Connection and protocol errors land in
            // the catch below.
            HttpResponse resp = httpclient.execute(httppost);
            HttpEntity entidad = resp.getEntity();
            // If the response has no entity, EntityUtils throws here and the catch handles that
            // too.
            result = EntityUtils.toString(entidad);

        }catch (Exception e){
            // The exception is appended in its toString form, class name included, so the error
            // text is never empty and never valid JSON.
            result="POR FAVOR!! Verifique conexión de red Error: " + e;
        }
        return result;
    }

    /**
     * AceptarServicio calls this. The driver code goes out under taxista_codigo here and in
     * servicios_disponibles, but under codigo_taxista in cerrar_sesion and cambiar_estado, so the
     * key for each action must match what the server reads.
     */
    public String aceptar_servicio (String id_servicio, String codigo_taxista, String tiempo_llegada) {
        String result = "";
        try{
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url+"servicios.php");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("id_servicio", id_servicio));
            params.add(new BasicNameValuePair("taxista_codigo", codigo_taxista));
            params.add(new BasicNameValuePair("tiempo_llegada", tiempo_llegada));
            params.add(new BasicNameValuePair("ACCION", "aceptar_servicio"));
            httppost.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse resp = httpclient.execute(httppost);
            HttpEntity entidad = resp.getEntity();
            result = EntityUtils.toString(entidad);

        }catch (Exception e){
            result="POR FAVOR!! Verifique conexión de red Error: " + e;
        }
        return result;
    }

    /**
     * Posts a free-text message tied to a service id. The shape is the same as aceptar_servicio,
     * with only the fields and ACCION changed.
     */
    public String alerta_servicio (String id_servicio, String mensaje) {
        String result = "";
        try{
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url+"servicios.php");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("id_servicio", id_servicio));
            params.add(new BasicNameValuePair("mensaje", mensaje));
            params.add(new BasicNameValuePair("ACCION", "alerta_servicio"));
            httppost.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse resp = httpclient.execute(httppost);
            HttpEntity entidad = resp.getEntity();
            result = EntityUtils.toString(entidad);

        }catch (Exception e){
            result="POR FAVOR!! Verifique conexión de red Error: " + e;
        }
        return result;
    }

    /**
     * Sends only the service id with the terminar_servicio action.
     */
    public String termino_servicio (String id_servicio) {
        String result = "";
        try{
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url+"servicios.php");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("id_servicio", id_servicio));
            params.add(new BasicNameValuePair("ACCION", "terminar_servicio"));
            httppost.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse resp = httpclient.execute(httppost);
            HttpEntity entidad = resp.getEntity();
            result = EntityUtils.toString(entidad);

        }catch (Exception e){
            result="POR FAVOR!! Verifique conexión de red Error: " + e;
        }
        return result;
    }

    /**
     * Logs the driver out with usuarios.php, using the driver code as the only data field.
     */
    public String cerrar_sesion (String codigo_taxista) {
        String result = "";
        try{
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url+"usuarios.php");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("codigo_taxista", codigo_taxista));
            params.add(new BasicNameValuePair("ACCION", "log_out_taxista"));
            httppost.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse resp = httpclient.execute(httppost);
            HttpEntity entidad = resp.getEntity();
            result = EntityUtils.toString(entidad);

        }catch (Exception e){
            result="POR FAVOR!! Verifique conexión de red Error: " + e;
        }
        return result;
    }

    /**
     * estado_trabajo is sent exactly as given. ServiciosActivos passes "3" right after a
     * successful acceptance.
     */
    public String cambiar_estado (String codigo_taxista,String estado_trabajo) {
        String result = "";
        try{
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url+"usuarios.php");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("codigo_taxista", codigo_taxista));
            params.add(new BasicNameValuePair("estado_trabajo", estado_trabajo));
            params.add(new BasicNameValuePair("ACCION", "cambiar_estado_taxista"));
            httppost.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse resp = httpclient.execute(httppost);
            HttpEntity entidad = resp.getEntity();
            result = EntityUtils.toString(entidad);

        }catch (Exception e){
            result="POR FAVOR!! Verifique conexión de red Error: " + e;
        }
        return result;
    }

    /**
     * Sends the service id and the code to check, and the server reply is returned unparsed.
     */
    public String codigo_verificacion (String id_servicio, String cod_verificacion) {
        String result = "";
        try{
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url+"servicios.php");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("id_servicio", id_servicio));
            params.add(new BasicNameValuePair("cod_verificacion", cod_verificacion));
            params.add(new BasicNameValuePair("ACCION", "codigo_verificacion"));
            httppost.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse resp = httpclient.execute(httppost);
            HttpEntity entidad = resp.getEntity();
            result = EntityUtils.toString(entidad);

        }catch (Exception e){
            result="POR FAVOR!! Verifique conexión de red Error: " + e;
        }
        return result;
    }

    public String servicios_disponibles(String codigo_taxista){
        // Result starts as the failure text, and the catch below is empty. Any exception therefore
        // returns this exact text with no exception detail, and ServiciosActivos then fails to
        // parse it as JSON.
        String result = "POR FAVOR!! Verifique conexión a INTERNET";
        try{
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url+"servicios.php");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("ACCION", "servicios_disponibles"));
            params.add(new BasicNameValuePair("taxista_codigo", codigo_taxista));
            httppost.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse resp = httpclient.execute(httppost);
            HttpEntity entidad = resp.getEntity();
            result = EntityUtils.toString(entidad);

        }catch (Exception e){
        }
        return result;
    }

    /**
     * Driver-side cancellation. On failure the exception text is joined with no separator, e.g.
     * "…INTERNETjava.net.UnknownHostException: host".
     */
    public String cancelar_servicio(String id_servicio){
        String result="";
        try{
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url+"servicios.php");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("ACCION", "taxista_cancelar_servicio"));
            params.add(new BasicNameValuePair("id_servicio", id_servicio));
            httppost.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse resp = httpclient.execute(httppost);
            HttpEntity entidad = resp.getEntity();
            result = EntityUtils.toString(entidad);

        }catch (Exception e){
            result="POR FAVOR!! Verifique conexión a INTERNET"+e.toString();
        }
        return result;
    }

    /**
     * Same request as cancelar_servicio, differing only in the ACCION value.
     */
    public String cancelar_servicio_sistema(String id_servicio){
        String result="";
        try{
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url+"servicios.php");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("ACCION", "taxista_cancelar_servicio_sistema"));
            params.add(new BasicNameValuePair("id_servicio", id_servicio));
            httppost.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse resp = httpclient.execute(httppost);
            HttpEntity entidad = resp.getEntity();
            result = EntityUtils.toString(entidad);

        }catch (Exception e){
            result="POR FAVOR!! Verifique conexión a INTERNET"+e.toString();
        }
        return result;
    }

    public String location(String id_servicio, double latitude, double longitude){
        // As in servicios_disponibles, a failure leaves this default text in place and the
        // exception is dropped.
        String result = "POR FAVOR!! Verifique conexión a INTERNET";
        try{
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url+"servicios.php");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("ACCION", "insert_ubicacion_taxista"));
            params.add(new BasicNameValuePair("id_servicio", id_servicio));
            // String.valueOf renders a double such as -74.08 as "-74.08". Magnitudes below 0.001
            // come out in exponent form, e.g. 0.0001 becomes "1.0E-4". Field order in the form
            // does not matter.
            params.add(new BasicNameValuePair("longitude", String.valueOf(longitude)));
            params.add(new BasicNameValuePair("latitude", String.valueOf(latitude)));
            httppost.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse resp = httpclient.execute(httppost);
            HttpEntity entidad = resp.getEntity();
            result = EntityUtils.toString(entidad);

        }catch (Exception e){
        }
        return result;
    }
    /**
     * Reports the current position keyed by driver id rather than service id. actualizado is sent
     * as "true" or "false", and the response is logged at error level.
     */
    public String location_act(String id_taxista, double latitude, double longitude, boolean actualizado){
        String result = "";
        try{
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url+"servicios.php");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("ACCION", "insert_ubicacion_taxista_actual"));

            params.add(new BasicNameValuePair("id_taxista", id_taxista));
            params.add(new BasicNameValuePair("longitude", String.valueOf(longitude)));
            params.add(new BasicNameValuePair("latitude", String.valueOf(latitude)));
            params.add(new BasicNameValuePair("actualizado", String.valueOf(actualizado)));
            httppost.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse resp = httpclient.execute(httppost);
            HttpEntity entidad = resp.getEntity();
            result = EntityUtils.toString(entidad);
            Log.e("respuesta",""+result);
        }catch (Exception e){
            // This failure text has no exception detail, unlike most methods here.
            result="POR FAVOR!! Verifique conexión a INTERNET";
        }
        return result;
    }
    /**
     * The value passed as cedula is sent under taxista_codigo, so callers must supply whatever the
     * server expects under that key. The response is logged before it is returned.
     */
    public String cambiar_contrasena(String cedula, String clave, String clave_nueva) {
        String result = "";
        try{
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url+"usuarios.php");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("taxista_codigo", cedula));
            params.add(new BasicNameValuePair("clave", clave));
            params.add(new BasicNameValuePair("clave_nueva", clave_nueva));
            params.add(new BasicNameValuePair("ACCION", "actualizar_contrasena_taxista"));
            httppost.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse resp = httpclient.execute(httppost);
            HttpEntity entidad = resp.getEntity();
            result = EntityUtils.toString(entidad);
            Log.e("Respuesta",result);
        }catch (Exception e){
            result="POR FAVOR!! Verifique conexión de red Error: " + e;
        }
        return result;
    }
    /**
     * Asks the server to start password recovery for the given email address, using the
     * RecuperarClaveTaxista action.
     */
    public String cambio_contrasena (String correo) {
        String result = "";
        try{
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url+"usuarios.php");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("correo", correo));
            params.add(new BasicNameValuePair("ACCION", "RecuperarClaveTaxista"));
            httppost.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse resp = httpclient.execute(httppost);
            HttpEntity entidad = resp.getEntity();
            result = EntityUtils.toString(entidad);
        }catch (Exception e){
            result="POR FAVOR!! Verifique conexión de red Error: " + e;
        }
        return result;
    }

}
