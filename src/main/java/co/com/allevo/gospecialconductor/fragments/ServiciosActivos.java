/*
 * Shows a driver the services available to them and lets them accept one. Once the host activity
 * exists, the user code is read from shared preferences and ConsultarServicios fetches the list in
 * the background. It fills six parallel lists and binds the addresses to a ListView. Tapping a row
 * copies that row's values into fields and asks for an arrival-time band, and AceptarServicio then
 * accepts the service and changes the driver's state before opening ContinuidadServicio. The
 * fields are the only link between the tasks and the listeners, so they have to be set in that
 * order.
 */
package co.com.allevo.gospecialconductor.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import co.com.allevo.gospecialconductor.ContinuidadServicio;
import co.com.allevo.gospecialconductor.R;
import co.com.allevo.gospecialconductor.helpers.HttpHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiciosActivos extends Fragment{

    /**
     * cod_usuario is set in onActivityCreated. The other three are overwritten on each row tap and
     * read later by AceptarServicio, so they always describe the most recently tapped row.
     */
    public String cod_usuario,id_servicio,nombre_cliente,direccion;

    /**
     * These are parallel lists filled in one loop, one entry per service in server order. Index i
     * of each list describes the same service, which lets one row position address all six.
     */
    public ArrayList<String>direcciones;
    public ArrayList<String>ids_servicios;
    public ArrayList<String>nombres;
    public ArrayList<String>destinos;
    public ArrayList<String>propinas;
    public ArrayList<String>loc_inicios;

    /**
     * These hold per-tap copies of the selected row; contentTitle packs three of them into a
     * single semicolon-separated string for ContinuidadServicio.
     */
    public String destino_sesleccionado,propina_sesleccionado,loc_de_inicio,contentTitle;

    public ListView list_servicios;


    public ServiciosActivos() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_servicios_activos, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SharedPreferences prefs = getActivity().getSharedPreferences("DATOS_USUARIO", Context.MODE_PRIVATE);
        // When the preference is missing the code becomes "defecto", and that text is sent to the
        // server as is.
        cod_usuario=prefs.getString("CODIGO", "defecto");

        // The query has to start after cod_usuario is assigned, because doInBackground reads the
        // field rather than a parameter.
        new ConsultarServicios().execute();
    }

    /**
     * Accepts the tapped service and, on success, switches the driver's state to "3" and opens the
     * ride screen. A new instance runs for each choice made in the arrival-time dialog.
     */
    public class AceptarServicio extends AsyncTask<String,Void,String> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // The dialog is created here on the UI thread and dismissed first in onPostExecute, so
            // it closes whether or not parsing succeeds.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Aceptando servicio");
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // params: {id_servicio, tiempo_llegada, cod_usuario}
            String tiempo_llegada = params[1];
            // Only params[1] is read. The service id and the user code come from the fragment
            // fields set by the last tap.
            String result = "";
            try {
                HttpHelper helper=new HttpHelper();
                result = helper.aceptar_servicio(id_servicio, cod_usuario, tiempo_llegada);
                // The state change is sent only when the acceptance response contains "true"
                // anywhere in its text. Result is then overwritten, so onPostExecute parses the
                // state-change response instead of the acceptance one.
                if (result.contains("true")){
                    result = helper.cambiar_estado(cod_usuario,"3");
                }
            }catch (Exception e){
                // HttpHelper returns network failures as text instead of throwing them, so this
                // branch catches only other exceptions. Either way the text is not JSON, so it
                // ends in the JSONException branch and the user sees no message.
                result = e.getMessage();
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            super.onPostExecute(result);
            try {
                // If the response contains that three-character sequence anywhere, the first three
                // characters are dropped before parsing.
                JSONObject jsonObject = new JSONObject(result.contains("ï»¿") ? result.substring(3) : result);
                String succes = jsonObject.getString("succes");
                if(succes.equals("true")){
                    String message = jsonObject.getString("message");

                    // The extras carry the client name as "setContentText", the address as
                    // "message", the service id as "tickerText" and the packed string as
                    // "contentTitle".
                    Intent continuar_servicio = new Intent(getActivity(), ContinuidadServicio.class);
                    continuar_servicio.putExtra("setContentText", nombre_cliente);
                    continuar_servicio.putExtra("message", direccion);
                    continuar_servicio.putExtra("tickerText", id_servicio);
                    continuar_servicio.putExtra("contentTitle", contentTitle);
                    startActivity(continuar_servicio);

                }else{
                    String message = jsonObject.getString("message");
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public class ConsultarServicios extends AsyncTask<String,Void,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            try {
                HttpHelper helper=new HttpHelper();
                result = helper.servicios_disponibles(cod_usuario);
            }catch (Exception e){
                // servicios_disponibles never throws and returns its fixed failure text instead.
                // That text, like this one, then fails JSON parsing in onPostExecute.
                result = e.getMessage() +";"+ e.getCause();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The fragment may have lost its view while the request ran.
            if (getView() == null) {
                return;
            }

            try {
                // The response needs string fields "succes" and "message" even on success, plus a
                // "data" array when succes is "true". If any key is missing, a JSONException skips
                // the rest.
                JSONObject jsonObject = new JSONObject(result);
                String succes = jsonObject.getString("succes");
                String message = jsonObject.getString("message");
                if(succes.equals("true")){
                    JSONArray jsondata = jsonObject.getJSONArray("data");

                    int i=jsondata.length();

                    // The fields are replaced before the loop. If an entry lacks one of the six
                    // keys, the loop stops with the lists only partly filled.
                    nombres = new ArrayList<String>();
                    direcciones = new ArrayList<String>();
                    ids_servicios = new ArrayList<String>();
                    destinos = new ArrayList<String>();
                    propinas = new ArrayList<String>();
                    loc_inicios = new ArrayList<String>();
                    for (int j=0; j<i; j++){
                        JSONObject data = jsondata.getJSONObject(j);
                        nombres.add(data.getString("nombre_usuario"));
                        direcciones.add(data.getString("direccion"));
                        ids_servicios.add(data.getString("id_servicio"));
                        destinos.add(data.getString("destino"));
                        propinas.add(data.getString("propina"));
                        loc_inicios.add(data.getString("loc_inicio"));
                    }

                    list_servicios = (ListView)getView().findViewById(R.id.list_servicios);

                    // Rows show only the addresses, each laid out with R.layout.items. An empty
                    // "data" array gives an empty list.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),R.layout.items, direcciones);
                    list_servicios.setAdapter(adapter);

                    list_servicios.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // One position indexes all six lists, which works only because the
                            // loop above filled them together.
                            id_servicio = ids_servicios.get(position).toString();

                            nombre_cliente = nombres.get(position).toString();

                            direccion = direcciones.get(position).toString();

                            destino_sesleccionado = destinos.get(position).toString();

                            propina_sesleccionado = propinas.get(position).toString();
                            loc_de_inicio = loc_inicios.get(position).toString();
                            // For example, loc_inicio "A", destino "B" and propina "2000" give
                            // "info;A;B;2000;", with a trailing semicolon.
                            contentTitle = "info;"+loc_de_inicio+";"+destino_sesleccionado+";"+propina_sesleccionado+";";

                            // The chosen label text itself, for example "de 5 a 10 MINUTOS", is
                            // sent as tiempo_llegada.
                            final String[] items = new String[] {
                                    "- 5 MINUTOS", "de 5 a 10 MINUTOS","de 10 a 15 MINUTOS"
                            };

                            AlertDialog.Builder dialog=new AlertDialog.Builder(getActivity());
                            dialog.setIcon(android.R.drawable.ic_dialog_info);
                            dialog.setTitle("");
                            // -1 preselects nothing. Each tap dismisses the dialog and starts a
                            // new AceptarServicio.
                            dialog.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int item){
                                String tiempo_llegar = items[item];
                                String[] params = {id_servicio, tiempo_llegar,cod_usuario};
                                dialog.dismiss();
                                new AceptarServicio().execute(params);
                                }
                            });
                            AlertDialog alert = dialog.create();
                            alert.show();
                        }
                    });

                }else{
                    // On failure only the server message is logged, and the list stays as it was.
                    Log.d("JSONObject",message+"");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
