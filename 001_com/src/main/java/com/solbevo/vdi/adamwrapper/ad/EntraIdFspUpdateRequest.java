/*
 * Runnable task that carries one update context and, when run, hands it to
 * EntraIdFspUtil.updateSingleUserOrGroupFsp. Any exception is caught and logged inside run. A null
 * context makes run do nothing.
 */
package com.solbevo.vdi.adamwrapper.ad;

import com.solbevo.vdi.logger.Logger;

@SuppressWarnings("java:S4648")
public class EntraIdFspUpdateRequest implements Runnable {

  private static final Logger LOG = Logger.getLogger(EntraIdFspUpdateRequest.class);

  private EntraIdFspUpdateContext ctx;

  public EntraIdFspUpdateRequest(EntraIdFspUpdateContext ctx) {
    this.ctx = ctx;
  }

  @Override
  public void run() {
    if (ctx != null) {
      LOG.debug("Received Entra ID FSP update request for sid={}, oid={}, loginId={}",
          ctx.getUserSid(), ctx.getEntraUserOid(), ctx.getEntraLoginId());
      try {
        EntraIdFspUtil.getInstance().updateSingleUserOrGroupFsp(ctx);
      } catch (Exception e) {
        String errorMsg = String.format("Error updating Entra ID FSP for sid=%s, oid=%s, loginId=%s",
            ctx.getUserSid(), ctx.getEntraUserOid(), ctx.getEntraLoginId());
          // Always logs at error level. The debug call below also passes the exception once more,
          // after the two values that fill its placeholders.
          LOG.error("{}: {}", errorMsg, e);
          if (LOG.isDebugEnabled()) {
            LOG.debug("{}: {}", errorMsg, e, e);
          }
      }
    }
  }

}
