/*
 * A Closer that also takes strings through Write and two no-argument notifications.
 */
package com.zensatec.deuspos.terminalhand;

public interface CodeConsumer extends Closer {
    void Write(String s);
    void Presented();
    void Gone();
}
