package com.solbevo.rpc.epmap.objectexporter.methods;

import com.solbevo.rpc.dcom.HResult;
import com.solbevo.rpc.pdu.PduInput;
import com.solbevo.rpc.pdu.Response;
import com.solbevo.rpc.transport.TcpRpcConnection;

import io.netty.buffer.ByteBuf;

/**
 * The ComplexPingResponse class is used to represent a ComplexPingResponse PDU.
 * It carries the ping set identifier, the ping back-off factor and the result status (hr).
 *
 */
public class ComplexPingResponse extends Response {
  private long pingSetId;
  private short pingBackoffFactor;
  private HResult hr = new HResult();

  /**
   * Constructs a {@link ComplexPingResponse} from the given {@link TcpRpcConnection}.
   *
   * @param connection the {@link TcpRpcConnection}
   */
  public ComplexPingResponse(TcpRpcConnection connection) {
    super(connection);
  }

  @Override
  public void unmarshal(PduInput pduInput) throws Exception {
    super.unmarshal(pduInput);
    ByteBuf b = pduInput.getBodyBuf();
    pingSetId = b.readLongLE();
    pingBackoffFactor = b.readShortLE();
    // The 8-byte set ID plus the 2-byte back-off factor end 2 bytes short of a 4-byte boundary.
    // Aligning skips those 2 bytes before the 4-byte status.
    pduInput.align4();
    hr = HResult.fromWin32ErrorCode(b.readIntLE());
  }

  /**
   * Returns the ping set identifier.
   *
   * @return the ping set identifier
   */
  public long getPingSetId() {
    return pingSetId;
  }

  /**
   * Returns the ping back-off factor.
   *
   * @return the ping back-off factor
   */
  public short getPingBackoffFactor() {
    return pingBackoffFactor;
  }

  /**
   * Returns the result status of the method call.
   *
   * @return the result status of the method call
   */
  public HResult getHResult() {
    return hr;
  }

  @Override
  public String toString() {
    return String.format("ComplexPingResponse [pingSetId=0x%x, pingBackoffFactor=%d, hr=%s]", pingSetId, pingBackoffFactor, hr);
  }
}
