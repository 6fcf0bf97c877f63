/*
 * Supplies a UserContext built from a directory lookup rather than a logon. The constructor
 * resolves a UPN or SID through WinAuthUtils into a WinAuthUserInfo, and the identity getters
 * answer from that object. The SID set is computed once: the user's SID plus its group SIDs.
 * Password changes and SASL calls throw "Not implemented", password expiry reports
 * Integer.MAX_VALUE, and release does nothing.
 */
package com.solbevo.vdi.adamwrapper.utilities;

import com.solbevo.vdi.common.winauth.SASLAuthContext;
import com.solbevo.vdi.common.winauth.UserContext;
import com.solbevo.vdi.common.winauth.WinAuthCodifiedException;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.WinAuthUserInfo;
import com.solbevo.vdi.common.winauth.WinAuthUtils;
import com.solbevo.vdi.mfwj.PropertyBag;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class UserContextFromLookup extends UserContext {

   private final WinAuthUserInfo winAuthUserInfo;
   private final Set<String> userSids;

   /**
    * A bare string is taken as a UPN.
    */
   public UserContextFromLookup(String upn) throws WinAuthException {
      this(upn, UserIdType.TYPE_UPN);
   }

   /**
    * A null type makes the enum switch throw NullPointerException before the default branch is
    * reached.
    */
   public UserContextFromLookup(String id, UserIdType type) throws WinAuthException {
      switch (type) {
      case TYPE_SID:
         winAuthUserInfo = WinAuthUtils.getUserContextFromSid(id, true);
         break;
      case TYPE_UPN:
         winAuthUserInfo = WinAuthUtils.getUserContextFromUpn(Collections.singleton(id), null, null, true);
         break;
      default:
         throw new WinAuthException("Invalid type of user id: " + type);

      }

      // The HashSet drops duplicates, so a SID that appears both as the user and in the group list
      // is stored once.
      final Set<String> allSids = new HashSet<>();
      allSids.add(winAuthUserInfo.getSid());
      for (String s : winAuthUserInfo.getGroupList()) {
         allSids.add(s);
      }
      userSids = allSids;
   }

   @Override
   public void changePassword(String oldPassword, String newPassword) throws WinAuthException {
      throw new WinAuthException("Not implemented");
   }

   public WinAuthUserInfo getWinAuthUserInfo() {
      return winAuthUserInfo;
   }

   @Override
   public int getDaysToPasswordExpiry() {
      // Integer.MAX_VALUE stands for a password that never expires, as nothing about expiry comes
      // from the lookup.
      return Integer.MAX_VALUE;
   }

   @Override
   public String getUPN() {
      return winAuthUserInfo.getLogonUpn();
   }

   @Override
   public String getUserCtxCopy() {
      // No context copy exists for a lookup-based user, so callers get null.
      return null;
   }

   @Override
   public String getUserDisplayName() {
      return winAuthUserInfo.getDomainName() + "\\" + winAuthUserInfo.getUserName();
   }

   @Override
   public String getUserDomain() {
      return winAuthUserInfo.getDomainName();
   }

   @Override
   public String getUserName() {
      return winAuthUserInfo.getUserName();
   }

   @Override
   public String getUserSID() {
      return winAuthUserInfo.getSid();
   }

   @Override
   public Set<String> getUserSIDs() {
      // Returns the same set instance on every call, built once in the constructor.
      return userSids;
   }

   @Override
   public SASLAuthContext initiateSASLAuthentication(PropertyBag params) throws WinAuthException {
      throw new WinAuthException("Not implemented");
   }

   @Override
   public SASLAuthContext initiateSASLAuthentication(PropertyBag params, boolean serverMode) throws WinAuthException {
      throw new WinAuthException("Not implemented");
   }

   @Override
   public SASLAuthContext initiateSASLAuthentication(String spn) throws WinAuthException, WinAuthCodifiedException {
      throw new WinAuthException("Not implemented");
   }

   @Override
   public void release() {
      // nothing to do here
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + "(" + winAuthUserInfo + ")";
   }
}
