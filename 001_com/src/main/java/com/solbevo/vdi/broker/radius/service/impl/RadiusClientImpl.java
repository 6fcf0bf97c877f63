/*
 * Sends RADIUS authentication and accounting requests to one configured server through the
 * com.theorem.radius3 library, and turns each outcome into a RadiusResponse. The factory builds an
 * instance whose base attributes (NAS-IP-Address, NAS-Port and an optional custom attribute
 * number) are the starting point of every request list. authenticate makes a new library client
 * for the authentication port and sends the first packet using the configured scheme. After an
 * IOException it resends with retry, up to the configured number of tries, then passes the outcome
 * to buildResponse, which decodes the custom attribute and reads State and Reply-Message from
 * challenges. sendAccounting uses the same send-then-retry loop on the accounting port, and
 * nextSessionId draws ids from a counter shared by all instances.
 */
package com.solbevo.vdi.broker.radius.service.impl;

import lombok.SneakyThrows;
import com.solbevo.vdi.broker.radius.RadiusServerConfig;
import com.solbevo.vdi.broker.radius.service.AccountingAction;
import com.solbevo.vdi.broker.radius.service.RadiusClient;
import com.solbevo.vdi.broker.radius.service.RadiusException;
import com.solbevo.vdi.broker.radius.service.RadiusResponse;
import com.solbevo.vdi.broker.radius.service.RadiusResponseType;
import com.solbevo.vdi.commonutils.NetworkAddressUtil;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.logger.Logger;
import com.theorem.radius3.AttributeList;
import com.theorem.radius3.RADIUSClient;
import com.theorem.radius3.RADIUSEncrypt;
import com.theorem.radius3.RADIUSException;
import com.theorem.radius3.dictionary.DefaultDictionary;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicLong;

