/*
 * Sends an object as one XML line to a receiver on localhost and returns the parsed one-line
 * reply.
 */
package cgn.xci.gui.servlets;

import cgn.xci.gui.beans.ConfigBean;
import cgn.xci.gui.src.Parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;


public class NotificationSenderToHttpReceiver {
	
	/**
	 * Read from ConfigBean once, when each instance is created.
	 */
	int httpReceiverPort = ConfigBean.getInstance().getHttpReceiverPort();

	

	/**
	 * Opens a new socket per call. Any IOException returns null, and a null reply line, when the
	 * peer closes first, is passed to the unmarshaller as is.
	 */
	public Object sendNotification(Object obj) {
		
		Object response = null;
		
		try {
			String xml = Parser.marshallObjectForUc(obj);
			
			Socket socket = new Socket("localhost", httpReceiverPort); 
			
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			PrintWriter pw = new PrintWriter(socket.getOutputStream());	 	
				
			//send the request
			pw.println(xml);
			pw.flush();
			
			//read response
			String message = null;
			message = in.readLine();
				
			response = Parser.unmarshallXmlForUc(message);
				
			//close all 
			in.close();
			pw.close();
			socket.close();				
			
			return response;

		} catch (IOException e) {
			return null;
		}
	}

}
