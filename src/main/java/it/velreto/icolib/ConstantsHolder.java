/*
 * Declares an empty final class with no members or behavior.
 */
package it.velreto.icolib;

public final class ConstantsHolder {

}
