package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Tells the HttpReceiver that a domain was deleted.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DeleteDomain {

	/**
	 * The only field, so the message carries just the domain id.
	 */
	protected int domainId;

	public void setDomainId(int domainId) {
		this.domainId = domainId;
	}
}
