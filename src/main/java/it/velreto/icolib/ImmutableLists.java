package it.velreto.icolib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class ImmutableLists {
  /** Creates an unmodifiable List containing the given elements; null elements are rejected. */
  public static List listOf(Object[] elements) {
    // A null array throws at elements.length. The copy keeps later writes to the array out of the
    // returned list.
    List list = new ArrayList(elements.length);
    for (Object element : elements) {
      list.add(Objects.requireNonNull(element));
    }
    return Collections.unmodifiableList(list);
  }
}
