package brirora.band;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Esperas de las pruebas: el ejecutor de la app, los hilos y temporizadores reales y el hilo principal. */
final class Espera {

    /**
     * Deja correr el hilo principal hasta que se cumpla la condición (como mucho 15 s); su reloj
     * avanza con el real, para las animaciones y lo que se programa con retardo.
     */
    static void hasta(BooleanSupplier condicion) throws InterruptedException {
        long fin = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condicion.getAsBoolean()) return;
            assertTrue("no llega a cumplirse", System.currentTimeMillis() < fin);
            Thread.sleep(20);
        }
    }

    /** Deja correr el hilo principal durante ms de tiempo real. */
    static void ms(long ms) throws InterruptedException {
        long fin = System.currentTimeMillis() + ms;
        hasta(() -> System.currentTimeMillis() >= fin);
    }

    /** Espera a que el ejecutor de la app vacíe su cola, también lo que encola desde el hilo principal. */
    static void tareas() throws InterruptedException {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        for (int i = 0; i < 3; i++) {
            CountDownLatch hecho = new CountDownLatch(1);
            app.ejecutaTask(hecho::countDown);
            assertTrue(hecho.await(20, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** La primera vista del tipo dado en el árbol de raiz, o null. */
    static <T extends View> T primera(View raiz, Class<T> tipo) {
        if (tipo.isInstance(raiz)) return tipo.cast(raiz);
        if (raiz instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) raiz;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                T encontrada = primera(grupo.getChildAt(i), tipo);
                if (encontrada != null) return encontrada;
            }
        }
        return null;
    }
}
