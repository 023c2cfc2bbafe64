/*
 * Describes an XML application either by id, name, description and URL, or, through the second
 * constructor, by id, name and the button it is bound to.
 */
package cgn.xci.gui.dataTypes;

public class DataXmlAppl
{
    private int xml_app_id;
    private String name;
    private String description;
    private String url;
    private int button;

    /**
     * In this form button stays 0.
     */
    public DataXmlAppl(int xml_app_id, String name, String description, String url)
    {
        this.xml_app_id = xml_app_id;
        this.name = name;
        this.description = description;
        this.url = url;
    }
    
    /**
     * Button form: description and url stay null.
     */
    public DataXmlAppl(int xml_app_id, String name, int button) {
        this.xml_app_id = xml_app_id;
        this.name = name;
        this.button = button;
    }

    public int getXmlAppId()
    {
        return this.xml_app_id;
    }

    public String getName()
    {
        return this.name;
    }

    public String getDescription()
    {
        return this.description;
    }

    public String getUrl()
    {
        return this.url;
    }

    public int getButton(){
        return this.button;
    }

    /**
     * Leaves out button, so two objects that differ only in their button print the same.
     */
    @Override
    public String toString()
    {
        return "[id: "+this.xml_app_id+", name: "+this.name+", description: "+this.description+", url: "+this.url+"]";
    }

}
