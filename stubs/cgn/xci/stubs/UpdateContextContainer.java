/*
 * Stand-in for the reload endpoint of the sibling CCS search application (/ccs/UpdateContextContainer):
 * it logs the call and answers.
 */
package cgn.xci.stubs;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class UpdateContextContainer extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(UpdateContextContainer.class);

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.info("CCS: context container reload requested by " + request.getRemoteAddr());
		response.getWriter().print("OK");
	}
}
