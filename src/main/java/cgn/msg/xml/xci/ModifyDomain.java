package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Tells the HttpReceiver that a domain was changed, with the same parts as AddDomain.
 */
@XmlRootElement
public class ModifyDomain extends AddDomain {
}
