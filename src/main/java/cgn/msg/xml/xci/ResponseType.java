package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlEnum;

/**
 * The answer the HttpReceiver gives to a notification: OK when it took the message, ERROR when not.
 */
@XmlEnum
public enum ResponseType {
	/**
	 * The constant names are the values written in the XML, so renaming one changes the text
	 * exchanged.
	 */
	OK,
	ERROR
}
