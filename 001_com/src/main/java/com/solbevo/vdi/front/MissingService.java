/*
 * Answers each request that passes checkRequest with 404 Not Found, keeping the request label on
 * the logging context while it works.
 */
package com.solbevo.vdi.front;

import com.solbevo.vdi.commonutils.HttpUtils.ResponseStatus;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.logger.NDC;

import simple.http.Request;
import simple.http.Response;
import simple.http.serve.Context;

/** Simple service that does not implement any business logic and returns 404 Not Found. */
public class MissingService extends BaseTunnelHandler {

  private static final Logger logger = Logger.getLogger(MissingService.class);

  public MissingService(Context context) {
    super(context);
  }

  /**
   * @see simple.http.serve.Handler#process(simple.http.Request, simple.http.Response)
   */
  @Override
  public void process(Request request, Response response) {
    // Pushed before any work and popped in the finally block, so the label is removed even when
    // checkRequest returns false or something throws.
    NDC.push(getRequestLabel(request));

    try {
      RequestContext context = new RequestContext(this, request, response, logger);

      if (!checkRequest(context)) {
        return;
      }

      context.sendStatus(ResponseStatus.STATUS_404_NOT_FOUND);

    } finally {
      NDC.pop();
    }
  }
}
