package com.esri.core.io;

import com.esri.core.internal.http.auth.AuthBase;

import java.security.KeyStore;

/**
 * A class representing ArcGIS Server user credentials.
 */
public class UserCredentials {
  private static final long serialVersionUID = 1L;
  private String token = null;
  private String userName = null;
  private String password = null;
  private String tokenServiceUrl = null;
  private String referer = null;
  /**
   * Static, so one trust store is shared by every UserCredentials instance.
   */
  private static KeyStore trustStore = null;

  /**
   * Sets the Java keystore used to determine if the server certificate is
   * trusted.
   *
   * @param keyStore
   *          Java keystore to be used for validation.
   *
   * @throws EsriSecurityException
   */
  public static void setTrustStore(KeyStore keyStore)
      throws EsriSecurityException {
    // The field is assigned before registration, so if registration throws, getTrustStore()
    // already returns the new key store.
    trustStore = keyStore;
    AuthBase.registerKeyStore(keyStore);

  }

  /**
   * Return the Java key store for certificate validation.
   *
   * @return keyStoreDescriptor the current Java key store for server certificate validation.
   */
  public static KeyStore getTrustStore() {
    return trustStore;
  }

  /**
   * Sets user account credentials required to generate ArcGIS authentication
   * token. It also requires you to specify a valid user token service in order
   * to generate the authentication token.
   *
   * @param userName the user name
   * @param password the password
   * @throws IllegalArgumentException the illegal argument exception
   */
  public void setUserAccount(String userName, String password) {
    // A user account and a token cannot both be set; whichever is set first makes the other setter
    // throw. Calling the same setter again overwrites its values.
    if (null != this.token) {
      throw new IllegalArgumentException("Token has already been set");
    }
    
    // Null and empty strings are rejected; a string of spaces is accepted.
    if (null == userName || userName.equals("")) {
      throw new IllegalArgumentException(
          "Username and password must be non-empty strings");
    }
    
    if (null == password || password.equals("")) {
      throw new IllegalArgumentException(
          "Username and password must be non-empty strings");
    }

    this.userName = userName;
    this.password = password;
  }

  /**
   * Sets an existing ArcGIS user token and the referer used to generate the
   * token.
   *
   * @param token The user token.
   * @param referer The referer used to generate the token.
   * @throws IllegalArgumentException if the user account has
   *           already been set or the argument token or referer are invalid
   */
  public void setUserToken(String token, String referer) {
    // The account is taken as set once a user name is stored.
    if (null != this.userName) {
      throw new IllegalArgumentException("User account has already been set");
    }
    if (null == token || token.equals("")) {
      throw new IllegalArgumentException(
          "Token and referer must be a non-empty string");
    }
    if (null == referer || referer.equals("")) {
      throw new IllegalArgumentException(
          "Token and referer must be a non-empty string");
    }
    this.token = token;
    this.referer = referer;
  }

  /**
   * Sets the token service URL used to generate a user token.
   * 
   * @param tokenServiceUrl Generates tokens for secured ArcGIS services in an ArcGIS Server site.
   */
  public void setTokenServiceUrl(String tokenServiceUrl) {
    // Only null and empty values are rejected; the URL's form is not checked.
    if (null == tokenServiceUrl || tokenServiceUrl.equals("")) {
      throw new IllegalArgumentException("Token service URL is invalid " + tokenServiceUrl);
    }
    this.tokenServiceUrl = tokenServiceUrl;
  }
  
  /**
   * Returns the current token.
   * @return the current token
   */
  public String getToken() {
    return token;
  }

  /**
   * Returns the referer associated with the current token.
   *
   * @return referer Referer URL associated with the current token.
   */
  public String getReferer() {
    return referer;
  }

  /**
   * Returns the token service URL used to generate a user token.
   *
   * @return tokenServiceUrl URL of token service.
   */
  public String getTokenServiceUrl() {
    return tokenServiceUrl;
  }

  /**
   * Returns the username used to generate the authentication token.
   * 
   * @return String representing the user name. 
   */
  public String getUserName() {
    return userName;
  }

  /**
   * Returns the password used to generate the authentication token.
   * 
   * @return String representing the password. 
   */
  public String getPassword() {
    return password;
  }
}
