/*
 * Maps button numbers to XML application ids in a HashMap, where adding a button that already
 * exists replaces its earlier id.
 */
package cgn.xci.gui.dataTypes;

import java.util.HashMap;
import java.util.Set;

public class ButtonList {
    HashMap<Integer,Integer> buttonMap = new HashMap<>();

    public ButtonList() {

    }

    public synchronized void addButton(int button, int xml_app_id) {
        this.buttonMap.put(button, xml_app_id);
    }

    /**
     * Returns the map's live key view, so buttons added later appear in it and removing a key from
     * the set removes that map entry.
     */
    public Set<Integer> getButtonSet() {
        return buttonMap.keySet();
    }

    /**
     * The button must have been added first: for an unknown button the map returns null, which
     * cannot unbox to int and throws NullPointerException.
     */
    public int getXmlAppIdByButton(int button) {
        return buttonMap.get(button);
    }

    @Override
    public String toString() {
        return "Buttonlist [buttonmap: " + this.buttonMap + "]";
    }
}
