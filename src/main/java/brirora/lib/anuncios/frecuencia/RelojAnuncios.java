/*
 * Keeps full-screen ad timestamps in the "anuncios_lib" preferences and answers whether enough
 * time has passed to show an app-open ad or an interstitial. The constructor seeds those
 * timestamps once from the app's own "Preferencias" store, and then the marca* methods write them
 * while the puede*, haPasado* and tiempoDesde* methods read them. "ultimo_fullscreen" is shared by
 * every ad type and acts as the global clock, while "ultimo_appopen" and "ultimo_intersticial"
 * track each type on its own. A separate counter with its own activity stamp counts interstitials
 * per session and resets after a period of inactivity.
 */
package brirora.lib.anuncios.frecuencia;

import android.content.Context;
import android.content.SharedPreferences;

import brirora.lib.anuncios.Registro;
import brirora.lib.anuncios.TiempoDebug;

public class RelojAnuncios {
    private final Context appContext;

    public RelojAnuncios(Context context) {
        appContext = context.getApplicationContext();
        // Runs before any read so that "primera_ejecucion" is stored; until it is,
        // primeraEjecucion() returns the current time and every first-run window measures zero
        // elapsed time.
        migrarDesdePrefs();
    }

    /**
     * Siembra una sola vez las marcas propias de la libreria a partir del
     * ultimo anuncio guardado por la app en "Preferencias".
     * Idempotente (centinela).
     */
    private void migrarDesdePrefs() {
        SharedPreferences mio = prefs();
        // The sentinel makes the seeding run at most once, so later app values never overwrite the
        // library's own timestamps.
        if (mio.getBoolean("migrado_desde_app", false)) return;

        long ultimoApp = appContext
                .getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                .getLong("tiempo_anuncio", 0L);

        // Math.max turns a negative stored value into 0, so nuncaMostrado() still reports that no
        // ad has been shown.
        mio.edit()
                .putLong("ultimo_fullscreen", Math.max(ultimoApp, 0L))
                .putLong("primera_ejecucion", System.currentTimeMillis())
                .putBoolean("migrado_desde_app", true)
                .apply();
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences("anuncios_lib", Context.MODE_PRIVATE);
    }

    private boolean puedeMostrarPorClave(
            String claveUltimo,
            long tiempoReinicioMs,
            long tiempoInicialMs,
            long esperaMinimaMs) {
        // All three waits go through TiempoDebug.aplica before any comparison, so the checks below
        // use its results rather than the raw arguments.
        tiempoReinicioMs = TiempoDebug.aplica(tiempoReinicioMs);
        tiempoInicialMs = TiempoDebug.aplica(tiempoInicialMs);
        esperaMinimaMs = TiempoDebug.aplica(esperaMinimaMs);

        // With no minimum wait, claveUltimo is ignored and only the global "ultimo_fullscreen"
        // clock decides.
        if (esperaMinimaMs <= 0) {
            if (tiempoInicialMs > 0 && nuncaMostrado()) {
                // Ventana inicial contada desde la primera ejecucion.
                return (System.currentTimeMillis() - primeraEjecucion()) > tiempoInicialMs;
            }
            return haPasado(tiempoReinicioMs);
        }

        long ultimoGlobal = prefs().getLong("ultimo_fullscreen", 0L);
        // The minimum wait applies across ad types: with esperaMinimaMs 30000 and an interstitial
        // 10 s ago, an app-open ad is refused even if its own key is old.
        if (ultimoGlobal > 0L && (System.currentTimeMillis() - ultimoGlobal) <= esperaMinimaMs) {
            return false;
        }

        long ultimoClave = prefs().getLong(claveUltimo, 0L);
        // This type has never been shown, so the wait counts from first run: with tiempoInicialMs
        // 60000 and first run 90 s ago, 90000 > 60000 allows it.
        if (ultimoClave <= 0L) {
            if (tiempoInicialMs > 0) {
                return (System.currentTimeMillis() - primeraEjecucion()) > tiempoInicialMs;
            }
            return (System.currentTimeMillis() - primeraEjecucion()) > tiempoReinicioMs;
        }

        // The comparison is strict, so an elapsed time exactly equal to the wait still refuses.
        return (System.currentTimeMillis() - ultimoClave) > tiempoReinicioMs;
    }

    public void PonTiempoUltimoAnuncio() {
        Registro.log("RELOJ: marcado ANUNCIO (generico, desde la app)");
        prefs().edit().putLong("ultimo_fullscreen", System.currentTimeMillis()).apply();
    }

    public int cuentaIntersticialSesion() {
        SharedPreferences p = prefs();
        // Counting an interstitial also refreshes the activity stamp that
        // intersticialesSesionYMarca uses to detect a new session.
        int n = p.getInt("inters_sesion", 0) + 1;
        p.edit().putInt("inters_sesion", n)
                .putLong("ultima_actividad_sesion", System.currentTimeMillis())
                .apply();
        return n;
    }

    public long esperaAppOpenGuardada(long porDefecto) {
        return prefs().getLong("espera_appopen", porDefecto);
    }

    public long esperaBaseGuardada(long porDefecto) {
        return prefs().getLong("espera_base", porDefecto);
    }

    public long esperaInicialGuardada(long porDefecto) {
        return prefs().getLong("espera_inicial", porDefecto);
    }

    public void guardaTiempos(long base, long appOpen, long inicial) {
        SharedPreferences.Editor e = prefs().edit();
        // A value of zero or less is skipped and the earlier stored value stays, so the
        // esperas*Guardada getters keep returning it, or their default if nothing was ever stored.
        if (base > 0) e.putLong("espera_base", base);
        if (appOpen > 0) e.putLong("espera_appopen", appOpen);
        if (inicial > 0) e.putLong("espera_inicial", inicial);
        e.apply();
    }

