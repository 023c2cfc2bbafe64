package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Tells the HttpReceiver that a connectivity adapter was deleted.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DeleteCapInside {

	/**
	 * The only field, so the message carries just the adapter id.
	 */
	protected int ciId;

	public void setCiId(int ciId) {
		this.ciId = ciId;
	}
}
