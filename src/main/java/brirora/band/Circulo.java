/*
 * Stores a rectangle's bounds and tests whether a point lies strictly inside the rectangle's
 * inscribed ellipse, or in its right half.
 */
package brirora.band;

public class Circulo {
    int left, top, width, height;


    public Boolean PuntoDentroCirculo(int x, int y){
      float xc= x*1f; int w=width; int l=left; float yc= y*1f; int t=top ; int h=height;

// ecuación de la elipse inscrita en el rectángulo
        if (   (  (xc-(l+w/2f))*(xc-(l+w/2f))/(.5f*w*.5f*w)+ (yc-(t+h/2f))*(yc-(t+h/2f))/(.5f*h*.5f*h)  ) < 1  ){
                return true;
        }


        return false;
    }

    public Boolean esParteDerecha(int x, int y){
        // Integer division truncates the midpoint, so with left 0 and width 5, x 2 already counts
        // as right.
        if (x<(left+width/2))
            return false;
        else
            return true;


    }
}
