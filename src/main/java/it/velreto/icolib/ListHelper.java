package it.velreto.icolib;

import java.util.List;

public final class ListHelper {
    /**
     * Returns the list ImmutableLists.listOf builds from a one-element array holding _arg.
     */
    public static List toList(Object _arg) {
        return ImmutableLists.listOf(new Object[]{_arg});
    }
}
