/*
 * Pairs an adaptor id with a domain id to record one domain assigned to one adaptor; both values
 * are fixed at construction.
 */
package cgn.xci.gui.dataTypes;

public class DataDomainForAdaptor {
    private int ciId;
    private int domainId;

    public DataDomainForAdaptor(int ciId, int domainId) {
        this.ciId = ciId;
        this.domainId = domainId;
    }

    public int getCiId() {
        return this.ciId;
    }

    public int getDomainId() {
        return this. domainId;
    }
}
