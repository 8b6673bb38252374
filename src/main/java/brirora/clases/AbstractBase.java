/*
 * Empty abstract base class with no fields or methods declared.
 */
package brirora.clases;

public abstract class AbstractBase {
}
