package brirora.lib.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Abre {@link PantallaSocial} y los enlaces externos de la librería social.
 */
public class Social {

    /** Recibe los errores de la librería (p. ej. para informarlos como no fatales). */
    public interface ReportaError {
        void reporta(String mensaje, Throwable error);
    }

    private static ReportaError reportaError;

    private final Activity activity;
    private final ParametrosSociales parametros;
    private final String clave;

    /**
     * @param clave extra con el que la pantalla devuelve true si se pulsa valorar.
     */
    public Social(Activity activity, ParametrosSociales parametros, String clave) {
        this.activity = activity;
        this.parametros = parametros;
        this.clave = clave;
    }

    public void muestraSocial(int requestCode) {
        Intent intent = new Intent(activity, PantallaSocial.class);
        intent.putExtra("clave", clave);
        intent.putExtra("parametros", parametros);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void setReportaError(ReportaError reporta) {
        reportaError = reporta;
    }

    /** Abre url fuera de la app; si no se puede, lo informa con el origen. */
    public static void openUrl(Activity activity, String url, String origen) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            if (reportaError != null) reportaError.reporta(origen + ": no se pudo abrir " + url, e);
        }
    }
}
