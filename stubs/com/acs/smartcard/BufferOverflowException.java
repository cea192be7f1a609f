/* Stand-in for the ACS reader SDK (not served): a response that does not fit its buffer. */
package com.acs.smartcard;

public class BufferOverflowException extends ReaderException {
    public BufferOverflowException(String message) {
        super(message);
    }
}
