/*
 * Carries the row switches that Social puts in the "parametros" extra, which is why it implements
 * Serializable. PantallaSocial reads them back through the getters.
 */
package brirora.lib.social;

import java.io.Serializable;

/**
 * Qué filas muestra {@link PantallaSocial} (extra "parametros"). Por defecto, todas.
 */
public class ParametrosSociales implements Serializable {

    /**
     * All the switches start true, so a fresh instance shows every row.
     */
    private boolean mostrarValorar = true;
    private boolean mostrarMasApps = true;
    private boolean mostrarTellAFriend = true;
    private boolean mostrarContactMail = true;
    private boolean mostrarDiscord = true;
    private boolean mostrarFollowUs = true;

    public void setMostrarValorar(boolean mostrarValorar) {
        this.mostrarValorar = mostrarValorar;
    }

    public boolean isMostrarValorar() {
        return mostrarValorar;
    }

    public boolean isMostrarMasApps() {
        return mostrarMasApps;
    }

    public boolean isMostrarTellAFriend() {
        return mostrarTellAFriend;
    }

    public boolean isMostrarContactMail() {
        return mostrarContactMail;
    }

    public boolean isMostrarDiscord() {
        return mostrarDiscord;
    }

    public boolean isMostrarFollowUs() {
        return mostrarFollowUs;
    }
}
