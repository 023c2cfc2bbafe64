/*
 * Carries one ban record: a numeric id, a ban identifier and type, the time of the last failure
 * and the failure count, all set once by the constructor and exposed through read-only getters.
 */
package cgn.xci.gui.dataTypes;

import java.util.Date;

public class DataBan
{
    private int id;
    private String banID;
    private String banType;
    private Date lastFail;
    private int numFail;

    public DataBan(int id, String banID, String banType, Date lastFail, int numFail)
    {
        this.id = id;
        this.banID = banID;
        this.banType = banType;
        this.lastFail = lastFail;
        this.numFail = numFail;
    }

    public int getId()
    {
        return this.id;
    }

    public String getBanID()
    {
        return this.banID;
    }

    public String getBanType()
    {
        return this.banType;
    }

    /**
     * Returns the same Date object the record holds, so a caller that modifies it changes this
     * record's value too.
     */
    public Date getLastFail() {
        return this.lastFail;
    }

    public int getNumFail() {
        return this.numFail;
    }
}
