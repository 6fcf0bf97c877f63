package com.solbevo.rpc.epmap.objectexporter.methods;

import com.solbevo.rpc.dcom.ComVersion;
import com.solbevo.rpc.dcom.HResult;
import com.solbevo.rpc.epmap.OxidBindings;
import com.solbevo.rpc.ndr.DwordPrimitive;
import com.solbevo.rpc.ndr.FullPointer;
import com.solbevo.rpc.pdu.PduInput;
import com.solbevo.rpc.pdu.Response;
import com.solbevo.rpc.transport.TcpRpcConnection;

import io.netty.buffer.ByteBuf;

/**
 * The ServerAlive2Response class is used to represent a ServerAlive2Response PDU.
 *
 */
public class ServerAlive2Response extends Response {
  private ComVersion comVersion = new ComVersion();
  private FullPointer<OxidBindings> dsaOrBindings = new FullPointer<>(new OxidBindings());
  private DwordPrimitive dwReserved = new DwordPrimitive();
  private HResult hr = new HResult();

  /**
   * Constructs a {@link ServerAlive2Response} from the given {@link TcpRpcConnection}
   *
   * @param connection the {@link TcpRpcConnection}
   */
  public ServerAlive2Response(TcpRpcConnection connection) {
    super(connection);
  }

  @Override
  public void unmarshal(PduInput pduInput) throws Exception {
    super.unmarshal(pduInput);
    // The buffer is fetched here but read only for the status, after the nested fields have
    // consumed their bytes.
    ByteBuf b = pduInput.getBodyBuf();
    // Wire order is COM version, bindings, padding, reserved word, then status. The bindings can
    // end unaligned, hence align4.
    comVersion.unmarshal(pduInput);
    dsaOrBindings.unmarshal(pduInput);
    pduInput.align4();
    dwReserved.unmarshal(pduInput);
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

  /**
   * Returns the remote OXID bindings.
   *
   * @return the remote OXID bindings
   */
  public OxidBindings getOxidBindings() {
    return dsaOrBindings.getT();
  }

  @Override
  public String toString() {
    // The bindings are printed as the pointer object, not through getT as getOxidBindings returns
    // them.
    return String.format("ServerAlive2Response [comVersion=%s, dsaOrBindings=%s, dwReserved=%s, hr=%s]", comVersion, dsaOrBindings, dwReserved, hr);
  }
}
