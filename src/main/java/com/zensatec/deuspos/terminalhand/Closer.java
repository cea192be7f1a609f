/*
 * A single-method contract for anything that can be shut down through Close.
 */
package com.zensatec.deuspos.terminalhand;

public interface Closer {
    void Close();
}
