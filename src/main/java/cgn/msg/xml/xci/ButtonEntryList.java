package cgn.msg.xml.xci;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The buttons of a device, sent with AddDevice and ModifyDevice.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ButtonEntryList {

	/**
	 * Starts empty. Each entry is written as one buttonEntry element, in list order.
	 */
	protected List<ButtonEntry> buttonEntry = new ArrayList<ButtonEntry>();

	public List<ButtonEntry> getButtonEntry() {
		return buttonEntry;
	}
}
