/*
 * Field-access JAXB message for a domain. Each String left unset stays null and is left out of the
 * XML, while domainId, a primitive, is always written, as 0 when never set. ModifyDomain extends
 * it to carry the same fields.
 */
package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Tells the HttpReceiver that a domain was added, with its dialing parts.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AddDomain {

	protected int domainId;
	protected String name;
	/**
	 * The dialing parts are kept as strings rather than numbers, so leading zeros survive: a
	 * national prefix "0" or an international prefix "00" would collapse to 0 as an int.
	 */
	protected String countryCode;
	protected String natPrefix;
	protected String internatPrefix;
	protected String outsideAccess;
	protected String mainNumber;
	protected String areaCode;
	protected String vnr;

	public void setDomainId(int domainId) {
		this.domainId = domainId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setNatPrefix(String natPrefix) {
		this.natPrefix = natPrefix;
	}

	public void setInternatPrefix(String internatPrefix) {
		this.internatPrefix = internatPrefix;
	}

	public void setOutsideAccess(String outsideAccess) {
		this.outsideAccess = outsideAccess;
	}

	public void setMainNumber(String mainNumber) {
		this.mainNumber = mainNumber;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public void setVnr(String vnr) {
		this.vnr = vnr;
	}
}
