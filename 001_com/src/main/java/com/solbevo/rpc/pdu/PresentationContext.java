package com.solbevo.rpc.pdu;

import com.solbevo.rpc.dcom.DComSession;

/**
 * An abstract syntax (the interface called) with the transfer syntax it is carried in. A
 * connection binds each context once and numbers it.
 */
public class PresentationContext {

    protected final DComSession session;
    private final PduSyntaxId abstractSyntax;
    private final PduSyntaxId transferSyntax;

    public PresentationContext(DComSession session, PduSyntaxId abstractSyntax, PduSyntaxId transferSyntax) {
        this.session = session;
        this.abstractSyntax = abstractSyntax;
        this.transferSyntax = transferSyntax;
    }

    public PduSyntaxId getAbstractSyntax() {
        return abstractSyntax;
    }

    public PduSyntaxId getTransferSyntax() {
        return transferSyntax;
    }

    @Override
    public String toString() {
        return "PresentationContext [abstract=" + abstractSyntax + ", transfer=" + transferSyntax + "]";
    }
}
