package com.solbevo.rpc.ndr;

import com.solbevo.rpc.pdu.PduInput;
import com.solbevo.rpc.pdu.PduOutput;

import io.netty.buffer.ByteBuf;

import java.lang.reflect.Constructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pointer marshalled as a referent ID, with the pointed-to object
 * marshalled in the deferred part when the referent is non-zero.
 */
public class FullPointer<T extends Marshallable> implements Marshallable {
    private static final Logger log = LogManager.getLogger();

    /**
     * On read, only zero versus non-zero matters; this value is not used when marshalling.
     */
    private int referent;

    private Class<T> clazz;

    private T t;

    public FullPointer(Class<T> clazz) {
        this.clazz = clazz;
    }

    /**
     * No class is stored, so unmarshalling a non-zero referent needs this target, or one set
     * through setT.
     */
    public FullPointer(T t) {
        this.t = t;
    }
    
    public T getT() {
        return t;
    }

    public void setT(T t) {
        this.t = t;
    }

    @Override
    public void unmarshalEntity(PduInput pduInput) throws Exception {
        ByteBuf body = pduInput.getBodyBuf();
        referent = body.readIntLE();
    }

    @Override
    public void unmarshalDeferred(PduInput pduInput) throws Exception {
        if (referent != 0) {
            // An existing target is filled in place; a new one is created only when none was
            // given.
            if (t == null) {
                if (clazz == null) {
                    throw new IllegalArgumentException("No target object or class provided to unmarshall FullPointer");
                }
                Constructor<T> ctor;
                try {
                    ctor = clazz.getDeclaredConstructor();
                } catch (NoSuchMethodException nsmEx) {
                    String errMsg = String.format("Class %s does not have a noargs constructor", clazz.getName());
                    log.error(errMsg);
                    throw new IllegalArgumentException(errMsg, nsmEx);
                }
                t = ctor.newInstance();
            }
            // The pointee is decoded in full, all three phases, within this deferred pass.
            t.unmarshal(pduInput);
        }
    }

    @Override
    public void marshalEntity(PduOutput pduOutput) throws Exception {
        // The referent written depends on t; marshalDeferred writes the pointee only when t is not
        // null.
        pduOutput.writeReferentId(t);
    }

    @Override
    public void marshalDeferred(PduOutput pduOutput) throws Exception {
        if (t != null) {
            t.marshal(pduOutput);
        }
    }
}
