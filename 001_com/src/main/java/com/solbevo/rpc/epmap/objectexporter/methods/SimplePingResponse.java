package com.solbevo.rpc.epmap.objectexporter.methods;

import com.solbevo.rpc.dcom.HResult;
import com.solbevo.rpc.pdu.PduInput;
import com.solbevo.rpc.pdu.Response;
import com.solbevo.rpc.transport.TcpRpcConnection;

import io.netty.buffer.ByteBuf;

/**
 * The SimplePingResponse class is used to represent a SimplePingResponse PDU.
 *
 */
public class SimplePingResponse extends Response {
  private HResult hr = new HResult();

  /**
   * Constructs a {@link SimplePingResponse} from the given {@link TcpRpcConnection}.
   *
   * @param connection the {@link TcpRpcConnection}
   */
  public SimplePingResponse(TcpRpcConnection connection) {
    super(connection);
  }

  @Override
  public void unmarshal(PduInput pduInput) throws Exception {
    super.unmarshal(pduInput);
    // The reply stub is only a 4-byte little-endian status, converted with
    // HResult.fromWin32ErrorCode. Nothing else is read.
    ByteBuf b = pduInput.getBodyBuf();
    hr = HResult.fromWin32ErrorCode(b.readIntLE());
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
    return String.format("SimplePingResponse [hr=%s]", hr);
  }
}
