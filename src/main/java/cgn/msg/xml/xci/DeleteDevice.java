package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Tells the HttpReceiver that a device was deleted.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DeleteDevice {

	/**
	 * The only field, so the message carries just the device id.
	 */
	protected int deviceId;

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}
}
