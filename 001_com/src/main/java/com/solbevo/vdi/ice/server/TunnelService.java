/*
 * Handles tunnel HTTP requests. prepare takes a HandlerConfig from the nh parameter. process wraps
 * each request in a logging context, checks it with isValidRequest and hands valid ones to that
 * HandlerConfig. Requests rejected with UnrecognizedRequestException are counted in
 * TunnelStatistics and answered with the exception's status code.
 */
package com.solbevo.vdi.ice.server;

import com.solbevo.vdi.commonutils.HttpUtils;
import com.solbevo.vdi.front.BaseTunnelHandler;
import com.solbevo.vdi.front.RequestContext;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;

import simple.http.Request;
import simple.http.Response;
import simple.http.load.LoaderEngine;
import simple.http.serve.Context;

public class TunnelService extends BaseTunnelHandler {
    private static final Logger logger = Logger.getLogger(TunnelService.class);
    public static final String NH_PARAM = "nh";
    
    protected HandlerConfig nhConfig;
    
	public TunnelService(final Context context) {
		super(context);
	}
	
   public void prepare(LoaderEngine server, Object[] params) {
       super.prepare(server, params);
       // Defaults to null, so the nh parameter must be supplied before process receives a valid
       // request.
       nhConfig = (HandlerConfig) getParameter(NH_PARAM, (HandlerConfig) null);
       logger.debug("Tunnel Service prepared");     
   }
   
   public void process(Request req, Response resp) { 
       // Pushed for each request and popped in finally, so the thread's logging context is
       // restored even when handling throws.
       NDC.push(getLogContext(req));
       try {
           RequestContext context = new RequestContext(this, req, resp, logger);
           try {
               if (isValidRequest(context)) {
                   nhConfig.handle(req, resp);
               }
           }               
           catch (UnrecognizedRequestException e) {
               logger.error("Incrementing Unrecognized Tunnel Request Count", e);
               TunnelStatistics.incrementUnrecognizedRequestCount();
               context.sendStatus(HttpUtils.ResponseStatus.fromCode(e.getStatusCode()));
           }                            
       }
       finally {
           NDC.pop();
       }
       
   }
   
   
}
