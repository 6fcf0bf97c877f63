/*
 * Sends one command through an SDMessageManager inside a SASL authentication exchange and returns
 * the manager's parsed reply. The static sendMessage makes a fresh instance per call, so each
 * exchange gets its own encryptId. Tokens pass back and forth, tagged "begin" and then "continue",
 * until a reply is empty or the context yields no further token. The command is then wrapped, sent
 * as "data", unwrapped and handed to processMessage. Any caught failure resets the manager's
 * answer and returns null.
 */
package com.solbevo.vdi.sessionclientapi;

import com.solbevo.vdi.common.winauth.SASLAuthContext;
import com.solbevo.vdi.common.winauth.UserContext;
import com.solbevo.vdi.common.winauth.UserContextFactory;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.commonutils.Base64;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.rmi.server.UID;
import java.util.HashMap;
import java.util.Vector;

public class SSPIMessage {

    /**
     * Map key carrying the Base64 payload in both requests and replies.
     */
    public static final String ENCRYPT_MARK = "__JMS_ENCRYPTED__";

    public static HashMap sendMessage(String _command, HashMap _parameters, SDMessageManager _theManager) {
        SSPIMessage me = new SSPIMessage(_command, _parameters, _theManager);
        return me.sendMessage();
    }

    private static final Logger log = Logger.getLogger(SSPIMessage.class);
    private String command;
    private HashMap parameters;
    private SDMessageManager theManager;
    /**
     * A fresh UID per instance, sent unchanged with every step of one exchange.
     */
    private UID encryptId;
    private HashMap connectionMap;
    /**
     * Set in sendMessage and used by consumeToken and consumeData; released once sendMessage
     * finishes.
     */
    private SASLAuthContext saslCtx = null;

    protected SSPIMessage(String _command, HashMap _parameters, SDMessageManager _theManager) {
        command = _command;
        parameters = _parameters;
        theManager = _theManager;
        encryptId = new UID();
    }

    protected HashMap sendMessage() {
        UserContext user = UserContextFactory.currentContext();
        boolean success = false;
        try {
            PropertyBag params = new PropertyBag();
            // Targets the local service principal name.
            params.add("target", WinAuthUtils.getLocalSPN(null));
            params.addBool("traceattributes", true);
            saslCtx = user.initiateSASLAuthentication(params);
            byte[] token = saslCtx.getInitialToken();
            String state = "begin";
            while (token != null) {
                token = consumeToken(state, token);
                state = "continue";
            }
            consumeData();
            success = true;
            if (log.isTraceEnabled()) {
                log.trace("sendMessage SSPI successfull");
            }
        } catch (WinAuthException e) {
            log.error("sendMessage SSPI failed, winauth exception: " + e);
        } catch (NoSuchSessionException e) {
            log.error("sendMessage SSPI failed, no valid response");
        } catch (Exception e) {
            log.debug("Exception in SSPIMessage.sendMessage: " + e, e);
            log.error("sendMessage SSPI failed");
        }
        // Even if consumeData had already stored a map, a later failure discards it and returns
        // null.
        if (!success) {
            theManager.resetAnswer();
            connectionMap = null;
        }
        if (saslCtx != null) {
            saslCtx.release();
        }
        user.release();
        return connectionMap;
    }

    private byte[] consumeToken(String state, byte[] token) throws Exception {
        byte[] nextToken = send(state, token);

        // An empty reply ends the handshake, and the null return stops the loop in sendMessage.
        if (nextToken.length == 0) {
            return null;
        }
        return saslCtx.consumeToken(nextToken, 0, nextToken.length);
    }

    private void consumeData() throws Exception {
        // build message
        SDMessage theMessage = new SDMessage();
        theMessage.buildCommand(command, parameters);
        byte[] data = theMessage.getBufferForSend();

        // Only the wrapped form of the built command is sent.
        data = saslCtx.wrap(data, 0, data.length);

        byte wrappedData[] = send("data", data);
        byte b[] = saslCtx.unwrap(wrappedData, 0, wrappedData.length);
        String xml = new String(b, "UTF-8");
        connectionMap = theManager.processMessage(command, xml);
    }

    private byte[] send(String state, byte[] bytes) throws Exception {
        HashMap<String, String> msgMap = new HashMap();
        msgMap.put(ENCRYPT_MARK, Base64.encodeToString(bytes));
        msgMap.put("encryptId", encryptId.toString());
        msgMap.put("encryptState", state);

        theManager.resetAnswer();

        // The command name travels with every step, the token exchange included.
        HashMap response = theManager.sendMessage(command, msgMap);

        // Raised as NoSuchSessionException, which sendMessage logs as having no valid response.
        if (response == null || response.isEmpty()) {
            log.error("sendMessage return NO DATA");
            throw new NoSuchSessionException();
        }

        // Takes whichever value the response map yields first, so a reply must hold one entry,
        // itself a map with the payload under ENCRYPT_MARK.
        HashMap answerMap = (HashMap) new Vector(response.values()).firstElement();

        String data = (String) answerMap.get(ENCRYPT_MARK);
        return Base64.decodeFromString(data);
    }
}