    public boolean haPasado(long tiempoReinicioMs) {
        return tiempoDesdeUltimoAnuncio() > tiempoReinicioMs;
    }

    public boolean haPasadoConVentanaInicial(long tiempoReinicioMs, long tiempoInicialMs) {
        if (tiempoInicialMs > 0 && nuncaMostrado()) {
            return (System.currentTimeMillis() - primeraEjecucion()) > tiempoInicialMs;
        }
        return haPasado(tiempoReinicioMs);
    }

    public int intersticialesSesionYMarca(long cortePasivoMs) {
        SharedPreferences p = prefs();
        cortePasivoMs = TiempoDebug.aplica(cortePasivoMs);
        long ahora = System.currentTimeMillis();
        long ultima = p.getLong("ultima_actividad_sesion", 0L);
        int numero = p.getInt("inters_sesion", 0);
        // The very first call (ultima 0) never resets the count. A zero cut disables resets, and a
        // stamp in the future also starts a new session: with a cut of 600000 and 700000 ms of
        // inactivity, the count goes back to 0.
        boolean sesionNueva = ultima > 0L
                && cortePasivoMs > 0
                && ((ahora - ultima) > cortePasivoMs || ultima > ahora);
        if (sesionNueva) {
            if (numero > 0) {
                Registro.log("SESION nueva: %s sin interaccion (corte %s). Contador %d -> 0",
                        Registro.seg(ahora - ultima), Registro.seg(cortePasivoMs), numero);
            }
            p.edit().putInt("inters_sesion", 0)
                    .putLong("ultima_actividad_sesion", ahora)
                    .apply();
            return 0;
        }
        // Only the activity stamp moves here; the count itself grows only in
        // cuentaIntersticialSesion.
        p.edit().putLong("ultima_actividad_sesion", ahora).apply();
        return numero;
    }

    public void marcaAppOpen() {
        Registro.log("RELOJ: marcado APP OPEN");
        long ahora = System.currentTimeMillis();
        // Writing the global key as well makes an app-open ad count toward the minimum wait that
        // interstitials check.
        prefs().edit()
                .putLong("ultimo_fullscreen", ahora)
                .putLong("ultimo_appopen", ahora)
                .apply();
    }

    public void marcaIntersticial() {
        Registro.log("RELOJ: marcado INTERSTICIAL");
        long ahora = System.currentTimeMillis();
        prefs().edit()
                .putLong("ultimo_fullscreen", ahora)
                .putLong("ultimo_intersticial", ahora)
                .apply();
    }

    public void marcaPromoPropia() {
        Registro.log("RELOJ: marcada PROMO PROPIA (no afecta a los anuncios)");
        // Only "ultima_promo_propia" is written, so this affects tiempoDesdeUltimaInterrupcion but
        // no ad gate.
        prefs().edit().putLong("ultima_promo_propia", System.currentTimeMillis()).apply();
    }

    public boolean nuncaMostrado() {
        return prefs().getLong("ultimo_fullscreen", 0L) <= 0L;
    }

    public boolean nuncaMostradoAppOpen() {
        return prefs().getLong("ultimo_appopen", 0L) <= 0L;
    }

    public boolean nuncaMostradoIntersticial() {
        return prefs().getLong("ultimo_intersticial", 0L) <= 0L;
    }

    public long primeraEjecucion() {
        // With no stored value this returns the current time, and any elapsed time measured from
        // it is about 0.
        return prefs().getLong("primera_ejecucion", System.currentTimeMillis());
    }

    public boolean puedeAppOpen(long esperaRegularMs, long esperaInicialMs, long esperaMinimaMs) {
        return puedeMostrarPorClave("ultimo_appopen", esperaRegularMs, esperaInicialMs, esperaMinimaMs);
    }

    public boolean puedeIntersticial(long esperaRegularMs, long esperaInicialMs, long esperaMinimaMs) {
        return puedeMostrarPorClave("ultimo_intersticial", esperaRegularMs, esperaInicialMs, esperaMinimaMs);
    }

    public long tiempoDesdeUltimaInterrupcion() {
        SharedPreferences p = prefs();
        long ultimoAnuncio = p.getLong("ultimo_fullscreen", 0L);
        if (ultimoAnuncio <= 0L) ultimoAnuncio = primeraEjecucion();
        long ultimaPromo = p.getLong("ultima_promo_propia", 0L);
        // The later of the last ad (or first run) and the last own promo counts as the latest
        // interruption.
        return System.currentTimeMillis() - Math.max(ultimoAnuncio, ultimaPromo);
    }

    public long tiempoDesdeUltimoAnuncio() {
        long ultimo = prefs().getLong("ultimo_fullscreen", 0L);
        if (ultimo <= 0L) ultimo = primeraEjecucion();
        return System.currentTimeMillis() - ultimo;
    }

    public long tiempoDesdeUltimoAppOpen() {
        long ultimo = prefs().getLong("ultimo_appopen", 0L);
        if (ultimo <= 0L) ultimo = primeraEjecucion();
        return System.currentTimeMillis() - ultimo;
    }

    public long tiempoDesdeUltimoIntersticial() {
        long ultimo = prefs().getLong("ultimo_intersticial", 0L);
        if (ultimo <= 0L) ultimo = primeraEjecucion();
        return System.currentTimeMillis() - ultimo;
    }
}
