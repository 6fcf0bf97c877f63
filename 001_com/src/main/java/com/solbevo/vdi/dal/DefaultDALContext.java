/*
 * Adapts a VDIContext into a DALContext by passing its LDAP context to the superclass, and
 * releases the VDIContext on close so it fits try-with-resources. The two factories differ only in
 * taking a pooled or an unpooled context, and both turn a connection failure into
 * DataLayerException.
 */
package com.solbevo.vdi.dal;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMConnectionFailedException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.dal.exception.DataLayerException;

public class DefaultDALContext extends DALContext implements AutoCloseable {
    private final VDIContext vdiContext;

    private DefaultDALContext(VDIContext vdiContext) {
        super(vdiContext.getLdapContext());
        this.vdiContext = vdiContext;
    }

    @Override
    public void close() {
        vdiContext.releaseVDIContext();
    }

    public static DefaultDALContext get() {
        try {
            return new DefaultDALContext(VDIContext.getDefaultContext());
        } catch (ADAMConnectionFailedException e) {
            throw new DataLayerException(e);
        }
    }

    public static DefaultDALContext getUnpooled() {
        try {
            return new DefaultDALContext(VDIContext.getDefaultContextUnpooled());
        } catch (ADAMConnectionFailedException e) {
            throw new DataLayerException(e);
        }
    }
}
