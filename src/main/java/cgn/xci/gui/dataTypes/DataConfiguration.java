/*
 * Represents one configuration entry with id, name, string value, description and a hidden flag;
 * the constructor stores the values without validation and the getters only read them afterwards.
 */
package cgn.xci.gui.dataTypes;

public class DataConfiguration {
    private int cfg_id;
    private String name;
    private String value;
    private String description;
    private boolean hidden;

    public DataConfiguration(int cfg_id, String name, String value, String description, boolean hidden) {
        this.cfg_id = cfg_id;
        this.name = name;
        this.value = value;
        this.description = description;
        this.hidden = hidden;
    }

    public int getCfgId() {
        return this.cfg_id;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Returns the hidden flag exactly as it was passed to the constructor.
     */
    public boolean getHidden() {
        return this.hidden;
    }
}
