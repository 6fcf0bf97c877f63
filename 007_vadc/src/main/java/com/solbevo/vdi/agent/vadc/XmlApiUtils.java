/*
 * Wraps the native user and system calls of the shared XmlApiJniHandler in static helpers that log
 * any exception and return a neutral value ("", false or UNIX_LOGIN_FAILED) instead of throwing.
 * Most user helpers first pass the name through GetFullUserName, so every native call sees the
 * same user@domain form. It also has string helpers for login checks: a comparison that does not
 * stop at the first differing character, a DN template, a certificate alternative-name reader and
 * a masker for passwords in logged XML.
 */
package com.solbevo.vdi.agent.vadc;

import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class XmlApiUtils {

    private final static Logger log = Logger.getLogger(XmlApiUtils.class);
    
    /**
     * One handler instance is shared by every static method in this class.
     */
    private static XmlApiJniHandler jniHandler = new XmlApiJniHandler();
    
    public final static String LOCALHOST_STRING="LOCALHOST";
    	
    public static enum UnixLoginError
    {
	UNIX_LOGIN_OK,
	UNIX_LOGIN_FAILED,
	UNIX_LOGIN_PWD_INVALID,
	UNIX_LOGIN_PWD_EXPIRED,
	UNIX_LOGIN_PWD_MUST_CHANGE
    }
	    
    
    /**
     * Expects a non-null userName. Examples: ("bob@LOCALHOST", any) gives "bob"; ("bob@corp", any)
     * stays as is; ("bob", "corp") gives "bob@corp"; ("bob", "localhost") or ("bob", "") gives
     * "bob".
     */
    public static String GetFullUserName(
	    String userName,
	    String userDomain){
	String fullName=userName;
	
	//if the username contains an '@' then it doesn't need
	//to have the user domain appended
	if(userName.contains("@")){
		int index = userName.indexOf('@');
		String domain = userName.substring(index); 
		// The domain part keeps its leading '@', so it is compared against "@LOCALHOST", ignoring
		// case.
		if(StringUtils.compareIgnoreCase(domain, "@"+LOCALHOST_STRING)==0){
			fullName=userName.substring(0, index);
		}
	}else{
	    if(!StringUtils.isEmpty(userDomain) && StringUtils.compareIgnoreCase(userDomain, LOCALHOST_STRING)!=0){
		    fullName = userName + '@' + userDomain;
	    }
	}
	    
	return fullName;
    }
    
    public static String UserNameToSid(
	String userName,
	String userDomain
	){
	
	String fullName=GetFullUserName(userName, userDomain);
	
	String sid="";
	try{
	    sid=jniHandler.GetUserSid(fullName);
	}catch(Exception ex){
	    log.error("Failed to get the sid for user "+fullName+", error: "+Utils.printExceptionStack(ex));
	}
	
	// Both a native failure and an empty answer end here, so callers only need to test for "".
	if(StringUtils.isEmpty(sid)){
	    log.error("Faile to get sid for user "+fullName);
	    return "";
	}else{
	    return sid;
	}
    }
    
    /**
     * The native call fills the caller's list in place; the boolean reports success, and false is
     * also returned after an exception.
     */
    public static boolean GetUserGroups(
	String userSid,
	List<String> groups
    ){
	boolean ret=false; 
	try{
	    ret=jniHandler.GetUserGroups(userSid, groups);
	}catch(Exception ex){
	    log.error("Failed to get gropus from user sid "+userSid+", error: "+Utils.printExceptionStack(ex));
	}    
	
	return ret;
    }
    
    public static String GroupNameToGid(
	String groupName
    ){
	String ret="";
	try{
	    ret=jniHandler.GetGroupId(groupName);
	}catch(Exception ex){
	    log.error("Failed to get gropu id for group "+groupName+", error: "+Utils.printExceptionStack(ex));
	} 
	
	return ret;
    }
    
    /**
     * Grants access if at least one of the user's groups is among the configured entitled group
     * ids; failing to read the groups counts as not authorized.
     */
    public static boolean IsUserAuthorized(
	String userSid,
	XmlApiConfig config
    ){
	List<String> gids = config.getVadcEntitleGroupIds();
	List<String> groups = new ArrayList<>();
	if(GetUserGroups(userSid, groups)){
	    for(String group:groups){
		if(gids.contains(group)){
			return true;
		}
	    }
	    log.warn("User "+userSid+" is not authorized");
	}
	else{
	    log.warn("Failed to get user groups for user "+userSid);
	}
	   
	return false;
    }
    
    public static boolean UnixChangePassword(
	    String userName,
	    String userDomain,
	    String oldPwd,
	    String newPwd
	    ){
	boolean ret=false;
	String fullName=GetFullUserName(userName, userDomain);
	try{
	    ret=jniHandler.ChangePassword(fullName, oldPwd, newPwd);
	}catch(Exception ex){
	    log.error("Faile to change password for user "+fullName+", error: "+Utils.printExceptionStack(ex));
	}
	
	return ret;
    }
    
    public static UnixLoginError UnixLoginUser(
	    String userName,
	    String userDomain,
	    String userEncryPwd
	    ){
	String fullName=GetFullUserName(userName, userDomain);
	
	try{
	   return jniHandler.validateUserAuth(fullName, userEncryPwd);
	}catch(Exception ex){
	    log.error("Failed to login user "+fullName+", error: "+Utils.printExceptionStack(ex));
	}
	
	// Reached only when the native call throws; a normal call returns the native result directly.
	return UnixLoginError.UNIX_LOGIN_FAILED;
    }
    
    public static boolean UnixRebootSystem(){
	boolean ret=false;
	try{
	   ret=jniHandler.RebootSystem();
	}catch(Exception ex){
	    log.error("Failed to reboot system, error: "+Utils.printExceptionStack(ex));
	}
	
	return ret;
    }
    
    
    /**
     * Returns true when the strings are equal. Every character pair is XORed and ORed into result
     * with no early exit, so the loop takes the same time wherever the first difference is: "abc"
     * vs "abd" gives 'c'^'d' = 7, so false. A null or a length mismatch returns false at once.
     */
    public static boolean constTimeStrDiff(
	String secret,
	String guess
	){

	int result=0;
	
	if(secret==null || guess==null){
	    log.warn("Compared strings contains null string");
	    return false;
	}
	
	if(secret.length()!=guess.length()){
	    return false;
	}
    
	for(int i=0; i<secret.length(); i++){
	    result |= secret.charAt(i) ^ guess.charAt(i);
	}
    
	return result==0;
    }
    
    public static String GetUserDnBySid(String userSID){
	return "CN="+userSID+",CN=ForeignSecurityPrincipals,DC=vdi,DC=solbevo,DC=int";
    }
    
    /**
     * Keeps the value of the last alternative-name entry whose type tag is 1 (rfc822Name in X.509
     * GeneralName numbering); returns null when there are no alternative names or none has that
     * type.
     */
    public static String GetUPNFromCert(X509Certificate certificate) throws CertificateParsingException{
	Collection<List<?>> subjectAlternativeNames = certificate.getSubjectAlternativeNames();
	List<?> subname;
	String altName=null;
	if (subjectAlternativeNames != null)
	{
	    for (Iterator<List<?>> it2 = subjectAlternativeNames.iterator(); it2.hasNext();)
	    {
		subname = (List<?>) it2.next();
		if (((Integer) subname.get(0)).intValue() == 1)
		{
		    altName = (String) subname.get(1);
		}
	    }
	}
	return altName;
    }
    
     /**
      * Overwrites password values in an authentication XML string, such as "<value>secret</value>"
      * becoming "<value>*****</value>". A fixed five stars also hides the password's length.
      */
     public static String ReplacePasswordStr(String str){
	StringBuilder builder=new StringBuilder(str);
	int index_begin=builder.indexOf("<do-submit-authentication>"); 
	
	String starStr="*****";
	int index=-1, index_end=-1;
	int len=7; //the length of "<value>"
	// In the expired-password branch each search starts where the previous one ended, so the three
	// names are looked for in the order oldPassword, newPassword1, newPassword2.
	if((index=builder.indexOf("windows-password-expired", index_begin))!=-1){
	    //replace oldPassword value
	    index=builder.indexOf("<name>oldPassword</name>", index);
	    index=builder.indexOf("<value>", index);
	    index_end=builder.indexOf("</value>", index);
	    // index+len is the first character after "<value>", so only the text between the tags is
	    // replaced.
	    builder.replace(index+len, index_end, starStr);
	    //replace newPassword1 value
	    index=builder.indexOf("<name>newPassword1</name>", index);
	    index=builder.indexOf("<value>", index);
	    index_end=builder.indexOf("</value>", index);
	    builder.replace(index+len, index_end, starStr);
	    //replace newPassword2 value
	    index=builder.indexOf("<name>newPassword2</name>", index);	
	    index=builder.indexOf("<value>", index);
	    index_end=builder.indexOf("</value>", index);
	    builder.replace(index+len, index_end, starStr);
	}else{
	    //replace password value
	    index=builder.indexOf("<name>password</name>", index_begin);
	    // Each lookup must succeed before the next, so a message without a password element comes
	    // back unchanged.
	    if(index!=-1 && (index=builder.indexOf("<value>", index))!=-1
		    && (index_end=builder.indexOf("</value>", index))!=-1){
		builder.replace(index+len, index_end, starStr);
	    }
	}
		
	return builder.toString();
    }
}
