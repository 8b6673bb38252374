/*
 * Declares an empty class with no fields or methods.
 */
package brirora.clases;

public class Midi {
}
