package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Tells the HttpReceiver that a device was changed, with the same parts as AddDevice.
 */
@XmlRootElement
public class ModifyDevice extends AddDevice {
}
