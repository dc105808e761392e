package it.velreto.icolib;

public final class IcoAssert {

    /** Throws when the condition is false. */
    public static void check(boolean condition) {
        if (!condition) throw new AssertionError();
    }
}
