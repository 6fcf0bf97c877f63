/*
 * Builds short-lived signed JWTs that carry a user's identity, domain and a caller-supplied config
 * string. getInstance returns null until initialize has run. initialize creates the single handler
 * once but initializes OnRampHandler on every call. createSignedJwt resolves the user's UPN, name
 * and domain through the directory, and adds the public key id and this broker's computer name as
 * claims. It then signs the token with OnRampJWTSigner, which gets its signature from
 * OnRampKeyManager.
 */
package com.solbevo.vdi.broker;

import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.solbevo.vdi.adamwrapper.ad.AdUserAccountInfo;
import com.solbevo.vdi.adamwrapper.ad.DirectoryQueryManager;
import com.solbevo.vdi.adamwrapper.ad.DirectoryQueryManager;
import com.solbevo.vdi.adamwrapper.ad.DomainInfo;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.servercommon.onramp.OnRampHandler;
import com.solbevo.vdi.servercommon.onramp.OnRampKeyManager;
import com.solbevo.vdi.sso.service.impl.CommonJwtUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import net.calvero.pae.profile.model.PAEContext;

public class OnRampJWTHandler {
	
	private static final Logger logger = Logger.getLogger(OnRampJWTHandler.class);
	
	private static OnRampJWTHandler instance = null;
	
    private final DirectoryQueryManager directoryQueryManager;
    private final String computerName;
    
    public static OnRampJWTHandler getInstance() {
    	return instance;
    }
    
    public static void initialize() {
    	if(instance == null) {
    		instance = new OnRampJWTHandler();
    	}
    	OnRampHandler.initialize();
    }
    
    private OnRampJWTHandler() {
        this.directoryQueryManager = DirectoryQueryManager.Factory.getInstance();
        this.computerName = CommonJwtUtil.getComputerName();
    }
    
    public final String createSignedJwt(PAEContext context, String config) {
        try {
            String userSid = context.getUserSID();
            // Both the SID claim and this lookup use the context's SID. When the lookup finds no
            // user name, the UPN and subject come from the login context instead.
            AdUserAccountInfo userAccountInfo = AdUserAccountInfo.getUserInformationFromSid(context.getUserSID(), null);

            // If the SID lookup gives no user name, take the UPN and user name from the context
            String domain;
            String user;
            String userUpn;
            if (userAccountInfo.getUserName() != null) {
                userUpn = userAccountInfo.getUpn();
                user = userAccountInfo.getUserName();
            } else {
                userUpn = context.getLoginUpn();
                user = context.getUser();
            }

            DomainInfo domainInfo;
            // Whether the context holds a NetBIOS or a DNS domain name, the claim carries the
            // resolved DNS name.
            domainInfo = directoryQueryManager.getDomainInfoByNetbiosOrDnsName(context.getDomain());
            domain = domainInfo.getDnsName();
            Map publicKeyMap = OnRampKeyManager.getPublicKeyInfoMap();
            String keyId = (String) publicKeyMap.get("id");
            
            Map<String, Object> claims = new HashMap<>();
            claims.put("userPrincipalName", userUpn);
            claims.put("userSID", userSid);
            claims.put("domain", domain);
            claims.put("config", config);
            claims.put("brokerId", computerName);
            claims.put("keyId", keyId);
            
            // The token is usable from its issue time until three minutes later: issued at
            // 10:00:00, it has not-before 10:00:00 and expires at 10:03:00.
            Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Date now = gmt.getTime();
            gmt.add(Calendar.MINUTE, 3);
            Date exp = gmt.getTime();

            // Create the claims set
            JWTClaimsSet.Builder claimsSetBuilder = new JWTClaimsSet.Builder()
                    .subject(user)
                    .issueTime(now)
                    .jwtID(UUID.randomUUID().toString())
                    .notBeforeTime(now)
                    .expirationTime(exp)
                    .audience("Horizon Cloud");
            
            if (claims != null) {
                // The custom claims are added after the registered ones; none of their names match
                // a registered claim, so no standard claim is overwritten.
                claims.forEach(claimsSetBuilder::claim);
            }
            
            JWTClaimsSet claimsSet = claimsSetBuilder.build();

            
            OnRampJWTSigner signer = new OnRampJWTSigner();

            // Create a signed JWS
            SignedJWT signedJWT = new SignedJWT(
                new JWSHeader.Builder(OnRampJWTSigner.getSigningAlgorithm()).build(),
                claimsSet
            );
            // The header names RS384 from the signer, and sign hands the header-and-claims signing
            // input to OnRampJWTSigner.
            signedJWT.sign(signer);

            // Serialize the JWT
            return signedJWT.serialize();
        } catch (Exception e) {
            // Any failure, from the directory lookup to signing, is logged only at debug level and
            // becomes a null return, so callers must check for null.
            logger.debug(e);
            return null;
        }
    }

}
