package brirora.band;

/**
 * Zona rectangular de toque: a = izquierda, b = arriba, c = ancho, d = alto. Los bordes quedan
 * fuera (comparaciones estrictas).
 */
public class Cuadrado {
    int a, b, c, d;
    int e; // quinto valor del constructor (las llamadas pasan siempre 0)

    public Cuadrado(int a, int b, int c, int d, int e) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
    }

    public boolean puntoDentroCuadrado(int x, int y) {
        return x > a && x < a + c && y > b && y < b + d;
    }
}
