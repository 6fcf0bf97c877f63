package com.solbevo.vdi.broker.servlets;

import com.solbevo.vdi.broker.Utils;
import com.solbevo.vdi.broker.filters.CommonConfiguration;
import com.solbevo.vdi.broker.xml.XmlMessageProcessor;
import com.solbevo.vdi.broker.xml.XmlRequestProcessor;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.Servlet;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Servlet implementation class XmlServlet
 */
public class XmlServlet extends HttpServlet implements Servlet {
	static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger( XmlServlet.class );

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public XmlServlet() {
		super();
	}
	
	@Override
	protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
		resp.sendError( HttpServletResponse.SC_FORBIDDEN, "Only POST requests are supported" );
	}

	/**
	 *
	 * Do Post method for the XmlServlet, it processes the List of {@link XmlMessageProcessor} which is fetched from the request.
	 * After the Processing of the each {@link XmlMessageProcessor} it will add the ServletRequestAttribute to the request.
	 * After processing the </br>
	 * {@link XmlMessageProcessor#isCompleted()}</br>
	 * {@link XmlMessageProcessor#isBrokerSessionInvalidated()}</br>
	 * for all the {@link XmlMessageProcessor} in the list of {@link XmlMessageProcessor} and sets a header if necessary and forwards the request to
	 * /broker/xml/xml.jsp, saving the collected attributes in the request as attribute in the name of attrList
	 * Invalidates sessions if necessary
	 */
	@Override
	protected void doPost( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
		XmlRequestProcessor xmlRequestProcessor = ( XmlRequestProcessor ) req.getAttribute( "processor" );
		if ( xmlRequestProcessor == null ) {
			throw new ServletException("unexpected: missing XmlRequestProcessor on the request");
		}
		Collection<XmlMessageProcessor> messageProcessors = xmlRequestProcessor.getMessages();
		// The limit is checked before anything runs, so an oversized request processes no message
		// at all.
		if ( messageProcessors.size() > CommonConfiguration.getCommonConfiguration().getMaxMessagesInXMLRequest() ) {
			String errMsg = "Too many messages on the request";
			logger.error( errMsg );
			throw new ServletException( errMsg );
		}
		// The names are gathered up front so that the end log in finally still lists them when
		// processing throws.
		List<String> messageNames = messageProcessors.stream().map( XmlMessageProcessor::getMessageName ).collect( Collectors.toList() );
		logger.debug("Start processing: {}", String.join(", ", messageNames));
		try	{
			List<Object> attrList = new ArrayList<>();
			boolean invalidate = false;
			boolean notAuthenticated = false;

			for (XmlMessageProcessor messageProcessor : messageProcessors) {

				if (logger.isDebugEnabled()) {
					logger.debug("Processing: " + messageProcessor.getMessageName());
				}
				messageProcessor.processRequest(req);
				if (logger.isDebugEnabled()) {
					StringBuilder sb = new StringBuilder("Finished processing: ");
					sb.append(messageProcessor.getMessageName()).append(", ").append(messageProcessor.getResult());
					logger.debug(sb.toString());
				}
				
				// The attributes are added before the halt check, so the halting message's output
				// still reaches the JSP.
				attrList.add(messageProcessor.getServletRequestAttributes());

				// Both flags are sticky: one message setting them is enough, and later messages
				// cannot clear them.
				if (messageProcessor.isBrokerSessionInvalidated()) {
					invalidate = true;
				}

				// A completed message marks the response not-authenticated, which also invalidates
				// the session after rendering.
				if (messageProcessor.isCompleted()) {
					notAuthenticated = true;
				}
				// A processor may halt the processing of the remaining messages
				if (messageProcessor.isRequestProcessingHalted()) {

					if (logger.isDebugEnabled()) {
						logger.debug("Halting at: " + messageProcessor.getMessageName());
					}
					// The remaining messages are skipped and contribute nothing to attrList.
					break;
				}
			}

			req.setAttribute( "attrList", attrList );
			if ( invalidate ) {
				resp.setHeader("X-VDM-AuthenticatedSessionEnd", "");
			}
			if ( notAuthenticated ) {
				resp.setHeader( "X-VDM-NotAuthenticated", "" );
			}

			req.getRequestDispatcher( "/broker/xml/xml.jsp" ).forward( req, resp );
			// Invalidation runs after the forward, so the JSP renders while the session is still
			// live. Stateless requests end their session here too, and the cookie's max-age of 0
			// makes the client drop it.
			if ( notAuthenticated || Boolean.TRUE.equals(req.getAttribute("stateless")) ) {
				req.getSession().invalidate();
				Utils.setSessionCookieMaxAge(req, 0);
			}
		} finally {
			if (logger.isDebugEnabled()) {
				logger.debug( "End processing: {}", String.join(", ", messageNames) );
			}
		}
	}
}
