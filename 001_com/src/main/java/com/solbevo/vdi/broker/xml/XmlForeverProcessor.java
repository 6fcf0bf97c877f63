package com.solbevo.vdi.broker.xml;

// This interface is used to mark Processors which will have an extended session.
public interface XmlForeverProcessor {

}
