/*
 * Wraps one object in an unmodifiable one-element list, rejecting null.
 */
package it.velreto.icolib;

import java.util.List;

public final class SingleLists {

  public static List of(Object o) {
    return ImmutableLists.listOf(new Object[]{o});
  }
}
