package brirora.lib.notificaciones;

/**
 * Recordatorio que se publica tras unos días sin usar la app.
 */
public class NotificacionEvento {

    final String titulo;
    final String texto;
    final int dias;
    int icono;
    boolean repetible;

    /**
     * @param dias días sin usar la app tras los que se publica.
     */
    public NotificacionEvento(String titulo, String texto, int dias) {
        this.titulo = titulo;
        this.texto = texto;
        this.dias = dias;
    }

    /** Icono pequeño de la notificación. */
    public NotificacionEvento setIconoDentroNotificacion(int icono) {
        this.icono = icono;
        return this;
    }

    /** Con false se publica una sola vez; con true vuelve a su turno en cada vuelta. */
    public NotificacionEvento setRepetible(boolean repetible) {
        this.repetible = repetible;
        return this;
    }
}
