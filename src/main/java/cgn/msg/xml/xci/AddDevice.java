/*
 * Field-access JAXB message for a device: the setters are the only way code fills it, and JAXB
 * writes every field. ModifyDevice extends it to send the same fields.
 */
package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Tells the HttpReceiver that a device was added, with its adapter, domain and buttons.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AddDevice {

	/**
	 * Primitive ids have no unset state: one never set is marshalled as 0.
	 */
	protected int deviceId;
	protected int adaptorId;
	protected int domainId;
	protected String extension;
	protected String password;
	protected String deviceType;
	protected String language;
	/**
	 * Stays null unless setButtonEntryList is called, and JAXB then leaves the element out;
	 * otherwise it nests one ButtonEntry per button number and application id.
	 */
	protected ButtonEntryList buttonEntryList;

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public void setAdaptorId(int adaptorId) {
		this.adaptorId = adaptorId;
	}

	public void setDomainId(int domainId) {
		this.domainId = domainId;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setButtonEntryList(ButtonEntryList buttonEntryList) {
		this.buttonEntryList = buttonEntryList;
	}
}
