/*
 * Declares an empty final class with no members.
 */
package it.velreto.icolib;

public final class IcoUtils {
}
