/*
 * Holds shared string keys: the name of the private preferences file, the keys stored in it, and
 * two response field names.
 */
package co.com.allevo.gospecialconductor.utils;

public class ConstantsUtils {

    /**
     * Preferences file name; GcmIntentService opens it in private mode and reads ESTADO_APP from
     * it.
     */
    public static final String SHARED_PREFERENCES = "DATOS_USUARIO";
    public static final String ESTADO  = "ESTADO";
    public static final String CELULAR = "CELULAR";
    public static final String CLAVE = "CLAVE";
    public static final String NOMBRE = "NOMBRE";
    public static final String CEDULA = "CEDULA";
    public static final String CODIGO = "CODIGO";
    public static final String PLACA = "PLACA";
    public static final String TELEFONO = "TELEFONO";
    public static final String ESTADO_TRABAJO = "ESTADO_TRABAJO";
    public static final String ESTADO_APP = "ESTADO_APP";
    public static final String SUCCES = "succes";
    public static final String MESSAGE = "message";
}
