package it.velreto.icolib;

import java.util.List;

public final class ListHelper {
    /**
     * Returns the list ArrayUtil.listOf builds from a one-element array holding _arg.
     */
    public static List toList(Object _arg) {
        return ArrayUtil.listOf(new Object[]{_arg});
    }
}
