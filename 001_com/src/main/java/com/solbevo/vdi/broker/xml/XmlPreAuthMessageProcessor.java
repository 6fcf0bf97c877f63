package com.solbevo.vdi.broker.xml;

// This interface is used to mark XmlMessageProcessor objects that can be dealt with before authentication by the user.
public interface XmlPreAuthMessageProcessor {

}
