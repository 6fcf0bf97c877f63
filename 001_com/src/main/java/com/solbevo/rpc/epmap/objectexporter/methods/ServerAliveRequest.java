package com.solbevo.rpc.epmap.objectexporter.methods;

import com.solbevo.rpc.pdu.PduOutput;
import com.solbevo.rpc.pdu.Request;
import com.solbevo.rpc.transport.TcpRpcConnection;

/**
 * The ServerAliveRequest class is used to represent a ServerAliveRequest PDU.
 * The request carries no stub data.
 *
 */
public class ServerAliveRequest extends Request {

  /**
   * Constructs a {@link ServerAliveRequest} from the given {@link TcpRpcConnection}.
   *
   * @param connection the {@link TcpRpcConnection}
   */
  public ServerAliveRequest(TcpRpcConnection connection) {
    super(connection);
  }

  @Override
  public int getOpNum() {
    // Operation number 3 selects ServerAlive, and ServerAlive2 uses 5.
    return 3;
  }

  @Override
  public String getOpName() {
    return "ServerAlive";
  }

  @Override
  public void marshalStubData(PduOutput pduOutput) throws Exception {
  }
}
