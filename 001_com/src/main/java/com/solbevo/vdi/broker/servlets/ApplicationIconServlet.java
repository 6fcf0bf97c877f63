/*
 * Serves PNG icon bytes by icon id. The id is 32 hex digits, optionally followed by "-broker",
 * with an optional ".png" extension. The local store is tried first, then, if linked mode is
 * enabled, the global store. A found icon is dropped unless the requesting user is entitled to it,
 * so unentitled and unknown icons both get 404. Lookup exceptions give 500.
 */
package com.solbevo.vdi.broker.servlets;

import com.solbevo.vdi.broker.DesktopsHandler;
import com.solbevo.vdi.broker.LinkedModeDesktopsHandler;
import com.solbevo.vdi.broker.LinkedModeUtils;
import com.solbevo.vdi.commonobjects.Icon;
import com.solbevo.vdi.ldapcontextpool.IconUtil;
import com.solbevo.vdi.linkedmode.data.GlobalIconUtil;
import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;

/**
 * Serves application icons stored in LDAP.
 * 
 */
public class ApplicationIconServlet extends HttpServlet {
	private static final long serialVersionUID = 6758604970168518879L;
	private static final Logger logger = Logger.getLogger(ApplicationIconServlet.class);
	private static final Pattern hexIdPattern = Pattern.compile("^[0-9a-fA-F]+$");

	public ApplicationIconServlet() {
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			// getDateHeader returns -1 when the header is absent and throws
			// IllegalArgumentException when it cannot be parsed as a date, which gives 400 here;
			// any parsable date gets 304.
			if(request.getDateHeader("If-Modified-Since") >= 0) {
				// Icon never changes, so always return a 304.
				response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
				return;
			}
		} catch (IllegalArgumentException iae) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		String requestPath = request.getPathInfo();
		if(requestPath != null && requestPath.length() > 1) {
			// The length check above guarantees a non-empty id after dropping the leading slash,
			// e.g. "/abc.png" becomes "abc.png".
			String iconId = requestPath.substring(1);
			// Lower-casing lets ".PNG" be stripped too, so the length checks below see the bare
			// id.
			if (iconId.toLowerCase().endsWith(".png")) {
				//remove .png ending
				iconId = iconId.substring(0, iconId.length() - 4);
			}
			
			boolean isValidId = false;
			if (iconId != null) {
				// Only two lengths pass: 39 ("-broker" after 32 chars, where only the first 32
				// must be hex) or exactly 32 hex chars; a 31- or 33-char id stays invalid and gets
				// 404.
				if (iconId.length() == (32 + "-broker".length()) && iconId.endsWith("-broker")) {
					Matcher matcher = hexIdPattern.matcher(iconId.substring(0, 32));
					isValidId = matcher.matches();
				} else if (iconId.length() == 32) {
					Matcher matcher = hexIdPattern.matcher(iconId);
					isValidId = matcher.matches();
				}
			}
			
			if (isValidId) {
				try {
					// try the local icon first
					IconUtil iconUtil = IconUtil.getInstance();
					Icon icon = iconUtil.getIconById(iconId, true);
					// Treating a denied icon as missing lets the global store be tried and keeps
					// the reply at 404 rather than revealing that the id exists.
					if (icon != null && !isIconEntitled(request, icon)) {
						icon = null;
					}
					
					if (icon == null) {
						LinkedModeUtils lmutils = LinkedModeUtils.getInstance();
						if (lmutils.isLMVEnabled()) {
							GlobalIconUtil globalIconUtil = GlobalIconUtil.getInstance();
							icon = globalIconUtil.getIconById(iconId, true);
							if (icon != null && !isGlobalIconEntitled(request, icon)) {
								icon = null;
							}
						}
					}
					
					if (icon == null) {
						response.sendError(HttpServletResponse.SC_NOT_FOUND);
					} else {
						byte[] imageData = icon.getImageData();
						if(imageData != null) {
							response.setContentType("image/png");
			
							// Cache forever.
							response.setDateHeader("Expires", System.currentTimeMillis()+60*60*24*365*20*1000l);
							// Fixed Last-Modified date.
							response.setDateHeader("Last-Modified", 0);
			
							OutputStream os = response.getOutputStream();
							os.write(imageData);
							os.flush();
						} else {
							logger.error("Missing pae-IconData on entry " + icon.getIconDN());
							response.sendError(HttpServletResponse.SC_NOT_FOUND);
						}
					}
					
					// Both success and 404 end here; only the catch blocks fall through to the 500
					// below.
					return;
				} catch(ServiceUnavailableException e) {
					logger.error("Problem fetching icon from LDAP: {}", e.getMessage());
					logger.debug("Problem fetching icon from LDAP", e);
				} catch(NamingException e) {
					logger.error("Problem fetching icon from LDAP: {}", e.getMessage());
					logger.debug("Problem fetching icon from LDAP", e);
				} catch(Exception e) {
					logger.error("Problem fetching icon from LDAP: {}", e.getMessage());
					logger.debug("Problem fetching icon from LDAP", e);
				}
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}
	
	/**
	 * Returns true on the first application DN the request's desktops handler allows. An exception
	 * for one DN is logged and the next DN is tried. Returns false when the handler cannot be
	 * built, there are no DNs, or all are denied.
	 */
	private static boolean isIconEntitled(HttpServletRequest request, Icon icon) {
		DesktopsHandler dh = null;
		
		try {
			dh = new DesktopsHandler(request);
		} catch (Exception e1) {
			logger.warn("Problem checking icon entitlement: " + e1);
			logger.debug("Problem checking icon entitlement", e1);
			return false;
		}
		
		if (icon.getApplicationDNs() != null) {
			for (String appDN : icon.getApplicationDNs()) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("appDN", appDN);
				try {
					boolean isAllowed = dh.isAllowedForRequest(params);
					if (isAllowed) {
						return true;
					}
				} catch (Exception e) {
					logger.warn("Problem checking icon entitlement: " + e);
					logger.debug("Problem checking icon entitlement", e);
				}
			}
		}
		return false;
	}
	
	private static boolean isGlobalIconEntitled(HttpServletRequest request, Icon icon) {
		LinkedModeUtils lvUtils = LinkedModeUtils.getInstance();
		DesktopsHandler dh = null;
		try {
			dh = new LinkedModeDesktopsHandler(request);
		} catch (Exception e) {
			logger.warn("Problem checking global icon entitlement: " + e);
			logger.debug("Problem checking global icon entitlement", e);
			return false;
		}

		// The user's SIDs are copied into a new list before the linked-mode entitlement check.
		List<String> userSIDs = new ArrayList<String>(dh.getUsersSIDs());
		return lvUtils.isUserEntitled(userSIDs, icon);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Only GET is served; POST always gets 400.
		response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Only GET requests are supported");
	}
}
