/*
 * Stand-in for the app's back end (usuarios.php and servicios.php), which can't be had here.
 * It runs in-process on a free loopback port, holds the drivers and services of datos.txt in
 * memory and does each action that HttpHelper sends on that state. usuarios.php replies start
 * with the UTF-8 byte-order mark, as the app expects; servicios.php replies are plain JSON.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackEnd {
    public static final String DATOS = "stubs/server/backend/datos.txt";

    public static class Taxista {
        public String codigo, cedula, clave, correo, nombres, celular, telefono, placa, estado, estadoTrabajo;
        public String gcm;
        public boolean sesion;
        public String latitude, longitude;
    }

    public static class Servicio {
        public String id, nombreUsuario, direccion, destino, propina, locInicio, codVerificacion;
        public String taxista, tiempoLlegada, latitude, longitude;
        public String estado = "libre";
        public final List<String> alertas = new ArrayList<String>();
    }

    public final Map<String, Taxista> taxistas = new LinkedHashMap<String, Taxista>();
    public final Map<String, Servicio> servicios = new LinkedHashMap<String, Servicio>();
    /** Each ACCION received, in order. */
    public final List<String> acciones = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    public BackEnd() throws IOException {
        for (String line : Files.readAllLines(Paths.get(DATOS), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("taxista")) {
                Taxista t = new Taxista();
                t.codigo = f[1];
                t.cedula = f[2];
                t.clave = f[3];
                t.correo = f[4];
                t.nombres = f[5];
                t.celular = f[6];
                t.telefono = f[7];
                t.placa = f[8];
                t.estado = f[9];
                t.estadoTrabajo = f[10];
                taxistas.put(t.codigo, t);
            } else if (f[0].equals("servicio")) {
                Servicio s = new Servicio();
                s.id = f[1];
                s.nombreUsuario = f[2];
                s.direccion = f[3];
                s.destino = f[4];
                s.propina = f[5];
                s.locInicio = f[6];
                s.codVerificacion = f[7];
                servicios.put(s.id, s);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/android/", this::handle);
        server.start();
    }

    /** The address HttpHelper is pointed at, through the "conductores.url" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/android/";
    }

    public void stop() {
        server.stop(0);
    }

    private Taxista taxistaPorCedula(String cedula) {
        for (Taxista t : taxistas.values()) {
            if (t.cedula.equals(cedula)) {
                return t;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"),
                        URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
            }
        }
        String accion = String.valueOf(form.get("ACCION"));
        acciones.add(accion);
        boolean usuarios = exchange.getRequestURI().getPath().endsWith("usuarios.php");
        String reply;
        try {
            synchronized (this) {
                reply = (usuarios ? usuarios(accion, form) : servicios(accion, form)).toString();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] json = reply.getBytes(StandardCharsets.UTF_8);
        byte[] bytes = json;
        if (usuarios) {
            bytes = new byte[json.length + 3];
            bytes[0] = (byte) 0xEF;
            bytes[1] = (byte) 0xBB;
            bytes[2] = (byte) 0xBF;
            System.arraycopy(json, 0, bytes, 3, json.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject reply(String key, boolean ok, String message) throws JSONException {
        return new JSONObject().put(key, String.valueOf(ok)).put("message", message);
    }

    private JSONObject usuarios(String accion, Map<String, String> form) throws JSONException {
        if (accion.equals("RecuperarClaveTaxista")) {
            for (Taxista t : taxistas.values()) {
                if (t.correo.equalsIgnoreCase(form.get("correo"))) {
                    return reply("success", true, "Su clave fue enviada al correo " + t.correo);
                }
            }
            return reply("success", false, "El correo no esta registrado");
        }
        if (accion.equals("login_taxista")) {
            Taxista t = taxistaPorCedula(form.get("cedula"));
            if (t == null) {
                return reply("succes", false, "El usuario no esta registrado");
            }
            if (!t.clave.equals(form.get("clave"))) {
                return reply("succes", false, "La clave no es correcta");
            }
            t.gcm = form.get("gcm");
            t.sesion = true;
            JSONObject user = new JSONObject().put("cod_usuario", t.codigo).put("nombres", t.nombres)
                    .put("celular", t.celular).put("telefono", t.telefono).put("cedula", t.cedula)
                    .put("estado", t.estado).put("placa", t.placa).put("estado_trabajo", t.estadoTrabajo);
            return reply("succes", true, "Bienvenido").put("user", user);
        }
        Taxista t = taxistas.get(form.containsKey("taxista_codigo") ? form.get("taxista_codigo") : form.get("codigo_taxista"));
        if (t == null) {
            return reply("succes", false, "El conductor no existe");
        }
        if (accion.equals("log_out_taxista")) {
            t.sesion = false;
            return reply("succes", true, "Sesion cerrada");
        }
        if (accion.equals("cambiar_estado_taxista")) {
            t.estadoTrabajo = form.get("estado_trabajo");
            return reply("succes", true, "Estado actualizado");
        }
        if (accion.equals("actualizar_contrasena_taxista")) {
            if (!t.clave.equals(form.get("clave"))) {
                return reply("succes", false, "La clave actual no es correcta");
            }
            t.clave = form.get("clave_nueva");
            return reply("succes", true, "Clave actualizada");
        }
        return reply("succes", false, "Accion desconocida: " + accion);
    }

    private JSONObject servicios(String accion, Map<String, String> form) throws JSONException {
        if (accion.equals("servicios_disponibles")) {
            JSONArray data = new JSONArray();
            for (Servicio s : servicios.values()) {
                if (s.estado.equals("libre")) {
                    data.put(new JSONObject().put("id_servicio", s.id).put("nombre_usuario", s.nombreUsuario)
                            .put("direccion", s.direccion).put("destino", s.destino)
                            .put("propina", s.propina).put("loc_inicio", s.locInicio));
                }
            }
            if (data.length() == 0) {
                return reply("succes", false, "No hay servicios disponibles");
            }
            return reply("succes", true, data.length() + " servicios disponibles").put("data", data);
        }
        if (accion.equals("insert_ubicacion_taxista_actual")) {
            Taxista t = taxistas.get(form.get("id_taxista"));
            if (t == null) {
                return reply("succes", false, "El conductor no existe");
            }
            t.latitude = form.get("latitude");
            t.longitude = form.get("longitude");
            return reply("succes", true, "Ubicacion actualizada");
        }
        Servicio s = servicios.get(form.get("id_servicio"));
        if (s == null) {
            return reply("succes", false, "El servicio no existe");
        }
        if (accion.equals("aceptar_servicio")) {
            Taxista t = taxistas.get(form.get("taxista_codigo"));
            if (t == null || !s.estado.equals("libre")) {
                return reply("succes", false, "El servicio ya fue tomado por otro conductor");
            }
            s.estado = "aceptado";
            s.taxista = t.codigo;
            s.tiempoLlegada = form.get("tiempo_llegada");
            return reply("succes", true, "Servicio aceptado");
        }
        if (accion.equals("alerta_servicio")) {
            s.alertas.add(form.get("mensaje"));
            return reply("succes", true, "Alerta enviada al pasajero");
        }
        if (accion.equals("codigo_verificacion")) {
            if (!s.codVerificacion.equals(form.get("cod_verificacion"))) {
                return reply("succes", false, "El codigo de verificacion no es correcto");
            }
            s.estado = "en curso";
            return reply("succes", true, "Servicio confirmado, buen viaje!");
        }
        if (accion.equals("terminar_servicio")) {
            s.estado = "terminado";
            return reply("succes", true, "Servicio terminado");
        }
        if (accion.equals("taxista_cancelar_servicio")) {
            s.estado = "libre";
            s.taxista = null;
            s.tiempoLlegada = null;
            return reply("succes", true, "El servicio quedo libre para otro conductor");
        }
        if (accion.equals("taxista_cancelar_servicio_sistema")) {
            s.estado = "cancelado";
            Taxista t = taxistas.get(s.taxista);
            if (t != null) {
                t.estadoTrabajo = "4";
            }
            return reply("succes", true, "Servicio cancelado, conductor bloqueado");
        }
        if (accion.equals("insert_ubicacion_taxista")) {
            s.latitude = form.get("latitude");
            s.longitude = form.get("longitude");
            return reply("succes", true, "Ubicacion guardada");
        }
        return reply("succes", false, "Accion desconocida: " + accion);
    }
}
