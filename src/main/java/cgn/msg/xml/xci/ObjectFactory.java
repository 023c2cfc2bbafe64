/*
 * Registers the message classes for a package-based JAXBContext, which reads the return types of
 * these create methods to learn the root elements, so a new message class needs its own method
 * here. ButtonEntry and ButtonEntryList have none and are reached only through the field types of
 * AddDevice.
 */
package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Names the messages of this package for JAXBContext.newInstance("cgn.msg.xml.xci").
 */
@XmlRegistry
public class ObjectFactory {

	public ObjectFactory() {
	}

	public AddCapInside createAddCapInside() {
		return new AddCapInside();
	}

	public ModifyCapInside createModifyCapInside() {
		return new ModifyCapInside();
	}

	public DeleteCapInside createDeleteCapInside() {
		return new DeleteCapInside();
	}

	public AddDomain createAddDomain() {
		return new AddDomain();
	}

	public ModifyDomain createModifyDomain() {
		return new ModifyDomain();
	}

	public DeleteDomain createDeleteDomain() {
		return new DeleteDomain();
	}

	public AddDevice createAddDevice() {
		return new AddDevice();
	}

	public ModifyDevice createModifyDevice() {
		return new ModifyDevice();
	}

	public DeleteDevice createDeleteDevice() {
		return new DeleteDevice();
	}

	public StatusResponse createStatusResponse() {
		return new StatusResponse();
	}
}
