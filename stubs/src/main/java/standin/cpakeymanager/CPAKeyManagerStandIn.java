// Stand-in for the native CPA key manager service (message framework queue "CPAKeyManager"), which
// keeps the pod's CPA wrapping key pair: the RSA key pair the other pods of a linked mode
// federation wrap the keys of what they send this pod under. It keeps the pairs in the machine's
// key vault as the generations of "SHARED\CPA" (the key the wrapped keys name: "CPA" in the shared
// name space) and answers:
// - InitCPAKeyPair: makes generation 1 unless a pair is there, and stamps the time on the local
//   linked mode settings (CN=Common,OU=Global,OU=LMV,OU=Properties, pae-CPAKeyParams
//   "updated=yyyy-MM-dd HH.mm.ss"), from which the broker counts the pair's 90 days;
// - RotateCPAKeyPair (keysToRetain): makes the next generation and stamps the time again. The
//   older generations stay in the vault, which removes no single generation, so older wrapped keys
//   still open;
// - ClearCPAKeyPair: removes every generation;
// - PublishToGlobalLdap: writes the latest pair on this pod's entry in the global directory
//   (CN=pod id,OU=Pod,OU=Properties, the pod id being pae-GUID of the local linked mode settings)
//   as pae-CPAKeyWrappingParams "pubKey=" (Base64 of the X.509 public key), "pubKeySign=" (Base64
//   of its proof of possession: the pair's signature over the SHA-256 of "ExportEx_DataToSign")
//   and "gen=";
// - diag: Scenario 5 while this server holds the pod's pair (its key ids are in step with the pod,
//   whose only server it is here), else 0.
package standin.cpakeymanager;

import com.solbevo.vdi.linkedmode.ldap.LdapAccessException;
import com.solbevo.vdi.linkedmode.ldap.LdapUtil;
import com.solbevo.vdi.linkedmode.ldap.LinkedModeDataUtil;
import com.solbevo.vdi.mfwj.IService;
import com.solbevo.vdi.mfwj.MessageHandler;
import com.solbevo.vdi.mfwj.PropertyBag;
import com.solbevo.vdi.mfwj.WorkItem;
import com.solbevo.vdi.orchestratorj.keyvault.KeyName;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultException;
import com.solbevo.vdi.orchestratorj.keyvault.KeyVaultTransform;
import com.solbevo.vdi.orchestratorj.keyvault.NativeKeyVault;
import com.solbevo.vdi.orchestratorj.keyvault.PublicKeyWithProof;

import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

public class CPAKeyManagerStandIn implements IService {

    public static final String QUEUE = "CPAKeyManager";

    private static final KeyName PAIR = new KeyName(KeyVault.NameSpace.SHARED, "CPA");
    private static final int KEY_LENGTH = 2048;
    private static final String PROOF_MESSAGE = "ExportEx_DataToSign";
    private static final String LMV_COMMON = "CN=Common,OU=Global,OU=LMV,OU=Properties";
    private static final int SCENARIO_IN_STEP = 5;

    /** Registers the stand-in on the CPA key manager queue of this process. */
    public static boolean start() {
        return MessageHandler.startServiceByRef(QUEUE, CPAKeyManagerStandIn.class);
    }

    @Override
    public boolean Init(String xml) {
        return true;
    }

    @Override
    public boolean Exit() {
        return true;
    }

    @Override
    public void Pause() {
    }

    @Override
    public void Continue() {
    }

    @Override
    public WorkItem CreateWorkItem() {
        return new WorkItem() {
            @Override
            public boolean MessageHandler(String hint, PropertyBag req, PropertyBag resp) {
                return handle(hint, req, resp);
            }
        };
    }

    private static synchronized boolean handle(String op, PropertyBag req, PropertyBag resp) {
        KeyVault vault = new NativeKeyVault();
        try {
            switch (op) {
                case "InitCPAKeyPair":
                    if (vault.latest(PAIR.getFullName()) <= 0) {
                        newPair(vault);
                    }
                    return true;
                case "RotateCPAKeyPair":
                    newPair(vault);
                    return true;
                case "ClearCPAKeyPair":
                    vault.removeKey(PAIR.getFullName());
                    return true;
                case "PublishToGlobalLdap":
                    publish(vault);
                    return true;
                case "diag":
                    resp.addInt("Scenario", vault.latest(PAIR.getFullName()) > 0 ? SCENARIO_IN_STEP : 0);
                    return true;
                default:
                    resp.setError("Not supported: " + op);
                    return false;
            }
        } catch (KeyVaultException | LdapAccessException | NoSuchAlgorithmException e) {
            resp.setError(op + " failed: " + e.getMessage());
            return false;
        }
    }

    private static void newPair(KeyVault vault) throws KeyVaultException, LdapAccessException {
        vault.addKeyPair(KEY_LENGTH, PAIR.getFullName());
        BasicAttribute params = new BasicAttribute("pae-CPAKeyParams",
                "updated=" + new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(new Date()));
        new LdapUtil().updateInLocalLdap(LMV_COMMON,
                new ModificationItem[] {new ModificationItem(DirContext.REPLACE_ATTRIBUTE, params)});
    }

    private static void publish(KeyVault vault) throws KeyVaultException, LdapAccessException, NoSuchAlgorithmException {
        int gen = vault.latest(PAIR.getFullName());
        if (gen <= 0) {
            throw new KeyVaultException("No CPA key pair");
        }
        String pod = LinkedModeDataUtil.CommonConfigUtil.getLocalPodId();
        if (pod == null) {
            throw new LdapAccessException("The local pod id cannot be read");
        }
        KeyName name = new KeyName(KeyVault.NameSpace.SHARED, PAIR.name);
        name.setGen(gen);
        PublicKeyWithProof key = new PublicKeyWithProof(name, PROOF_MESSAGE, KeyVaultTransform.HashAlgorithmName.SHA256);
        vault.getPublic(key);
        BasicAttribute params = new BasicAttribute("pae-CPAKeyWrappingParams");
        params.add("pubKey=" + Base64.getEncoder().encodeToString(key.getKey()));
        params.add("pubKeySign=" + Base64.getEncoder().encodeToString(key.getProof()));
        params.add("gen=" + gen);
        new LdapUtil().updateInGlobalLdap(LdapUtil.constructPodPropertiesRDN(pod),
                new ModificationItem[] {new ModificationItem(DirContext.REPLACE_ATTRIBUTE, params)});
    }
}
