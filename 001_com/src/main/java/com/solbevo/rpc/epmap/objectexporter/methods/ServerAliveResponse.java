package com.solbevo.rpc.epmap.objectexporter.methods;

import com.solbevo.rpc.dcom.HResult;
import com.solbevo.rpc.pdu.PduInput;
import com.solbevo.rpc.pdu.Response;
import com.solbevo.rpc.transport.TcpRpcConnection;

import io.netty.buffer.ByteBuf;

/**
 * The ServerAliveResponse class is used to represent a ServerAliveResponse PDU.
 *
 */
public class ServerAliveResponse extends Response {
  private HResult hr = new HResult();

  /**
   * Constructs a {@link ServerAliveResponse} from the given {@link TcpRpcConnection}.
   *
   * @param connection the {@link TcpRpcConnection}
   */
  public ServerAliveResponse(TcpRpcConnection connection) {
    super(connection);
  }

  @Override
  public void unmarshal(PduInput pduInput) throws Exception {
    super.unmarshal(pduInput);
    // The stub is a single 4-byte little-endian status, read after the base response has been
    // unmarshalled.
    ByteBuf b = pduInput.getBodyBuf();
    hr = HResult.fromWin32ErrorCode(b.readIntLE());
  }

  /**
   * Returns the result status of the method call.
   *
   * @return the result status of the method call
   */
  public HResult getHResult() {
    return this.hr;
  }

  @Override
  public String toString() {
    return String.format("ServerAliveResponse [hr=%s]", hr);
  }
}
