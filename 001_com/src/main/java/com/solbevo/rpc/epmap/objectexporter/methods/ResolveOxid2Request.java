package com.solbevo.rpc.epmap.objectexporter.methods;

import com.solbevo.rpc.ndr.ConformantArray;
import com.solbevo.rpc.ndr.HyperPrimitive;
import com.solbevo.rpc.ndr.ShortPrimitive;
import com.solbevo.rpc.ndr.TowerId;
import com.solbevo.rpc.pdu.PduOutput;
import com.solbevo.rpc.pdu.Request;
import com.solbevo.rpc.transport.TcpRpcConnection;

import io.netty.buffer.ByteBuf;

/**
 * The ResolveOxid2Request class is used to represent a ResolveOxid2Request PDU.
 * The requested protocol sequences array contains a single entry describing the TCP protocol sequence.
 *
 */
public class ResolveOxid2Request extends Request {
  private HyperPrimitive oxid;
  private ConformantArray<ShortPrimitive> requestedProtseqs = new ConformantArray<ShortPrimitive>(ShortPrimitive.class);

  /**
   * Constructs a {@link ResolveOxid2Request} from the given {@link TcpRpcConnection} and OXID.
   *
   * @param connection the {@link TcpRpcConnection}
   * @param oxid the OXID long value
   */
  public ResolveOxid2Request(TcpRpcConnection connection, long oxid) {
    super(connection);
    this.oxid = new HyperPrimitive(oxid);
    // Exactly one protocol sequence is requested, so the count written in marshalStubData is 1.
    this.requestedProtseqs.add(new ShortPrimitive(TowerId.EPM_PROTOCOL_TCP.getTowerId()));
  }

  @Override
  public int getOpNum() {
    // Operation number 4 selects ResolveOxid2.
    return 4;
  }

  @Override
  public String getOpName() {
    return "ResolveOxid2";
  }

  @Override
  public void marshalStubData(PduOutput pduOutput) throws Exception {
    oxid.marshal(pduOutput);
    ByteBuf b = pduOutput.getBodyBuf();
    b.writeShortLE((int) requestedProtseqs.getMaxCount());
    // The 8-byte OXID and the 2-byte count take 10 bytes, so pad4 adds 2 and the array starts
    // 4-aligned.
    pduOutput.pad4();
    requestedProtseqs.marshal(pduOutput);
  }
}
