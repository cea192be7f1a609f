/* Stand-in for the ACS reader SDK (not served): the error a reader operation fails with. */
package com.acs.smartcard;

public class ReaderException extends Exception {
    public ReaderException(String message) {
        super(message);
    }
}
