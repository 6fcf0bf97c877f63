package com.solbevo.rpc.ndr;

import com.solbevo.rpc.pdu.PduInput;
import com.solbevo.rpc.pdu.PduOutput;

import io.netty.buffer.ByteBuf;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Conformant array
 * <pre>
 * To pass a conformant array, the size of the array is represented as an unsigned long immediately preceding the first element in the array.
 * </pre>
 */
public class ConformantArray<T extends Marshallable> implements Marshallable {
    private static final Logger log = LogManager.getLogger();

    /**
     * Element count; setArrayList, add and marshalConformant keep it equal to the list size, and
     * unmarshal takes it from the wire.
     */
    private long maxCount;

    private Class<T> clazz;

    private List<T> arrayList = new ArrayList<>();

    public ConformantArray(Class<T> clazz) {
        this.clazz = clazz;
    }

    public long getMaxCount() {
        return maxCount;
    }

    public List<T> getArrayList() {
        return arrayList;
    }

    /**
     * A null list gives a count of 0.
     */
    public void setArrayList(List<T> arrayList) {
        this.arrayList = arrayList;
        if (arrayList == null) {
            maxCount = 0;
        } else {
            maxCount = arrayList.size();
        }
    }

    public void add(T e) {
        arrayList.add(e);
        maxCount = arrayList.size();
    }

    @Override
    public void unmarshalConformant(PduInput pduInput) throws Exception {
        ByteBuf body = pduInput.getBodyBuf();
        // The count comes before any element's fixed part; both later unmarshal phases loop over
        // it.
        maxCount = body.readUnsignedIntLE();
    }

    @Override
    public void unmarshalEntity(PduInput pduInput) throws Exception {
        // T must declare a no-arg constructor; without one this fails with
        // IllegalArgumentException.
        Constructor<T> ctor;
        try {
            ctor = clazz.getDeclaredConstructor();
        } catch (NoSuchMethodException nsmEx) {
            String errMsg = String.format("Class %s does not have a noargs constructor", clazz.getName());
            log.error(errMsg);
            throw new IllegalArgumentException(errMsg, nsmEx);
        }
        // Elements are appended, so the list should be empty beforehand; unmarshalDeferred then
        // reads indexes 0 to maxCount-1.
        for (int i = 0; i < maxCount; i++) {
            T e = ctor.newInstance();
            e.unmarshalEntity(pduInput);
            arrayList.add(e);
        }
    }

    @Override
    public void unmarshalDeferred(PduInput pduInput) throws Exception {
        // All fixed parts are read first, then each element's deferred data in the same order,
        // since the pointees follow the whole array.
        for (int i = 0; i < maxCount; i++) {
            T e = arrayList.get(i);
            e.unmarshalDeferred(pduInput);
        }
    }

    @Override
    public void marshalConformant(PduOutput pduOutput) throws Exception {
        ByteBuf body = pduOutput.getBodyBuf();
        // Recomputed from the list so direct edits through getArrayList() are counted.
        maxCount = arrayList.size();
        body.writeIntLE((int) maxCount);
    }

    @Override
    public void marshalEntity(PduOutput pduOutput) throws Exception {
        for (int i = 0; i < arrayList.size(); i++) {
            T e = arrayList.get(i);
            e.marshalEntity(pduOutput);
        }
    }

    @Override
    public void marshalDeferred(PduOutput pduOutput) throws Exception {
        for (int i = 0; i < arrayList.size(); i++) {
            T e = arrayList.get(i);
            e.marshalDeferred(pduOutput);
        }
    }

}
