/*
 * Carries the outcome of a cluster update back to the requester, including which pods failed. On
 * send, packVipaBody adds the failed pod id list to the base fields only when the list is set, and
 * unpackVipaBody restores it when the key is present. processMessage goes through each sub-request
 * held by the base reply and collects the target ids of those whose Natter request faulted. It
 * sets status OK or FAIL depending on whether that list is empty.
 */
package com.solbevo.vdi.linkedmode.vipa.messages;

import com.solbevo.vdi.linkedmode.vipa.VipaException;
import com.solbevo.vdi.lmv.natter.natter.NatterRequest;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Reply to UpdateClusterVipaRequest
 * 
 */
public class UpdateClusterVipaReply extends VipaReply {
    
    private final static Logger         logger       =
            Logger.getLogger(UpdateClusterVipaReply.class);
    public static final String MESSAGE_TYPE = "updateClusterReply";
    /**
     * Stays null until processMessage, setFailedPodIds or unpacking sets it; a null list is left
     * out of the packed body, so the receiver also sees null.
     */
    private List<String>                failedPodIds = null;
    
   /**
    * Instantiates a new vipa reply.
    *
    * @param breadcrumbTrail set to true in dev mode. Does replier add breadcrumbs to reply?
    */
    public UpdateClusterVipaReply(boolean breadcrumbTrail) {
       super(MESSAGE_TYPE, breadcrumbTrail);
    }
    
    public UpdateClusterVipaReply() throws VipaException {
       super(MESSAGE_TYPE);
    }

    @Override
    protected Map<String, Object> packVipaBody() {
       Map<String, Object> fields = super.packVipaBody();

       if ( failedPodIds != null ) {
          fields.put("failedPodIds", failedPodIds);
       }

       return fields;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void unpackVipaBody(Map<String, Object> fields) {
       super.unpackVipaBody(fields);

       if ( fields.containsKey("failedPodIds") ) {
          failedPodIds = (List<String>) fields.get("failedPodIds");
       }
    }

   @Override
   public VipaReply processMessage() {
      // populateResponse returns an empty list rather than null when nothing failed, so isEmpty
      // needs no null guard.
      List<String> failedPodIds = populateResponse();
      
      if(failedPodIds.isEmpty()) {
         setReplyStatus("OK");
         setStatusMessage("Cluster update processed successfully");
      }else {
         setReplyStatus("FAIL");
         setStatusMessage("One or more cluster updates failed");
      }
      // Stored even when empty, so a successful reply packs an empty failedPodIds list instead of
      // omitting the key.
      setFailedPodIds(failedPodIds);
      return this;
   }
   
   /**
    * Populate the overall response based on the individual Natter result
    * @return the ids of the pods whose request failed
    */
   protected List<String> populateResponse() {
      // Created only on the first failure: three requests where only the second faults give a
      // one-element list, and no faults give an immutable empty list.
      List<String> failedPodsList = null;
      for(VipaRequest vipaRequest : this.getRequests()) {
         List<String> requestFailedPodIds = reportNatterRequestFaultAndCollectFailedPods(vipaRequest);
         if(!requestFailedPodIds.isEmpty()) {
            if(failedPodsList == null) {
               failedPodsList = new ArrayList<String>();
            }
            failedPodsList.addAll(requestFailedPodIds);
         }
      }
      return (failedPodsList == null) ? Collections.emptyList() : failedPodsList;
   }
   
   /**
    * Returns an empty list when the request has no fault, otherwise a one-element list holding its
    * target id. A timeout is logged as a warning naming both timeouts only when reportTimeouts()
    * is true; other faults are logged at debug level.
    */
   protected List<String> reportNatterRequestFaultAndCollectFailedPods(VipaRequest vipaRequest) {
      NatterRequest natterRequest = vipaRequest.getNatterRequest();
      if(natterRequest.getFault() == null) {
         return Collections.emptyList();
      }
      
      List<String> failedPods = new ArrayList<String>();
      String message;
      if (reportTimeouts() && natterRequest.getFault() instanceof TimeoutException) {
         message = natterRequest.getRequest().getHeaders().get("type") +  " request timed out. Overall request timeout: " + vipaRequest.getRequestTimeout() + ". Subrequest timeout: " + vipaRequest.getSubRequestTimeout();

         logger.warn("LMV: {}", message);
      } else {
         message = natterRequest.getRequest().getHeaders().get("type") +  " request failed. Reason:" + natterRequest.getFault().getMessage();

         if (logger.isDebugEnabled()) {
         logger.debug("LMV: {}", message);
         }
      }

      // The same message is also recorded as a remote breadcrumb against the request.
      if (crumbs.isEnabled()) {
         crumbs.addRemoteCrumb(message, vipaRequest);
      }
      failedPods.add(vipaRequest.getTargetId());
      return failedPods;
   }  
   
   @Override
   public UpdateClusterVipaReply markAsFailed(String statusMsg) {
      // Returns this concrete type and leaves failedPodIds unchanged.
      setReplyStatus("FAIL");
      setStatusMessage(statusMsg);
      return this;
   }
   
   @Override
   public String toString() {
      return "UpdateClusterVipaReply [status=" + replyStatus + ", statusMsg=" + statusMessage + "]";
   }

   /**
    * @param failedPodIds the failed pod ids to set
    */
   public void setFailedPodIds(List<String> failedPodIds) {
      this.failedPodIds = failedPodIds;
   }
   
   public List<String> getFailedPodIds(){
      return this.failedPodIds;
   }   
   
}
