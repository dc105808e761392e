/*
 * An empty final class with no members; nothing in it runs.
 */
package it.velreto.icolib;

public final class IcoNullHelper {

}
