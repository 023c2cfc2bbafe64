/*
 * Holds one adaptor's settings (id, name, IP, port and how many characters to collect) as a
 * serializable value fixed at construction; DataCsvDevice builds one from CSV text with id -1.
 */
package cgn.xci.gui.dataTypes;

import java.io.Serializable;

public class DataCapInside implements Serializable {
    private int ci_id;
    private String name;
    private String ip;
    private int port;
    private int numOfCharsToCollect;

    public DataCapInside(int ci_id, String name, String ip, int port,int numOfCharsToCollect) {
        this.ci_id = ci_id;
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.numOfCharsToCollect = numOfCharsToCollect;
    }

    public int getCiId() {
        return this.ci_id;
    }

    public String getName() {
        return this.name;
    }

    public String getIp() {
        return this.ip;
    }

    public int getPort() {
        return this.port;
    }

    public int getNumOfCharsToCollect(){
        return this.numOfCharsToCollect;
    }

    @Override
    public String toString() {
        return "[id: "+this.ci_id+", name: "+this.name+", ip: "+this.ip+", port: "+this.port+", number of chars to collect: " + this.numOfCharsToCollect + "]";
    }
}
