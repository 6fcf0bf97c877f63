package com.solbevo.vdi.broker;

public class BrokerException extends Exception {

	
	private static final long serialVersionUID = 1L;
	/**
	 * Set only by the two-argument constructor; null means the superclass text is used.
	 */
	protected String localizedMessage;
	
	public BrokerException()
	    {
	      super();
	    }

	    /**
	     * Instantiate a BrokerException with a particular message.
	     * @param msg user readable text description of the error
	     */
	    public BrokerException(String msg)
	    {
	      super(msg);
	    }

	    /**
	     * Instantiate a BrokerException with a message and a separate
	     * localized message
	     * @param id message passed to the superclass
	     * @param msg user readable text description of the error
	     */
	    public BrokerException(String id, String msg)
	    {
	      super(id);
	      // getLocalizedMessage returns this text, while getMessage still returns the id.
	      localizedMessage = msg;
	    }

	    /**
	     * @see java.lang.Throwable#getLocalizedMessage()
	     */
	    @Override
		public String getLocalizedMessage()
	    {
	      // If the local message is set, return that. Otherwise fall back
	      // to the default implementation.
	      if (localizedMessage != null)
	      {
	        return localizedMessage;
	      }
	      else
	      {
	        return super.getLocalizedMessage();
	      }
	    }

}
