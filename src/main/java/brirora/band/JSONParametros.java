package brirora.band;

/**
 * Parámetros de anuncios que manda el servidor de configuración (nodo "mensaje" de su JSON),
 * leídos con Gson. Los tiempos van en milisegundos y los anuncios de inicio y final son 0 o 1,
 * todo como texto; las redes son "ADMOB", "UNITY" o "FBAN".
 */
public class JSONParametros {

    private String tiempoSinAnuncios;
    private String tiempoSinAnunciosFinal;
    private String tiempoSinAnunciosInicial;
    private String primeraRed, segundaRed, terceraRed;
    private String primeraRedFinal, segundaRedFinal, terceraRedFinal;
    private String siAnuncioHome, siAnuncioFinal;
    private String urlImagenCross, urlCrossGP;

    public String dameTiempoSinAnuncios() { return tiempoSinAnuncios; }
    public String dameTiempoSinAnunciosFinal() { return tiempoSinAnunciosFinal; }
    public String dameTiempoSinAnunciosInicial() { return tiempoSinAnunciosInicial; }
    public String damePrimeraRed() { return primeraRed; }
    public String dameSegundaRed() { return segundaRed; }
    public String dameTerceraRed() { return terceraRed; }
    public String damePrimeraRedFinal() { return primeraRedFinal; }
    public String dameSegundaRedFinal() { return segundaRedFinal; }
    public String dameTerceraRedFinal() { return terceraRedFinal; }
    public String dameSiAnuncioHome() { return siAnuncioHome; }
    public String dameSiAnuncioFinal() { return siAnuncioFinal; }
    public String dameUrlImagenCross() { return urlImagenCross; }
    public String dameUrlCrossGP() { return urlCrossGP; }
}
