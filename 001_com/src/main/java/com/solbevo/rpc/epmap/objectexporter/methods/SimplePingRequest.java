package com.solbevo.rpc.epmap.objectexporter.methods;

import com.solbevo.rpc.pdu.PduOutput;
import com.solbevo.rpc.pdu.Request;
import com.solbevo.rpc.transport.TcpRpcConnection;

import io.netty.buffer.ByteBuf;

/**
 * The SimplePingRequest class is used to represent a SimplePingRequest PDU.
 *
 */
public class SimplePingRequest extends Request {
  private long pingSetId;

  /**
   * Constructs a {@link SimplePingRequest} from the given {@link TcpRpcConnection}.
   *
   * @param connection the {@link TcpRpcConnection}
   * @param pingSetId the ping set identifier
   */
  public SimplePingRequest(TcpRpcConnection connection, long pingSetId) {
    super(connection);
    this.pingSetId = pingSetId;
  }

  @Override
  public int getOpNum() {
    // Operation number 1 selects SimplePing.
    return 1;
  }

  @Override
  public String getOpName() {
    return "SimplePing";
  }

  @Override
  public void marshalStubData(PduOutput pduOutput) throws Exception {
    ByteBuf b = pduOutput.getBodyBuf();
    // The stub is just the 8-byte little-endian set ID, so no padding step is needed.
    b.writeLongLE(pingSetId);
  }
}
