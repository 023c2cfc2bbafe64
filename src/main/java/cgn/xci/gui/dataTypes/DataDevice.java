/*
 * Describes a device (extension, password, type, language, adaptor and button list) for three
 * uses, one per constructor, each of which fills only some fields. Fields a constructor leaves out
 * keep Java defaults, 0 for ints and null for references, so a caller must know which constructor
 * built the object before trusting a getter.
 */
package cgn.xci.gui.dataTypes;

public class DataDevice {
    private int device_id;
    private int cidom_id;
    private String extension;
    private String password;
    private String device_type;
    private String adaptorName;
    private int adaptorId;
    private String language;
    private ButtonList buttonList;


    /**
     * Full form with domain link, language and button list; adaptorName stays null and adaptorId
     * stays 0.
     */
    public DataDevice(int device_id, int cidom_id, String extension, String password, String device_type, String language, ButtonList bList) {
        this.device_id = device_id;
        this.cidom_id = cidom_id;
        this.extension = extension;
        this.password = password;
        this.device_type = device_type;
        this.language = language;
        buttonList = bList;

    }

      /**
       * Minimal form: cidom_id and adaptorId read as 0, while language, adaptorName and buttonList
       * read as null.
       */
      public DataDevice(int device_id, String extension, String password, String device_type) {
        this.device_id = device_id;
        this.extension = extension;
        this.password = password;
        this.device_type = device_type;
    }
      
      /**
       * Adaptor form: password, device type, language and button list stay null.
       */
      public DataDevice(int device_id, int cidom_id, String extension, String adaptorName, int adaptorId) {
        this.device_id = device_id;
        this.cidom_id = cidom_id;
        this.extension = extension;
        this.adaptorName = adaptorName;
        this.adaptorId = adaptorId;
    }
      
    public int getDeviceId() {
        return this.device_id;
    }

    public int getCidomId() {
        return this.cidom_id;
    }

    public String getExtension() {
        return this.extension;
    }

    public String getPassword() {
        return this.password;
    }

    public String getDeviceType() {
        return this.device_type;
    }
    
    public String getAdaptorName() {
        return this.adaptorName;
    }
    
    public int getAdaptorId() {
        return this.adaptorId;
    }

    public String getLanguage() {
        return this.language;
    }

    /**
     * Returns the ButtonList passed to the first constructor itself, not a copy; the other
     * constructors leave it null.
     */
    public ButtonList getButtonList() {
        return this.buttonList;
    }
}
