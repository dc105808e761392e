/*
 * Checked exception that carries an integer code.
 */
package it.velreto.icolib;

public class IcoException extends Exception {

  public int code;

  public IcoException(int code) {
    this.code = code;
  }
}
