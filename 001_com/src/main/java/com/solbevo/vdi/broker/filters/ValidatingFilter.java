/*
 * Servlet filter that answers 405 when the HTTP method is not in an allowed list, and 400 when any
 * parameter name is blank or any parameter name or value is longer than a limit. Requests that
 * pass both checks go down the chain. init can override the default methods (GET, HEAD, POST) and
 * the default limit from the allowMethods and maxLength init parameters. The filter also records
 * the longest accepted name or value across all requests, which getStats reports.
 */
package com.solbevo.vdi.broker.filters;

import com.solbevo.vdi.logger.Logger;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ValidatingFilter implements Filter
{

	private static final Logger log = Logger.getLogger(ValidatingFilter.class);

	private static String[] defaultAllowedMethods =
	{
		"GET",
		"HEAD",
		"POST"
	};

	private String[] allowedMethods;
	private int maxLength;
	/**
	 * High-water mark shared by all request threads; isWithinLength updates it under the instance
	 * lock.
	 */
	private int peakLength;
	private FilterConfig filterConfig;

	public ValidatingFilter()
	{
		allowedMethods = defaultAllowedMethods;
		// 0x20000 is 131072 characters.
		maxLength = 0x20000;
		peakLength = 0;
		filterConfig = null;
	}

	public Stats getStats()
	{
		return new Stats(maxLength, peakLength);
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
		throws IOException, ServletException
	{
		if (log.isTraceEnabled())
			log.trace((new StringBuilder()).append("In doFilter for ").append(filterConfig.getFilterName()).toString());
		if (!(req instanceof HttpServletRequest) || !(resp instanceof HttpServletResponse))
			throw new ServletException("Only applicable to HTTP and HTTPS");
		HttpServletRequest request;
		HttpServletResponse response;
		String methodRequired;
		String methodCheck;
		String methods[];
		int methodAllowed;
		int methodCount;
		String methodAllowed_str;
		request = (HttpServletRequest)req;
		response = (HttpServletResponse)resp;
		methodRequired = request.getMethod();
		methodCheck = null;
		methods = allowedMethods;
		methodAllowed = 0;
		methodCount = methods.length;
		do
		{
			if (methodAllowed >= methodCount)
				break;
			methodAllowed_str = methods[methodAllowed];
			// Case-insensitive, so a request method of "get" matches "GET".
			if (methodAllowed_str.equalsIgnoreCase(methodRequired))
			{
				methodCheck = methodAllowed_str;
				break;
			}
			methodAllowed++;
		} while (true);
		if (methodCheck == null)
		{
			log.error((new StringBuilder()).append("Method disallowed: ").append(methodRequired).toString());
			response.sendError(405);
			return;
		}
		boolean parmsOk;
		parmsOk = true;
		Map parms = req.getParameterMap();
		Iterator iterator = parms.entrySet().iterator();
		do
		{
			if (!iterator.hasNext())
			{
				if (log.isTraceEnabled())
					log.trace(getStats());
				break;
			}
			java.util.Map.Entry<String, String[]> parm = (java.util.Map.Entry)iterator.next();
			// Checking stops at the first bad parameter, and a single 400 is sent.
			if (StringUtils.isBlank((String)parm.getKey()))
			{
				parmsOk = false;
				log.error("Blank parameter name");
				break;
			}
			if (!isWithinLength(parm.getKey()))
			{
				log.error((new StringBuilder()).append("Overlong parameter name: max=").append(maxLength).append(", length=").append(parm.getKey().length()).toString());
				parmsOk = false;
				break;
			}
			String values[];
			int valueCount = (values = parm.getValue()).length;
			int valueIndex = 0;
			do
			{
				if (valueIndex >= valueCount)
					break;
				String value = values[valueIndex];
				if (!isWithinLength(value))
				{
					log.error((new StringBuilder()).append("Overlong value for parameter ").append(parm.getKey()).append(": ").append("max=").append(maxLength).append(", length=").append(value.length()).toString());
					parmsOk = false;
					break;
				}
				valueIndex++;
			} while (true);
			if (!parmsOk)
				break;
		} while (true);
		if (!parmsOk)
		{
			response.sendError(400);
			return;
		}
		chain.doFilter(req, resp);
	}

	@Override
	public void init(FilterConfig filterConfig)
	{
		this.filterConfig = filterConfig;
		String allowedMethods_str;
		if ((allowedMethods_str = filterConfig.getInitParameter("allowMethods")) != null)
			allowedMethods = StringUtils.stripAll(allowedMethods_str.split(","));
		String maxLength_str;
		if ((maxLength_str = filterConfig.getInitParameter("maxLength")) != null)
			try
			{
				// An unparsable value keeps the default of 131072. A limit of 0 rejects every
				// non-empty name or value.
				maxLength = Integer.valueOf(maxLength_str).intValue();
			}
			catch (NumberFormatException e)
			{
				log.warn("Cannot parse maxLength, using default");
			}
		if (log.isDebugEnabled())
			log.debug((new StringBuilder()).append("Filter ").append(filterConfig.getFilterName()).append(" initialised, allowMethods=").append(Arrays.toString(allowedMethods)).append(", maxLength=").append(maxLength).toString());
	}

	@Override
	public void destroy()
	{
		log.debug((new StringBuilder()).append("Filter ").append(filterConfig.getFilterName()).append(" shutdown").toString());
		filterConfig = null;
	}

	// Checks the length against the limit and records the longest length seen
	private boolean isWithinLength(String s)
	{
		if (s != null)
		{
			int length;
			if ((length = s.length()) > maxLength)
				return false;
			synchronized (this)
			{
				if (peakLength < length)
					peakLength = length;
			}
		}
		return true;
	}
	
	/**
	 * Immutable copy of the limit and the peak at the time getStats was called; the peak is
	 * printed under the label hwmLength.
	 */
	public static final class Stats
	{

		private int maxLength;
		private int peakLength;

		Stats(int maxLength, int peakLength)
		{
			this.maxLength = maxLength;
			this.peakLength = peakLength;
		}

		@Override
		public final String toString()
		{
			StringBuilder sb = new StringBuilder("ValidatingFilter");
			sb.append(": maxLength=").append(maxLength);
			sb.append(", hwmLength=").append(peakLength);
			return sb.toString();
		}
	}

}
