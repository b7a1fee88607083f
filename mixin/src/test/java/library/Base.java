/*
 * Empty superclass in its own package, which the fixture mixin extends.
 */
package library;

public class Base {
}
