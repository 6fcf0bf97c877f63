package com.solbevo.rpc.epmap.objectexporter.methods;

import com.jaldetro.directory.util.AdRedactUtils;
import com.solbevo.rpc.dcom.ComVersion;
import com.solbevo.rpc.dcom.HResult;
import com.solbevo.rpc.dcom.OxidInfo;
import com.solbevo.rpc.epmap.OxidBindings;
import com.solbevo.rpc.ndr.DwordPrimitive;
import com.solbevo.rpc.ndr.FullPointer;
import com.solbevo.rpc.ndr.Uuid;
import com.solbevo.rpc.pdu.PduInput;
import com.solbevo.rpc.pdu.Response;
import com.solbevo.rpc.transport.TcpRpcConnection;

import io.netty.buffer.ByteBuf;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The ResolveOxid2Response class is used to represent a ResolveOxid2Response PDU.
 *
 */
public class ResolveOxid2Response extends Response {
  private static final Logger log = LogManager.getLogger();

  /**
   * The OXID is not read from the reply. It is the value the caller passed in, so getOxidInfo can
   * report which exporter was resolved.
   */
  private long oxid;
  private FullPointer<OxidBindings> dsaOxidBindings = new FullPointer<>(new OxidBindings());
  private Uuid ipidRemUnknown = new Uuid();
  private DwordPrimitive authnHint = new DwordPrimitive();
  private ComVersion comVersion = new ComVersion();
  private HResult hr = new HResult();

  /**
   * Constructs a {@link ResolveOxid2Response} from the given {@link TcpRpcConnection} and oxid.
   *
   * @param connection the {@link TcpRpcConnection}
   * @param oxid the object exporter ID
   */
  public ResolveOxid2Response(TcpRpcConnection connection, long oxid) {
    super(connection);
    this.oxid = oxid;
  }

  @Override
  public void unmarshal(PduInput pduInput) throws Exception {
    super.unmarshal(pduInput);
    // Fields must be unmarshalled in wire order: bindings, then after alignment the IPID,
    // authentication hint, COM version and status.
    dsaOxidBindings.unmarshal(pduInput);
    // The bindings can end off a 4-byte boundary, so align before the fixed-size fields that
    // follow.
    pduInput.align4();
    ipidRemUnknown.unmarshal(pduInput);
    authnHint.unmarshal(pduInput);
    comVersion.unmarshal(pduInput);
    ByteBuf b = pduInput.getBodyBuf();
    hr = HResult.fromWin32ErrorCode(b.readIntLE());
    // Logged through toString, which passes the OXID through AdRedactUtils.renderID.
    log.debug(toString());
  }

  /**
   * Returns the {@link OxidInfo} for the remote process.
   *
   * @return the {@link OxidInfo}
   */
  public OxidInfo getOxidInfo() {
    // Builds a new OxidInfo on each call. Before unmarshal has run, it holds the
    // default-constructed fields.
    OxidBindings oxidBindings = dsaOxidBindings.getT();
    return new OxidInfo(oxid, oxidBindings.getStringBindings(), oxidBindings.getSecurityBindings(), ipidRemUnknown, authnHint.getValue(), comVersion);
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
    return String.format("ResolveOxid2Response [oxid=%s, dsaOxidBindings=%s, ipidRemUnknown=%s, authnHint=%d, comVersion=%s, hr=%s]",
        AdRedactUtils.renderID(oxid), dsaOxidBindings.getT(), ipidRemUnknown, authnHint.getValue(), comVersion, hr);
  }
}
