package com.solbevo.rpc.epmap.objectexporter.methods;

import com.solbevo.rpc.pdu.PduOutput;
import com.solbevo.rpc.pdu.Request;
import com.solbevo.rpc.transport.TcpRpcConnection;

/**
 * The ServerAlive2Request class is used to represent a ServerAlive2Request PDU.
 * The request carries no stub data.
 *
 */
public class ServerAlive2Request extends Request {

  /**
   * Constructs a {@link ServerAlive2Request} from the given {@link TcpRpcConnection}
   *
   * @param connection the {@link TcpRpcConnection}
   */
  public ServerAlive2Request(TcpRpcConnection connection) {
    super(connection);
  }

  @Override
  public int getOpNum() {
    // Operation number 5 selects ServerAlive2, and ServerAlive uses 3.
    return 5;
  }

  @Override
  public String getOpName() {
    return "ServerAlive2";
  }

  @Override
  public void marshalStubData(PduOutput pduOutput) throws Exception {
  }
}
