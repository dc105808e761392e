/*
 * Exposes a setEnabled call that accepts a flag and does nothing.
 */
package it.velreto.icolib;

public class BillingStub
{
    public static void setEnabled( boolean _state )
    {
    }
}
