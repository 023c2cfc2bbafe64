package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Tells the HttpReceiver that a connectivity adapter was changed, with the same parts as AddCapInside.
 */
@XmlRootElement
public class ModifyCapInside extends AddCapInside {
}
