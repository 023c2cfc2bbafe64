package cgn.xci.gui.dataTypes;

/**
 * A read-only holder for a setting of the failed-login suspension, holding its id, name, value
 * and description.
 */
public class DataBanConf
{
    private int id;
    private String name;
    private String value;
    private String desc;

    /**
     * The value is kept as the given text, even for numeric settings, so readers parse it
     * themselves.
     */
    public DataBanConf(int id, String name, String value, String desc)
    {
        this.id = id;
        this.name = name;
        this.value = value;
        this.desc = desc;
    }

    public int getId()
    {
        return this.id;
    }

    public String getName()
    {
        return this.name;
    }

    public String getValue()
    {
        return this.value;
    }

    public String getDesc()
    {
        return this.desc;
    }
}
