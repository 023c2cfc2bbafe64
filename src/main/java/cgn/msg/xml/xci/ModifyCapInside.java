package cgn.msg.xml.xci;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Tells the HttpReceiver that a connectivity adapter was changed, with the ids of its domains.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ModifyCapInside {

	protected int ciId;
	protected String name;
	protected String ip;
	protected String port;
	protected int numChar;
	protected List<Integer> domain = new ArrayList<Integer>();

	public void setCiId(int ciId) {
		this.ciId = ciId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setNumChar(int numChar) {
		this.numChar = numChar;
	}

	public List<Integer> getDomain() {
		return domain;
	}
}
