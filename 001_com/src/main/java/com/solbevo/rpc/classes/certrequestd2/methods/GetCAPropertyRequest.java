package com.solbevo.rpc.classes.certrequestd2.methods;

import com.solbevo.rpc.dcom.OrpcRequest;
import com.solbevo.rpc.ndr.ConformantVaryingStringArray;
import com.solbevo.rpc.ndr.FullPointer;
import com.solbevo.rpc.ndr.Uuid;
import com.solbevo.rpc.pdu.PduOutput;
import com.solbevo.rpc.transport.TcpRpcConnection;

import io.netty.buffer.ByteBuf;

/**
 * Request for operation 7. The stub holds the optional CA name, then propId, propIndex and
 * propType as three little-endian 32-bit values.
 */
public class GetCAPropertyRequest extends OrpcRequest {

    /**
     * Values for propType. They tell the CA which encoding to use for the returned property.
     */
    public static final long PROPTYPE_LONG =         0x00000001;
    public static final long PROPTYPE_BINARY =       0x00000003;
    public static final long PROPTYPE_STRING =       0x00000004;
    public static final byte CA_DISP_INCOMPLETE = 0x00;

    public static final byte CA_DISP_ERROR = 0x01;

    public static final byte CA_DISP_REVOKED = 0x02;    // valid cert that's been revoked

    public static final byte CA_DISP_VALID = 0x03;

    public static final byte CA_DISP_INVALID = 0x04;   // negation of valid certs query

    /**
     * Values for propId. They run consecutively from 1.
     */
    public static final long CR_PROP_FILEVERSION      =0x00000001;

    public static final long CR_PROP_PRODUCTVERSION   =0x00000002;

    public static final long CR_PROP_EXITCOUNT        =0x00000003;

    public static final long CR_PROP_EXITDESCRIPTION  =0x00000004;     
                                                                        
    public static final long CR_PROP_POLICYDESCRIPTION=0x00000005;          
                                                                            
    public static final long CR_PROP_CANAME     =0x00000006;     

    public static final long CR_PROP_SANITIZEDCANAME =0x00000007;

    public static final long CR_PROP_SHAREDFOLDER =0x00000008;     
    public static final long CR_PROP_PARENTCA    =0x00000009;           
    public static final long CR_PROP_CATYPE      =0x0000000a;        


    public static final long CR_PROP_CASIGCERTCOUNT  =0x0000000b;  
    public static final long CR_PROP_CASIGCERT      =0x0000000c;        
    public static final long CR_PROP_CASIGCERTCHAIN =0x0000000d;         
    public static final long CR_PROP_CAXCHGCERTCOUNT  =0x0000000e;         
    public static final long CR_PROP_CAXCHGCERT     =0x0000000f;         
    public static final long CR_PROP_CAXCHGCERTCHAIN =0x00000010;        
    public static final long CR_PROP_BASECRL        =0x00000011;           
    public static final long CR_PROP_DELTACRL       =0x00000012;         
    public static final long CR_PROP_CACERTSTATE    =0x00000013;         
    public static final long CR_PROP_CRLSTATE        =0x00000014;        
    public static final long CR_PROP_CAPROPIDMAX    =0x00000015;           
    public static final long CR_PROP_DNSNAME        =0x00000016;         
    public static final long CR_PROP_ROLESEPARATIONENABLED =0x00000017;  
    public static final long CR_PROP_KRACERTUSEDCOUNT =0x00000018;             
    public static final long CR_PROP_KRACERTCOUNT =0x00000019;     
    public static final long CR_PROP_KRACERT      =0x0000001a;      
    public static final long CR_PROP_KRACERTSTATE =0x0000001b;      
    public static final long CR_PROP_ADVANCEDSERVER =0x0000001c;       
    public static final long CR_PROP_TEMPLATES    =0x0000001d;         
    public static final long CR_PROP_BASECRLPUBLISHSTATUS =0x0000001e;
    public static final long CR_PROP_DELTACRLPUBLISHSTATUS =0x0000001f;
    public static final long CR_PROP_CASIGCERTCRLCHAIN =0x00000020;    
    public static final long CR_PROP_CAXCHGCERTCRLCHAIN =0x00000021;   
    public static final long CR_PROP_CACERTSTATUSCODE =0x00000022;     
    public static final long CR_PROP_CAFORWARDCROSSCERT =0x00000023;   
    public static final long CR_PROP_CABACKWARDCROSSCERT =0x00000024;  
    public static final long CR_PROP_CAFORWARDCROSSCERTSTATE =0x00000025;
    public static final long CR_PROP_CABACKWARDCROSSCERTSTATE =0x00000026;
    public static final long CR_PROP_CACERTVERSION =0x00000027;          
    public static final long CR_PROP_SANITIZEDCASHORTNAME =0x00000028; 


    public static final long CR_PROP_CERTCDPURLS =0x00000029;           
    public static final long CR_PROP_CERTAIAURLS =0x0000002a;           
    public static final long CR_PROP_CERTAIAOCSPRLS =0x0000002b;        
    public static final long CR_PROP_LOCALENAME =0x0000002c;            
    public static final long CR_PROP_SUBJECTTEMPLATE_OIDS =0x0000002d;  


    /**
     * This stays without a string when the constructor receives a null caName.
     */
    private FullPointer<ConformantVaryingStringArray> caName = new FullPointer<>(ConformantVaryingStringArray.class);

    private long propId;

    private long propIndex;

    private long propType;

    /**
     *
     * @param connection TCP connection
     * @param ipid Interface Pointer Identifier
     * @param caName CA name. CA instance. This parameter is required if the
     * install is configured with role separation; otherwise, it is optional.
     * @param propId Property ID
     * @param propIndex Valid values:
     *             All indexes, use -1.
     *             IndexN (0 or greater): Certificate chain, 0 is server cert first
     *             intermediate cert up to the root cert. Certificate revocation
     *             list (use N for Delta Cert Revocation List)
     *
     * @param propType Type of property
     */
    public GetCAPropertyRequest(TcpRpcConnection connection, Uuid ipid, String caName, long propId, long propIndex,
            long propType) {
        super(connection, ipid);

        if (caName != null) {
            this.caName.setT(new ConformantVaryingStringArray(caName));
        }
        this.propId = propId;
        // An index of -1 is narrowed when written and goes out as 0xFFFFFFFF, which is the "all
        // indexes" value described above.
        this.propIndex = propIndex;
        this.propType = propType;
    }

    @Override
    public int getOpNum() {
        return 7;
    }

    @Override
    public String getOpName() {
        return "GetCAProperty";
    }

    @Override
    public void marshalStubData(PduOutput pduOutput) throws Exception {
        super.marshalStubData(pduOutput);

        // The name is variable-length and comes first, so the LONGs after it need their own
        // alignment.
        caName.marshal(pduOutput);

        // LONG propId;
        // LONG propIndex;
        // LONG propType;
        pduOutput.pad4();
        // One pad4 covers all three writes. Each is 4 bytes, so after the pad they land at offsets
        // 0, 4 and 8.
        ByteBuf bb = pduOutput.getBodyBuf();
        bb.writeIntLE((int) propId);
        bb.writeIntLE((int) propIndex);
        bb.writeIntLE((int) propType);
    }
}
