/* Stand-in for the vpos terminal SDK (not served): the contactless reader's low-level calls. */
package vpos.apipackage;

public class Picc {
    public static int Lib_PiccClose() {
        return PosApiHelper.getInstance().PiccClose();
    }
}
