package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The one line the HttpReceiver answers to each notification.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class StatusResponse {

	/**
	 * Null when the unmarshalled answer had no ack element.
	 */
	protected ResponseType ack;

	public ResponseType getAck() {
		return ack;
	}

	public void setAck(ResponseType ack) {
		this.ack = ack;
	}
}
