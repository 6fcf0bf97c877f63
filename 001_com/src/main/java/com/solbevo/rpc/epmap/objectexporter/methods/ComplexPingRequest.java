package com.solbevo.rpc.epmap.objectexporter.methods;

import com.solbevo.rpc.ndr.ConformantArray;
import com.solbevo.rpc.ndr.FullPointer;
import com.solbevo.rpc.ndr.HyperPrimitive;
import com.solbevo.rpc.pdu.PduOutput;
import com.solbevo.rpc.pdu.Request;
import com.solbevo.rpc.transport.TcpRpcConnection;

import io.netty.buffer.ByteBuf;

import java.util.List;

/**
 * The ComplexPingRequest class is used to represent a ComplexPingRequest PDU.
 * It carries the ping set identifier, a sequence number and the object identifiers to add to and delete from the set.
 *
 */
public class ComplexPingRequest extends Request {
  private long pingSetId;
  private short sequenceNum;
  private FullPointer<ConformantArray<HyperPrimitive>> oidsAddToSet = new FullPointer<>(new ConformantArray<>(HyperPrimitive.class));
  private FullPointer<ConformantArray<HyperPrimitive>> oidsDelFromSet = new FullPointer<>(new ConformantArray<>(HyperPrimitive.class));

  /**
   * Constructs a {@link ComplexPingRequest} for a given {@link TcpRpcConnection}.
   *
   * @param connection the {@link TcpRpcConnection}
   * @param pingSetId the ping set identifier
   * @param sequenceNum the sequence number
   * @param oidsAddToSet the list of object identifiers to add to the ping set
   * @param oidsDelFromSet the list of object identifiers to delete from the ping set
   */
  public ComplexPingRequest(TcpRpcConnection connection, long pingSetId, short sequenceNum, List<HyperPrimitive> oidsAddToSet,
      List<HyperPrimitive> oidsDelFromSet) {
    super(connection);
    this.pingSetId = pingSetId;
    this.sequenceNum = sequenceNum;
    this.oidsAddToSet.getT().setArrayList(oidsAddToSet);
    this.oidsDelFromSet.getT().setArrayList(oidsDelFromSet);
  }

  @Override
  public int getOpNum() {
    // Operation number 2 selects ComplexPing on the remote interface and must stay in step with
    // the other operation numbers.
    return 2;
  }

  @Override
  public String getOpName() {
    return "ComplexPing";
  }

  @Override
  public void marshalStubData(PduOutput pduOutput) throws Exception {
    ByteBuf b = pduOutput.getBodyBuf();
    b.writeLongLE(pingSetId);
    b.writeShortLE(sequenceNum);
    // Each count is written as a 16-bit value, and writeShortLE keeps only the low 16 bits, so
    // each list must hold at most 65535 IDs.
    b.writeShortLE((int) oidsAddToSet.getT().getMaxCount());
    b.writeShortLE((int) oidsDelFromSet.getT().getMaxCount());
    // From a 4-aligned start the fields above take 8+2+2+2 = 14 bytes, so this adds 2 bytes before
    // the pointers.
    pduOutput.pad4();
    // The add list goes before the delete list, matching the order of the counts written above.
    oidsAddToSet.marshal(pduOutput);// OidsAddToSet
    oidsDelFromSet.marshal(pduOutput);// OidsDelFromSet
  }
}