public class RadiusClientImpl
        implements RadiusClient
{
    private static final Logger logger = Logger.getLogger(RadiusClientImpl.class);
    /**
     * Static, so ids from nextSessionId are unique across every instance in the JVM; it starts at
     * 0, so the first id handed out is 1.
     */
    private static final AtomicLong requestCounter = new AtomicLong(0);
    private final RadiusServerConfig config;
    /**
     * Built once in the constructor and never changed afterwards; each request wraps it in a new
     * AttributeList before adding its own attributes such as State or User-Name.
     */
    private AttributeList baseAttributes;
    /**
     * When true, an Access-Accept to an MSCHAP2 request is taken as is, without checking the
     * server's reply with cmpMSCHAP2.
     */
    private boolean skipMschap2Validation;


    /**
     * The constructor is private, so this factory is the only way to get an instance; it fails
     * with RadiusException when the local host address cannot be resolved.
     */
    public static RadiusClientImpl create(RadiusServerConfig config, boolean skipMschap2Validation) {
        logger.debug("create RadiusClient");
        RadiusClientImpl radiusClient = new RadiusClientImpl(config, skipMschap2Validation);

        return radiusClient;
    }


    @SneakyThrows
    private RadiusClientImpl(RadiusServerConfig config, boolean skipMschap2Validation) {
        this.config = config;
        this.skipMschap2Validation = skipMschap2Validation;

        baseAttributes = new AttributeList();
        try {
            // The local host address becomes NAS-IP-Address; without it no instance is built at
            // all.
            InetAddress localAddress = InetAddress.getLocalHost();
            // NAS-IP-Address
            baseAttributes.addAttribute(4, localAddress);
        } catch (UnknownHostException e) {
            if (logger.isDebugEnabled()){
                logger.debug("Could not get local host address" + e.getMessage());
            }
            throw new RadiusException("Could not get local host address",this.config,e);
        }
        // NAS-Port
        baseAttributes.addAttribute(5,1);

        // If the config specifies a custom attribute,  add it here to the base attributes as we'll need to use
        // it to decrypt the password from the response
        int custAttr = 0;
        // A null config leaves custAttr at 0, so no custom attribute is added.
        if (this.config != null)
            custAttr = this.config.getCustomAttrNumber();

        // Zero means no custom attribute; otherwise only the attribute number is added to the
        // request, and buildResponse later reads the same number from the reply.
        if (custAttr !=0)
            baseAttributes.addAttribute(custAttr);
    }


    /**
     * Builds a new library client for the given port on each call, so a later retry on that client
     * resends only this request; the secret is decrypted only at this point.
     */
    @SneakyThrows
    private RADIUSClient createClient(int port) {
        if (logger.isDebugEnabled())
            logger.debug("create RADIUS client: " + NetworkAddressUtil.buildSocketAddressString(config.getHostname(), port) + ", " + config.getTimeout());

        DestroyableString secret = config.getSecret();
        // Rejects a missing or empty secret before any address lookup or socket setup happens.
        if (secret == null || secret.isEmpty())
            throw new RadiusException("Shared secret cannot be null or empty", config.getHostname(), port);

        RADIUSClient client;
        try {
            client = new RADIUSClient(
                    InetAddress.getByName(config.getHostname()),
                    port,
                    SecurityManagerUtil.decryptAsText(secret),
                    config.getTimeout());

            client.addDictionary(new DefaultDictionary());
        } catch (SocketException e) {
            throw new RadiusException("Could not connect to radius server", config.getHostname(), port, e);
        } catch (UnknownHostException e) {
            throw new RadiusException("Radius host is unknown", config.getHostname(), port, e);
        }
        return client;
    }


    /**
     * Login radius.
     *
     * @param userName
     *      The name of the user to authenticate.
     * @param passCode
     *      The passcode of the user to authenticate.
     * @param state
     *     The state data from the last Access-Challenge response, if any.
     * @return The response describing the outcome of the authentication.
     */
    @Override
    public final RadiusResponse authenticate(String userName, String passCode, byte[] state) throws RadiusException {
        if (logger.isDebugEnabled())
            logger.debug("authenticate: " + userName);

        // valid turns true once a send or resend returns without IOException; type ends as the
        // number of attempts made. With numTries 3 and a first send that succeeds, type is 1 when
        // the loop exits; if all three attempts fail, it is 3.
        boolean valid = false;
        int code = 0;
        int type = 0;

        RADIUSClient client = createClient(config.getAuthenticationPort());
        AttributeList attributeList = new AttributeList(baseAttributes);
        // State
        if (state != null)
            attributeList.addAttribute(24,state);

        for (type = 0; !valid && type < config.getNumTries(); type++) {
            if (logger.isDebugEnabled())
                logger.debug("attempt #" + type + " (using " + config.getEncryptionType() + ")");

            try {
                // Only the first attempt builds and sends a full packet; later attempts call retry
                // to resend it.
                if (type == 0) {
                    switch (config.getEncryptionType()) {
                        case PAP:
                            code = client.authenticate(userName, passCode, attributeList);
                            break;
                        case CHAP:
                            // User-Name
                            attributeList.addAttribute(1, userName);
                            // CHAP adds User-Name first, then createCHAP adds the challenge data
                            // to the same list; here the passcode bytes come from String.getBytes
                            // with the platform charset, while the MSCHAP cases use
                            // RADIUSClient.getBytes.
                            client.createCHAP(passCode.getBytes(), attributeList);
                            code = client.authenticate(attributeList);
                            break;
                        case MSCHAP1:
                            try {
                                attributeList.addAttribute(1, RADIUSClient.getBytes(userName));
                                client.createMSCHAP(RADIUSClient.getBytes(passCode), attributeList);
                            } catch (RADIUSException e) {
                                throw new RadiusException("Error creating MSCHAP1 request data", config, e);
                            }

                            code = client.authenticate(attributeList);
                            break;
                        case MSCHAP2:
                            // Converted once, so createMSCHAP2 and the later cmpMSCHAP2 check work
                            // on the same bytes.
                            byte[] userNameBytes = RADIUSClient.getBytes(userName);
                            byte[] passCodeBytes = RADIUSClient.getBytes(passCode);
                            try {
                                attributeList.addAttribute(1,userNameBytes);
                                client.createMSCHAP2(userNameBytes, passCodeBytes, attributeList);
                            } catch (RADIUSException e) {
                                throw new RadiusException("Error creating MSCHAP2 request data", config, e);
                            }
                            code = client.authenticate(attributeList);
                            // Access-Accept
                            if (2 == code) {
                                AttributeList response = client.getAttributes();
                                try {
                                    if (!skipMschap2Validation && !client.cmpMSCHAP2(userNameBytes, passCodeBytes, response)) {
                                        code = 3;
                                        logger.error("Failed to validate response from RADIUS server: "
                                                + NetworkAddressUtil.buildSocketAddressString(config.getHostname(), config.getAuthenticationPort()));
                                    }
                                } catch (RADIUSException e) {
                                    throw new RadiusException("Error processing MSCHAP2 response", config, e);
                                }
                            }
                            break;
                        // Any other encryption type sends nothing and leaves code at 0, yet valid
                        // is still set, so buildResponse reports FAILED.
                        default:
                            break;
                    }
                } else {
                    // Resends the request built on the first attempt; only MSCHAP2 needs its reply
                    // checked after a resend.
                    code = client.retry();
                    switch (config.getEncryptionType()) {
                        case MSCHAP2:
                            // Access-Accept to a resent MSCHAP2 request is checked the same way
                            if (2 == code) {
                                try {
                                    if (!skipMschap2Validation && !client.cmpMSCHAP2(RADIUSClient.getBytes(userName), RADIUSClient.getBytes(passCode), client.getAttributes())) {
                                        code = 3;
                                        logger.error("Failed to validate response from RADIUS server: "
                                                + NetworkAddressUtil.buildSocketAddressString(config.getHostname(), config.getAuthenticationPort()));
                                    }
                                } catch (RADIUSException e) {
                                    throw new RadiusException("Error processing MSCHAP2 response", config, e);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Reached only when no IOException was thrown, so any reply code, a reject
                // included, ends the retries.
                valid = true;
            } catch (IOException e) {
                if (logger.isDebugEnabled())
                    logger.debug("Connection attempt " + type + " failed");
            }
        }

        return buildResponse(valid,type,code,userName,client);
    }


    /**
     * Decodes the custom attribute before looking at valid or code, so a decode failure returns
     * FAILED even for an Access-Accept.
     */
    private RadiusResponse buildResponse(boolean valid, int type, int code, String userName, RADIUSClient client) {
        RadiusResponse resp = null;
        int custAttr = 0;
        if (this.config != null)
            custAttr = this.config.getCustomAttrNumber();

        resp = new RadiusResponse();
        resp.setConnectionAttempts(type);

        // If we have a custom attribute to look at, decode it to get the real password
        if (custAttr > 0) {
            // getBinaryAttribute gives null when the reply lacks the attribute, in which case no
            // decoding is attempted and no custom value is set.
            byte[] encryptedPass = client.getAttributes().getBinaryAttribute(custAttr);

            // Decryption takes the shared secret and the authenticator of the request that was
            // sent, as RADIUS password hiding needs both.
            byte[] authenticator = client.getRequestAuthenticator();
            byte[] secret = client.getSecret();
            if (encryptedPass != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Received encrypted password in attribute: " + custAttr);
                }

                try {
                    byte[] plain = RADIUSEncrypt.decrypt(encryptedPass, secret, authenticator);

                    // The string returned by Radius will have padding on the end, so need to trim off
                    // any trailing null characters.
                    int numBytesToCopy = plain.length;
                    // Drops trailing zero bytes only; for a 16-byte block holding "abc" and then
                    // 13 zeros, numBytesToCopy ends at 3, and an all-zero block yields an empty
                    // string.
                    while (numBytesToCopy > 0) {
                        if (plain[numBytesToCopy - 1] != 0)
                            break;
                        numBytesToCopy--;
                    }

                    String password = null;

                    try {
                        password = new String(plain,0,numBytesToCopy,"UTF-8");
                    }catch (UnsupportedEncodingException uce) {
                        // We couldn't decode with UTF-8 - fall back to the platform default charset
                        password = new String(plain,0,numBytesToCopy);
                    }
                    resp.setCustomAttr(password);
                    logger.debug("Successfully decoded password received from RADIUS server");

                } catch (Exception e) {
                    resp.setType(RadiusResponseType.FAILED);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Login for " + userName + " failed as decode could not be performed", e);
                    }
                    return resp;
                }
            }
        }

        if (valid) {
            // Maps reply codes: 0 (no valid packet), 2 Access-Accept, 3 Access-Reject, 11
            // Access-Challenge; any other code is FAILED.
            switch (code) {
                // Bad packet received from the server
                case 0: {
                    resp.setType(RadiusResponseType.FAILED);
                    if (logger.isDebugEnabled()) {
                        // The library's error code is looked up and named only when debug logging
                        // is on; the type is FAILED either way.
                        int errorCode = client.getError();
                        String errorName;
                        switch (client.getError()) {
                            case 0:
                                errorName = "ERROR_NONE";
                                break;
                            case 1:
                                errorName = "ERROR_DUPLICATE";
                                break;
                            case 2:
                                errorName = "ERROR_MISSING_USER_NAME";
                                break;
                            case 3:
                                errorName = "ERROR_MISMATCHED_ID";
                                break;
                            case 4:
                                errorName = "ERROR_CORRUPT";
                                break;
                            case 5:
                                errorName = "ERROR_AUTHENTICATOR";
                                break;
                            case 6:
                                errorName = "ERROR_MESSAGE_AUTHENTICATOR";
                                break;
                            case 7:
                                errorName = "ERROR_WRONG_HOST";
                                break;
                            case 8:
                                errorName = "ERROR_PACKET_SIZE";
                                break;
                            case 9:
                                errorName = "ERROR_DES";
                                break;
                            default:
                                errorName = "UNKNOWN";
                                break;
                        }
                        logger.debug("Login for " + userName
                                + " failed (received a bad packet from the RADIUS server) Error code = " + errorCode
                                + " Error message = " + errorName);
                    }
                }
                break;
                // Access-Accept
                case 2:
                    resp.setType(RadiusResponseType.ACCEPT);
                    if (logger.isDebugEnabled())
                        logger.debug("Login for " + userName + " accepted");
                    break;
                // Access-Reject
                case 3:
                    resp.setType(RadiusResponseType.REJECT);
                    if (logger.isDebugEnabled())
                        logger.debug("Login for " + userName + " rejected");
                    break;
                // Access-Challenge
                case 11: {
                    resp.setType(RadiusResponseType.CHALLENGE);
                    if (logger.isDebugEnabled())
                        logger.debug("Login for " + userName + " challenged");
                    // A challenge carries State and Reply-Message attributes that the caller needs
                    // in order to answer it.
                    AttributeList attrs = client.getAttributes();
                    {
                        // Check for a 'state' attribute, and extract it to be passed back to the next radius client request if one is required
                        AttributeList stateList = attrs.getAttributeList(24);
                        if (stateList != null) {
                            if (logger.isDebugEnabled())
                                logger.debug("State attribute list: " + stateList.toString());

                            if (stateList.size() > 0) {
                                // Only the first State value is returned; the caller passes it
                                // back as the state argument to authenticate, which sends it as
                                // attribute 24.
                                byte[][] opaqueStates = stateList.getAllBinaryAttributes(24);

                                // Only the first state value is used
                                resp.setState(opaqueStates[0]);

                                if (opaqueStates.length > 1)
                                    logger.warn("Multiple state values returned by " + config.getHostname());
                            }
                        }
                    }
                    {
                        // Check for a Reply-Message attribute, and extract it to be passed back to the user
                        AttributeList messageList = attrs.getAttributeList(18);
                        if (messageList != null) {
                            if (logger.isDebugEnabled())
                                logger.debug("Message attribute list: " + messageList.toString());

                            if (messageList.size() > 0) {
                                String messages[] = messageList.getAllStringAttributes(18);

                                // Several Reply-Message values are joined with "; ", for example
                                // ["Enter PIN", "then token"] becomes "Enter PIN; then token"; a
                                // single value is used as is.
                                if (messages.length > 1) {
                                    StringBuilder sb = new StringBuilder();
                                    for (String msg : messages) {
                                        if (sb.length() > 0)
                                            sb.append("; ");
                                        sb.append(msg);
                                    }
                                    resp.setMessage(sb.toString());

                                }
                                else {
                                    resp.setMessage(messages[0]);
                                }
                            }
                        }
                    }
                }
                break;
                default: {
                    resp.setType(RadiusResponseType.FAILED);
                    if (logger.isDebugEnabled())
                        logger.debug("Login for " + userName + " failed (received unexpected result code: " + code + ")");
                }
                break;
            }

        } else {
            // Reached when every attempt threw IOException, or when numTries is zero or less so
            // that no attempt was made at all.
            logger.info("Login for " + userName + " timeout");
            resp.setType(RadiusResponseType.TIMEOUT);
        }

        return resp;
    }


    @Override
    public final RadiusResponse sendAccounting(AccountingAction action, String userName, Long sessionId, int connectionDuration) {
        if (logger.isDebugEnabled())
            logger.debug("accounting, username: " + userName);

        // done and the attempt count work as in authenticate: done is set by the first send or
        // resend that returns without IOException.
        boolean done = false;
        int code = 0;

        // User-Name, Acct-Status-Type (from the action), Acct-Authentic 1 and Acct-Delay-Time 0 go
        // into every accounting request.
        AttributeList attributes = new AttributeList(baseAttributes);
        // User-Name, Acct-Status-Type, Acct-Authentic, Acct-Delay-Time, Acct-Session-Id
        attributes.addAttribute(1,userName);
        attributes.addAttribute(40,action.getRadiusCode());
        attributes.addAttribute(45,1);
        attributes.addAttribute(41,0);
        // The session id is written as at least eight upper-case hex digits, for example 255
        // becomes "000000FF"; String.format writes a null Long as "null".
        attributes.addAttribute(44,String.format("%08X",sessionId));

        switch (action) {
            // Only STOP carries a termination cause and the session time, so connectionDuration is
            // used for no other action.
            case STOP:
                // Acct-Terminate-Cause and Acct-Session-Time
                attributes.addAttribute(49, 18);
                attributes.addAttribute(46, connectionDuration);
                break;
            default:
                break;
        }

        // The client is made after the attributes are built; a missing secret throws
        // RadiusException through @SneakyThrows even though this method declares no throws clause.
        RADIUSClient client = createClient(config.getAccountingPort());

        int type;
        for (type = 0; !done && type < config.getNumTries(); type++) {
            try {
                if (type == 0) {
                    code = client.accounting(attributes);
                } else {
                    code = client.retry();
                }
                done = true;
            } catch (IOException e) {
                if (logger.isDebugEnabled())
                    logger.debug("Connection attempt " + type + " failed");
            }
        }

        RadiusResponse resp = new RadiusResponse();
        resp.setConnectionAttempts(type);
        if (done) {
            // Code 0 means no valid reply was read; any non-zero code counts as ACCT_OK, without
            // checking which code it is.
            if (code == 0) {
                resp.setType(RadiusResponseType.FAILED);
                if (logger.isDebugEnabled())
                    logger.debug("Accounting " + action + " for " + userName + " failed");
            } else {
                resp.setType(RadiusResponseType.ACCT_OK);
                if (logger.isDebugEnabled())
                    logger.debug("Accounting " + action + " for " + userName + " succeeded");
            }
        } else {
            resp.setType(RadiusResponseType.TIMEOUT);
        }

        return resp;
    }

    @Override
    public final Long nextSessionId() {
        // incrementAndGet makes concurrent calls get distinct ids, starting at 1 for each run of
        // the JVM.
        return new Long(requestCounter.incrementAndGet());
    }
}
