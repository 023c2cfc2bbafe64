/*
 * Stand-in for the XCI server's HttpReceiver, which takes the GUI's notifications
 * (messages of cgn.msg.xml.xci, one XML line per connection on localhost, port
 * ConfigBean.getHttpReceiverPort()) and answers each with one StatusResponse line.
 * This one reads and logs the message and answers OK when it could read it.
 */
package cgn.xci.stubs;

import cgn.msg.xml.xci.ResponseType;
import cgn.msg.xml.xci.StatusResponse;
import cgn.xci.gui.beans.ConfigBean;
import cgn.xci.gui.src.Parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

public class HttpReceiver implements ServletContextListener {

	private static Logger logger = Logger.getLogger(HttpReceiver.class);

	private static volatile Object lastReceived = null;

	private ServerSocket serverSocket = null;

	public static Object getLastReceived() {
		return lastReceived;
	}

	public void contextInitialized(ServletContextEvent event) {
		int port = ConfigBean.getInstance().getHttpReceiverPort();
		try {
			serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			logger.error("contextInitialized(): HttpReceiver could not listen on port " + port, e);
			return;
		}
		logger.info("contextInitialized(): HttpReceiver listening on " + serverSocket.getLocalSocketAddress());
		Thread thread = new Thread(new Runnable() {
			public void run() {
				serve();
			}
		}, "HttpReceiver");
		thread.setDaemon(true);
		thread.start();
	}

	public void contextDestroyed(ServletContextEvent event) {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				logger.error("contextDestroyed(): closing the HttpReceiver socket failed", e);
			}
		}
	}

	private void serve() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				try {
					answer(socket);
				} finally {
					socket.close();
				}
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					logger.error("serve(): connection failed", e);
				}
			}
		}
		logger.info("serve(): HttpReceiver stopped");
	}

	private void answer(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		PrintWriter pw = new PrintWriter(socket.getOutputStream());
		String line = in.readLine();
		Object message = Parser.unmarshallXmlForUc(line);
		StatusResponse status = new StatusResponse();
		if (message != null) {
			lastReceived = message;
			logger.info("received " + message.getClass().getSimpleName() + ": " + line);
			status.setAck(ResponseType.OK);
		} else {
			logger.error("could not read message: " + line);
			status.setAck(ResponseType.ERROR);
		}
		pw.println(Parser.marshallObjectForUc(status));
		pw.flush();
	}
}
