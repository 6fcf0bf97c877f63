/*
 * Holds the tokens and certificate thumbprints for a Blast connection and converts them to and
 * from JSON with Gson. Parsing tolerates HTML-escaped input, and constructPathURI picks a request
 * path from the router token when one is present.
 */
package com.solbevo.vdi.agent.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class BlastProtocolToken {

  /**
   * The three tokens use single-letter JSON keys and the thumbprints use their full names;
   * changing a SerializedName changes the produced JSON and stops existing strings from filling
   * that field.
   */
  @SerializedName("r")
  private String routerToken;

  @SerializedName("d")
  private String directToken;

  @SerializedName("a")
  private String authToken;

  @SerializedName("thumbprint")
  private String thumbprint;

  @SerializedName("thumbprint256")
  private String thumbprint256;

  @SerializedName("thumbprint384")
  private String thumbprint384;

  @SerializedName("thumbprint512")
  private String thumbprint512;

  /**
   * Only thumbprint and authToken are set. Gson omits null fields by default and writes fields in
   * declaration order, so the output looks like {"a":"...","thumbprint":"..."}.
   */
  @Deprecated
  public static String generate(final String thumbprint, final String authToken) {
    BlastProtocolToken blastProtocolToken = new BlastProtocolToken();
    blastProtocolToken.setThumbprint(thumbprint);
    blastProtocolToken.setAuthToken(authToken);
    return new GsonBuilder().create().toJson(blastProtocolToken);
  }

  public static BlastProtocolToken readFromGson(String protocol) {

    // The input is HTML-unescaped first, so entity-encoded JSON such as &quot; still parses. A
    // null or empty argument yields null rather than a token.
    return new Gson()
        .fromJson(StringEscapeUtils.unescapeHtml4(protocol), BlastProtocolToken.class);
  }

  /**
   * A non-empty router token gives "/r/" plus that token. Otherwise a new random UUID is generated
   * on every call, so two calls return different "/d/" paths; directToken is not used here.
   */
  public String constructPathURI() {
    if (StringUtils.isNotEmpty(this.routerToken)) {
      return "/r/" + this.routerToken;
    } else {
      return "/d/" + UUID.randomUUID().toString();
    }
  }

  @Override
  public String toString() {
    // Uses the same Gson settings as generate, so null fields are left out and set token values
    // appear in the string.
    return new GsonBuilder().create().toJson(this);
  }

  public String getRouterToken() {
    return routerToken;
  }

  public void setRouterToken(String routerToken) {
    this.routerToken = routerToken;
  }

  public String getThumbprint() {
    return thumbprint;
  }

  public void setThumbprint(String thumbprint) {
    this.thumbprint = thumbprint;
  }

  public String getThumbprint256() {
    return thumbprint256;
  }

  public void setThumbprint256(String thumbprint256) {
    this.thumbprint256 = thumbprint256;
  }

  public String getThumbprint384() {
    return thumbprint384;
  }

  public void setThumbprint384(String thumbprint384) {
    this.thumbprint384 = thumbprint384;
  }

  public String getThumbprint512() {
    return thumbprint512;
  }

  public void setThumbprint512(String thumbprint512) {
    this.thumbprint512 = thumbprint512;
  }

  public String getAuthToken() {
    return authToken;
  }

  public void setAuthToken(String authToken) {
    this.authToken = authToken;
  }

  public String getDirectToken() {
    return directToken;
  }

  public void setDirectToken(String directToken) {
    this.directToken = directToken;
  }
}
