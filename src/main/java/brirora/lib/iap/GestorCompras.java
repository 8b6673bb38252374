/*
 * Handles the single premium in-app purchase through Play Billing, as a singleton that init builds
 * and get returns. Store access is lazy: conecta queues work until the billing connection is set
 * up, then runs it, or on failure answers any pending check with SIN_RESPUESTA. Each purchase
 * query, and each OK purchase update that includes a paid premium purchase, goes through procesa,
 * which acknowledges paid premium purchases, and aplicaDerechos, which sets the in-memory flag,
 * writes the preference, may revoke with a stored notice and tells the listener. Cached product
 * details feed the price, the discount offer and the purchase flow. Listener calls are routed
 * through enPrincipal onto the main thread.
 */
package brirora.lib.iap;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import brirora.lib.iap.callbacks.OnResultadoCompra;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Compra premium con Google Play Billing. El estado premium sale solo de lo que responde la
 * tienda: {@link #esPremium()} y la preferencia del config se ponen con cada consulta de compras.
 * Los avisos a la app llegan en el hilo principal.
 */
public class GestorCompras implements PurchasesUpdatedListener {

    /** Cambio de derechos premium; origen dice que consulta lo trajo ("arranque", "compra", ...). */
    public interface OnEstadoDerechos {
        /**
         * origen is one of "arranque", "refresco", "restaurar" or "compra", set by the call that
         * triggered the query.
         */
        void onEstadoDerechos(String origen, boolean conDerechos);
    }

    /** Respuesta de {@link #compruebaCompras}: RESTAURADA, RETIRADA, NADA_QUE_RESTAURAR o SIN_RESPUESTA. */
    public interface OnComprobacion {
        void onResultado(int estado);
    }

    /**
     * The first three are chosen in consultaCompras. SIN_RESPUESTA is sent when the store query
     * fails or the connection cannot be set up.
     */
    public static final int RESTAURADA = 0;
    public static final int RETIRADA = 1;
    public static final int NADA_QUE_RESTAURAR = 2;
    public static final int SIN_RESPUESTA = -1;

    /** Fase en que fallo una compra (segundo argumento de onError). */
    public static final int FASE_LANZAMIENTO = 1;
    /**
     * Used for failures that arrive in onPurchasesUpdated. FASE_LANZAMIENTO covers a store that is
     * not ready and a launchBillingFlow call that fails.
     */
    public static final int FASE_COMPRA = 2;

    /**
     * Replaced on every init call, so a later init drops the earlier client and its listeners.
     */
    private static GestorCompras instancia;

    private final ComprasConfig config;
    private final SharedPreferences prefs;
    private final BillingClient cliente;
    private final Handler principal = new Handler(Looper.getMainLooper());
    /**
     * Work waiting for the connection. It is guarded by its own lock together with conectando.
     */
    private final List<Runnable> alConectar = new ArrayList<>();
    /**
     * Starts false whatever the saved preference says, and changes only when aplicaDerechos runs
     * after a store answer.
     */
    private volatile boolean premium = false;
    /**
     * Null until consultaProducto gets a non-empty answer. While it is null, there is no price
     * from the store, no offer and no purchase.
     */
    private volatile ProductDetails detalles;
    private boolean conectando = false;
    private OnEstadoDerechos onEstadoDerechos;
    private OnResultadoCompra onResultadoCompra;
    /**
     * Single slot: a second compruebaCompras overwrites the first, and the first is never
     * answered.
     */
    private OnComprobacion comprobacion;

    private GestorCompras(Application app, ComprasConfig config) {
        this.config = config;
        this.prefs = app.getSharedPreferences(config.ficheroPreferencias, Context.MODE_PRIVATE);
        // This object is the purchase listener, so results of the billing flow arrive in
        // onPurchasesUpdated. Pending purchases are enabled for one-time products.
        this.cliente = BillingClient.newBuilder(app)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    public static synchronized void init(Application app, ComprasConfig config) {
        instancia = new GestorCompras(app, config);
    }

    public static GestorCompras get() {
        if (instancia == null) {
            // Every other method needs an instance, so init must come first.
            throw new IllegalStateException("GestorCompras.init(app, config) no llamado todavía.");
        }
        return instancia;
    }

    /** Conecta con la tienda si hace falta y consulta el producto y las compras. */
    public void arranca() {
        // Product details and purchases are queried separately and may answer in either order.
        conecta(() -> {
            consultaProducto();
            consultaCompras("arranque");
        });
    }

    /** Vuelve a consultar las compras (p. ej. al volver a la app). */
    public void refresca() {
        conecta(() -> consultaCompras("refresco"));
    }

    public boolean esPremium() {
        return premium;
    }

    /** Conectado y con el precio del producto ya recibido. */
    public boolean estaListo() {
        // Needs both a live connection and a base offer from the loaded details.
        return cliente.isReady() && ofertaBase() != null;
    }

    /** Precio de la compra premium; el ultimo guardado mientras la tienda no lo de. */
    public String precio() {
        OneTimePurchaseOfferDetails base = ofertaBase();
        // Falls back to the price saved by consultaProducto while no details are loaded.
        return base != null ? base.getFormattedPrice() : prefs.getString(config.clavePrecio, "");
    }

    /** Oferta con descuento vigente, o null. */
    public OfertaCompra ofertaActiva() {
        ProductDetails d = detalles;
        if (d == null || d.getOneTimePurchaseOfferDetailsList() == null) return null;
        // Returns the first offer with discount info whose time window has not ended. An offer
        // with no window counts as running and reports fin 0. For example, an end time one second
        // in the past is skipped.
        for (OneTimePurchaseOfferDetails o : d.getOneTimePurchaseOfferDetailsList()) {
            if (o.getDiscountDisplayInfo() == null) continue;
            Long fin = o.getValidTimeWindow() != null ? o.getValidTimeWindow().getEndTimeMillis() : null;
            if (fin != null && fin <= System.currentTimeMillis()) continue;
            Integer porcentaje = o.getDiscountDisplayInfo().getPercentageDiscount();
            // A missing percentage becomes 0.
            return new OfertaCompra(o.getFormattedPrice(), precio(), porcentaje != null ? porcentaje : 0,
                    fin != null ? fin : 0L, o.getOfferId(), o.getOfferToken());
        }
        return null;
    }

    /** Lanza la compra premium (con la oferta vigente si la hay); el resultado llega a los listeners. */
    public void compraPremium(Activity actividad) {
        OneTimePurchaseOfferDetails base = ofertaBase();
        // Starts connecting and reports the error at once. The caller has to ask again once the
        // store is ready.
        if (!cliente.isReady() || base == null) {
            arranca();
            avisaError(BillingResponseCode.SERVICE_DISCONNECTED, FASE_LANZAMIENTO, "La tienda no está lista.");
            return;
        }
        OfertaCompra oferta = ofertaActiva();
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(detalles)
                                .setOfferToken(oferta != null ? oferta.token : base.getOfferToken())
                                .build()))
                .build();
        BillingResult resultado = cliente.launchBillingFlow(actividad, params);
        // Only a launch failure is handled here. The outcome of the flow itself arrives later in
        // onPurchasesUpdated.
        if (resultado.getResponseCode() != BillingResponseCode.OK) fallo(resultado, FASE_LANZAMIENTO);
    }

    @Override
    public void onPurchasesUpdated(BillingResult resultado, List<Purchase> compras) {
        // Any non-OK code, including a user cancel, goes to fallo with FASE_COMPRA.
        if (resultado.getResponseCode() != BillingResponseCode.OK) {
            fallo(resultado, FASE_COMPRA);
            return;
        }
        if (compras == null) return;
        // A paid premium purchase grants rights with origin "compra" before completion is
        // reported.
        if (procesa(compras)) {
            aplicaDerechos(true, "compra");
            enPrincipal(() -> {
                if (onResultadoCompra != null) onResultadoCompra.onCompletada(null);
            });
        } else if (hayPendiente(compras)) {
            // Pending is reported only when no paid premium purchase is in the list.
            enPrincipal(() -> {
                if (onResultadoCompra != null) onResultadoCompra.onPendiente(resultado.getDebugMessage());
            });
        }
    }

    public void setOnEstadoDerechos(OnEstadoDerechos listener) {
        onEstadoDerechos = listener;
    }

    public void setOnResultadoCompra(OnResultadoCompra listener) {
        onResultadoCompra = listener;
    }

    /** Suelta los listeners puestos por esta actividad cuando se destruye. */
    public void ataListenersA(Activity actividad) {
        // Activities that are not a LifecycleOwner are not tracked, and their listeners stay set.
        if (!(actividad instanceof LifecycleOwner)) return;
        // The current listeners are captured. On destroy, each one is cleared only if it is still
        // the same, so one set later by another activity survives.
        OnEstadoDerechos derechos = onEstadoDerechos;
        OnResultadoCompra resultado = onResultadoCompra;
        ((LifecycleOwner) actividad).getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                if (onEstadoDerechos == derechos) onEstadoDerechos = null;
                if (onResultadoCompra == resultado) onResultadoCompra = null;
            }
        });
    }

    /** El premium se retiro y la app aun no lo ha avisado. */
    public boolean hayAvisoDeRetirada() {
        // Set by aplicaDerechos when it revokes premium, and cleared by confirmaAvisoRetirada or
        // by a later grant.
        return prefs.getBoolean(claveAvisoRetirada(), false);
    }

    public void confirmaAvisoRetirada() {
        prefs.edit().remove(claveAvisoRetirada()).apply();
    }

    /** Restaurar compras: pregunta a la tienda y responde una sola vez. */
    public void compruebaCompras(OnComprobacion respuesta) {
        // avisaComprobacion empties the slot, so this answer is delivered at most once.
        comprobacion = respuesta;
        conecta(() -> consultaCompras("restaurar"));
    }

    /** La respuesta pendiente de compruebaCompras ya no se entrega. */
    public void cancelaComprobacion() {
        comprobacion = null;
    }

    // ── Internos ──

    private void conecta(Runnable alEstar) {
        // Already connected: the work runs at once, on the caller's thread.
        if (cliente.isReady()) {
            alEstar.run();
            return;
        }
        // Every caller queues its work, but only the first starts a connection. The rest wait for
        // the same setup result.
        synchronized (alConectar) {
            alConectar.add(alEstar);
            if (conectando) return;
            conectando = true;
        }
        cliente.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult resultado) {
                List<Runnable> pendientes;
                synchronized (alConectar) {
                    conectando = false;
                    // Copied and cleared under the lock, then run outside it, so queued work can
                    // call conecta again.
                    pendientes = new ArrayList<>(alConectar);
                    alConectar.clear();
                }
                // On a failed setup, the queued work is dropped and only a pending check is
                // answered.
                if (resultado.getResponseCode() == BillingResponseCode.OK) {
                    for (Runnable r : pendientes) r.run();
                } else {
                    Log.w("GestorCompras", "Tienda no disponible: " + resultado.getDebugMessage());
                    avisaComprobacion(SIN_RESPUESTA);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // La siguiente llamada vuelve a conectar.
                synchronized (alConectar) {
                    // Allows the next conecta to start a new connection. Any work still queued
                    // runs when that setup succeeds.
                    conectando = false;
                }
            }
        });
    }

    private void consultaProducto() {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(config.productoPremium)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()))
                .build();
        cliente.queryProductDetailsAsync(params, (resultado, respuesta) -> {
            // On an error or an empty list, detalles keeps its previous value.
            if (resultado.getResponseCode() != BillingResponseCode.OK || respuesta.getProductDetailsList().isEmpty()) {
                Log.w("GestorCompras", "Sin detalles de " + config.productoPremium + ": " + resultado.getDebugMessage());
                return;
            }
            // Only one product is queried, so the first entry is the premium product.
            detalles = respuesta.getProductDetailsList().get(0);
            OneTimePurchaseOfferDetails base = ofertaBase();
            // Saved so that precio() still has a value when the store cannot be reached.
            if (base != null) prefs.edit().putString(config.clavePrecio, base.getFormattedPrice()).apply();
        });
    }

    private void consultaCompras(String origen) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        cliente.queryPurchasesAsync(params, (resultado, compras) -> {
            if (resultado.getResponseCode() != BillingResponseCode.OK) {
                Log.w("GestorCompras", "Sin respuesta de compras: " + resultado.getDebugMessage());
                avisaComprobacion(SIN_RESPUESTA);
                return;
            }
            boolean conDerechos = procesa(compras);
            boolean retirado = aplicaDerechos(conDerechos, origen);
            // A paid purchase gives RESTAURADA. No purchase with premium revoked gives RETIRADA.
            // Anything else gives NADA_QUE_RESTAURAR.
            avisaComprobacion(conDerechos ? RESTAURADA : retirado ? RETIRADA : NADA_QUE_RESTAURAR);
        });
    }

    /** true si entre las compras esta la premium pagada; reconoce las que falten por reconocer. */
    private boolean procesa(List<Purchase> compras) {
        boolean pagada = false;
        for (Purchase p : compras) {
            // Skips other products and any purchase that is not PURCHASED, such as a pending one.
            if (!p.getProducts().contains(config.productoPremium)
                    || p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            pagada = true;
            if (!p.isAcknowledged()) {
                // Sin reconocer, la tienda la devuelve a los tres dias.
                cliente.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(p.getPurchaseToken()).build(), r -> {
                    if (r.getResponseCode() != BillingResponseCode.OK) {
                        Log.w("GestorCompras", "No se pudo reconocer la compra: " + r.getDebugMessage());
                    }
                });
            }
        }
        return pagada;
    }

    private boolean hayPendiente(List<Purchase> compras) {
        for (Purchase p : compras) {
            if (p.getProducts().contains(config.productoPremium)
                    && p.getPurchaseState() == Purchase.PurchaseState.PENDING) return true;
        }
        return false;
    }

    /**
     * Pone el estado premium que ha dicho la tienda. Sin la compra, el premium guardado se retira
     * si el config lo pide, y queda un aviso para la app. Devuelve true si se ha retirado.
     */
    private boolean aplicaDerechos(boolean conDerechos, String origen) {
        boolean antes = premium;
        boolean guardado = prefs.getBoolean(config.clavePremium, false);
        // Revoked only when the store lacks the purchase, the saved flag is true and the config
        // allows it. With revocaSiNoEsSuya false, the in-memory flag turns false but the
        // preference stays true.
        boolean retirado = !conDerechos && guardado && config.revocaSiNoEsSuya;
        premium = conDerechos;
        if (conDerechos) {
            // A grant also clears any old revocation notice.
            prefs.edit().putBoolean(config.clavePremium, true).remove(claveAvisoRetirada()).apply();
        } else if (retirado) {
            prefs.edit().putBoolean(config.clavePremium, false).putBoolean(claveAvisoRetirada(), true).apply();
        }
        // Also notifies on revocation when nothing changed in memory. For example, at startup
        // premium is false: with a saved true and no purchase, antes and conDerechos are both
        // false but retirado is true.
        if (antes != conDerechos || retirado) {
            enPrincipal(() -> {
                if (onEstadoDerechos != null) onEstadoDerechos.onEstadoDerechos(origen, conDerechos);
            });
        }
        return retirado;
    }

    private void fallo(BillingResult resultado, int fase) {
        int codigo = resultado.getResponseCode();
        // A user cancel reaches only onCancelada, never onError.
        if (codigo == BillingResponseCode.USER_CANCELED) {
            enPrincipal(() -> {
                if (onResultadoCompra != null) onResultadoCompra.onCancelada();
            });
            return;
        }
        // Ya era suya: se recupera consultando las compras.
        if (codigo == BillingResponseCode.ITEM_ALREADY_OWNED) refresca();
        avisaError(codigo, fase, resultado.getDebugMessage());
    }

    private void avisaError(int codigo, int fase, String mensaje) {
        enPrincipal(() -> {
            if (onResultadoCompra != null) onResultadoCompra.onError(codigo, fase, mensaje);
        });
    }

    private void avisaComprobacion(int estado) {
        // Read and cleared before posting, so a later answer finds no listener.
        OnComprobacion respuesta = comprobacion;
        comprobacion = null;
        if (respuesta != null) enPrincipal(() -> respuesta.onResultado(estado));
    }

    // Oferta sin descuento (el precio normal); si no la hay, la primera.
    private OneTimePurchaseOfferDetails ofertaBase() {
        ProductDetails d = detalles;
        List<OneTimePurchaseOfferDetails> ofertas = d != null ? d.getOneTimePurchaseOfferDetailsList() : null;
        if (ofertas == null || ofertas.isEmpty()) return null;
        for (OneTimePurchaseOfferDetails o : ofertas) {
            // Prefers the offer without discount info, which carries the normal price.
            if (o.getDiscountDisplayInfo() == null) return o;
        }
        return ofertas.get(0);
    }

    private String claveAvisoRetirada() {
        // Derived from the premium key, e.g. the default "isPremium" gives "isPremium_retirado".
        return config.clavePremium + "_retirado";
    }

    private void enPrincipal(Runnable r) {
        // Runs inline when already on the main thread, so ordering matches the call order there.
        // Otherwise it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else principal.post(r);
    }
}
