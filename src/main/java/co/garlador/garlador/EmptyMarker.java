/*
 * Declares an empty class with no fields or methods of its own.
 */
package co.garlador.garlador;

class EmptyMarker {

}
