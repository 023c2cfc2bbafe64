package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One button of a device: the button number and the XML application put on it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ButtonEntry {

	protected int buttonNumber;
	protected int applicationId;

	public void setButtonNumber(int buttonNumber) {
		this.buttonNumber = buttonNumber;
	}

	public void setApplicationId(int applicationId) {
		this.applicationId = applicationId;
	}
}
