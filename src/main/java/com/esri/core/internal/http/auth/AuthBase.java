/*
 * Holds the one shared HTTP client and the per-service registries of credentials, tokens,
 * token-service endpoints and referers that secured requests depend on. A static initializer
 * builds a thread-safe client with long timeouts and no automatic redirects, plus interceptors
 * that request gzip and unwrap gzip bodies. The registry maps stay null until the first
 * registerCredentials call, so getToken and getReferer return null before then. When a server
 * rejects a token, checkErrorResponse and generateToken find or discover a token endpoint, post
 * the stored user name and password, and cache the token under the matching registered service
 * URL.
 */
package com.esri.core.internal.http.auth;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Every field is static, so all subclasses and instances share one client and one set of
 * registries.
 */
public abstract class AuthBase implements Serializable {

  private static final long serialVersionUID = 1;

  /**
   * Built once in the static block; registerKeyStore and registerCredentials later change its
   * scheme registry and credentials provider, which affects every subsequent request.
   */
  protected static final DefaultHttpClient httpClient;
  /**
   * Pooled, thread-safe manager behind httpClient, so concurrent callers can share the client.
   */
  protected static final ClientConnectionManager connectionManager;

  public static final String UTF8_CHARSET = "UTF-8";
  public static final String USER_AGENT = "ArcGIS.Android.EA";
  public static final int BUFFER_SIZE = 8192;
  /**
   * Used as the connect timeout, while SOCKET_TIMEOUT sets the read timeout; both are 1,200,000
   * ms.
   */
  public static final int CONNECTION_TIMEOUT = 20 * 60 * 1000; // 20 minutes in milliseconds
  public static final int SOCKET_TIMEOUT = 20 * 60 * 1000; // 20 minutes in milliseconds

  /**
   * Keyed by the exact string passed to registerCredentials; its null check also stands for the
   * other registries, since all of them are created together.
   */
  static HashMap<String, UserCredentials> credentialsByUrl = null;
  /**
   * Current token per service URL, filled from a supplied token or by generateToken.
   */
  static HashMap<String, String> tokensByUrl = null;
  /**
   * Token endpoint per service URL; an entry here is what lets an invalid-token reply or a
   * non-image reply trigger regeneration.
   */
  static HashMap<String, String> tokenServiceUrls = null;
  /**
   * Referer stored alongside a supplied token; services without an entry fall back to clientUuid.
   */
  private static HashMap<String, String> referersByUrl = null;
  /**
   * Search list for findServiceUrl in registration order; it is appended to unconditionally, so a
   * URL can appear more than once.
   */
  private static List<String> serviceUrls = null;
  /**
   * Random id made once, sent as the default Referer and, prefixed with "ref.", as the clientid of
   * token requests, so both carry the same value.
   */
  private static String clientUuid = null;

  /**
   * Lets callers read decompressed bytes transparently; each getContent call wraps the raw stream
   * in a new GZIPInputStream.
   */
  private final static class GzipResponseEntity extends HttpEntityWrapper {
    public GzipResponseEntity(HttpEntity wrapped) {
      super(wrapped);
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
      InputStream in = wrappedEntity.getContent();
      return new GZIPInputStream(in);
    }

    @Override
    public long getContentLength() {
      // Reports an unknown length, because the Content-Length header counts compressed bytes.
      return -1;
    }
  };

  static {
    // One parameter set configures both the connection manager and the client.
    HttpParams params = new BasicHttpParams();
    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    HttpProtocolParams.setContentCharset(params, UTF8_CHARSET);
    // Turns off the probe of pooled connections before each reuse.
    HttpConnectionParams.setStaleCheckingEnabled(params, false);
    HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
    HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
    HttpConnectionParams.setSocketBufferSize(params, BUFFER_SIZE);
    // Redirects are left unfollowed so a 302 reaches the response interceptor and then
    // checkResponseStatus.
    HttpClientParams.setRedirecting(params, false);
    HttpProtocolParams.setUserAgent(params, USER_AGENT);

    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    // Default https factory; registerKeyStore can replace this registration later.
    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

    connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
    httpClient = new DefaultHttpClient(connectionManager, params);

    httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
      public final void process(HttpRequest request, HttpContext context) {
        // A caller-set Accept-Encoding is left as it is.
        if (!request.containsHeader("Accept-Encoding")) {
          request.addHeader("Accept-Encoding", "gzip");
        }
      }
    });

    httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
      public final void process(HttpResponse response, HttpContext context) {
        // A 302 pointing at a geoprocessing job carries the job's path in its Location
        // header. We'll rebuild the status line to contain the full url so this
        // can be requested later if desired.
        if (response.getStatusLine().getStatusCode() == 302) {
          Header[] header = response.getHeaders("Location");
          if (header != null) {
            for (Header h : header) {
              if (h.getValue().contains("GPServer") && h.getValue().contains("job")) {
                // rebuild the reason phrase with the full location
                HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
                String reasonPhrase = targetHost.getSchemeName() + "://" + targetHost.getHostName() +
                    (targetHost.getPort() != -1 ? ":" + targetHost.getPort() : "") + h.getValue();
                response.setReasonPhrase(reasonPhrase);
              }
            }
          }
        }

        // Body-less responses have no entity and skip the unwrapping.
        HttpEntity entity = response.getEntity();
        Header ceheader = entity == null ? null : entity.getContentEncoding();
        if (ceheader != null) {
          HeaderElement[] codecs = ceheader.getElements();
          for (int i = 0, length = codecs.length; i < length; i++) {
            if (codecs[i].getName().equalsIgnoreCase("gzip")) {
              // The return stops after the first gzip codec so the entity is wrapped only once.
              response.setEntity(new GzipResponseEntity(response.getEntity()));
              return;
            }
          }
        }
      }
    });
  }

  /**
   * The query is added only when the list is non-empty, so queryParams must not be null; for
   * example, base url u with f=json becomes u?f=json. The Referer is looked up from the bare url,
   * without the query.
   */
  public static HttpGet buildGetRequest(String url, List<NameValuePair> queryParams) {
    String requestUrl = url
        + (queryParams.isEmpty() ? "" : "?" + URLEncodedUtils.format(queryParams, UTF8_CHARSET));

    HttpGet method = new HttpGet(requestUrl);
    String referer;
    if ((referer = getReferer(url)) != null) {
      method.addHeader("Referer", referer);
    }
    return method;
  }

  /**
   * Parameters travel in a form-encoded body, so their length does not matter; the Referer lookup
   * matches the GET case.
   */
  public static HttpPost buildPostRequest(String url, List<NameValuePair> queryParams) throws Exception {
    HttpPost method = new HttpPost(url);
    method.setEntity(new UrlEncodedFormEntity(queryParams, UTF8_CHARSET));
    String referer;
    if ((referer = getReferer(url)) != null) {
      method.addHeader("Referer", referer);
    }
    return method;
  }

  /**
   * Copies every entry that has a non-empty key and value into clientParams, drops the rest, and
   * estimates the GET URL length. It returns true (use GET) when params is null or empty, or when
   * the estimate is below 2000. For example, a 40-character url plus key "token" with a
   * 1953-character value gives 40 + 5 + 1953 + 2 = 2000, so the answer is false (POST).
   */
  public final static boolean addParamsAndCheckUrlLength(String url, Map<String, String> params,
                                                         List<NameValuePair> clientParams) throws Exception {

    if (params != null && !params.isEmpty()) {
      int queryLength = url.length();
      for (Map.Entry<String, String> entry : params.entrySet()) {
        String key = entry.getKey();
        String value = entry.getValue();
        if (isNullOrEmpty(key) || isNullOrEmpty(value))
          continue;

        // The extra 2 accounts for the '=' and the separator of each pair.
        queryLength += (key.length() + value.length() + 2);
        clientParams.add(new BasicNameValuePair(key, value));
      }

      // short queries can go out as GET, longer ones need POST
      if (queryLength < 2000) {
        return true;
      } else {
        return false;
      }
    }
    return true;
  }

  /**
   * Null and "" count the same.
   */
  private final static boolean isNullOrEmpty(String str) {
    if (str != null && str.length() > 0) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * The one-argument SSLSocketFactory takes the store as its truststore; registering it under
   * "https" replaces the earlier scheme for all later connections, and any failure is rethrown as
   * a security exception.
   */
  public static void registerKeyStore(KeyStore keyStore) throws EsriSecurityException {
    try {
      SSLSocketFactory sslSocketFactory = new SSLSocketFactory(keyStore);
      httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sslSocketFactory, 443));
    } catch (Exception ex) {
      throw new EsriSecurityException(ex);
    }
  }

  /**
   * Decides from a JSON error body whether to regenerate the token and retry. Codes 401 or 499, or
   * an "Unauthorized access" message, regenerate from stored credentials; code 498 or "Invalid
   * token" regenerates only when a token endpoint is known. Both happen only on the first attempt.
   * Otherwise the security failure goes into caught[0] instead of being thrown, and any other
   * service error is thrown. jp must already sit on the first token. Returns true only after a new
   * token was generated.
   */
  final static boolean checkErrorResponse(String response, JsonParser jp, String url, EsriSecurityException[] caught,
                                          int retryCount) throws Exception {
    boolean doRetry = false;

    // Only the first 15 characters are searched, so the "error" key must open the body; the length
    // test guards substring.
    if (response.length() > 14 && response.substring(0, 15).indexOf("\"error\"") >= 0) {
      EsriServiceException serviceException = EsriServiceException.fromJson(jp);
      if (serviceException.getMessage().trim().contains("Unauthorized access") ||
          serviceException.getCode() == 401 || serviceException.getCode() == 499) {
        // Limiting regeneration to retryCount 1 means a second rejection ends in caught[0] instead
        // of looping.
        if (credentialsByUrl != null && findServiceUrl(url) != null && retryCount == 1) {
          String key = findServiceUrl(url);
          // Checks the interrupt flag before the network call so a cancelled thread stops before
          // requesting a token.
          if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException();
          }
          generateToken(key, credentialsByUrl.get(key));
          doRetry = true;
        } else {
          caught[0] = new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Unauthorized access to a secure service - " + url);
        }
      } else if (serviceException.getMessage().trim().contains("Invalid token") ||
          serviceException.getCode() == 498) {

        String key = findServiceUrl(url);
        // A null key from findServiceUrl simply fails containsKey and leads to TOKEN_INVALID.
        if (tokenServiceUrls != null && tokenServiceUrls.containsKey(key) && retryCount == 1) {
          // hold on we have a token-service url, let's generate that...
          if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
          }
          generateToken(key, credentialsByUrl.get(key));
          doRetry = true;
        } else {
          caught[0] = new EsriSecurityException(EsriSecurityException.TOKEN_INVALID, "Invalid token used to access a secure service - " + url);
        }
      } else {
        // Any other error propagates as the parsed service exception.
        throw serviceException;
      }
    }

    return doRetry;
  }

  /**
   * Throws a service exception carrying the status code and reason phrase when the status is 400
   * or more or the entity is missing; that check runs first, so a 302 without a body lands there.
   * A 302 with a body is thrown with the job URL from its rewritten reason phrase, cut at '?': for
   * example, .../jobs/j1?f=json becomes .../jobs/j1. Other statuses return normally.
   */
  final static void checkResponseStatus(HttpResponse response) {
    StatusLine status = response.getStatusLine();

    if (status.getStatusCode() >= HttpStatus.SC_BAD_REQUEST || response.getEntity() == null) {
      throw new EsriServiceException(status.getStatusCode(), status.getReasonPhrase());
    } else if (status.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
      // We should be here for services with asynchronous jobs. Parse out the
      // status endpoint
      String statusUrl = status.getReasonPhrase();
      int queryStart = statusUrl.indexOf("?");
      throw new EsriServiceException(status.getStatusCode(),
          queryStart < 0 ? statusUrl : statusUrl.substring(0, queryStart));
    }

  }

  /**
   * Null credentials or an unparseable URL are silently ignored. Each call records the credentials
   * and appends the URL to the search list. A user name and password go to the client's
   * credentials provider for challenge-based auth; otherwise a supplied token and its referer are
   * stored for the token query parameter.
   */
  public static void registerCredentials(String serviceUrl, UserCredentials credentials) {
    if (credentials == null) {
      return;
    }

    URL url = null;
    try {
      url = new URL(serviceUrl);
    } catch (MalformedURLException ex) {
      return;
    }

    if (credentialsByUrl == null) {
      // lazy init
      credentialsByUrl = new HashMap<String, UserCredentials>();
      tokensByUrl = new HashMap<String, String>();
      tokenServiceUrls = new HashMap<String, String>();
      referersByUrl = new HashMap<String, String>();
      serviceUrls = new ArrayList<String>();
      // The client id is created only here, once, together with the maps.
      clientUuid = UUID.randomUUID().toString();
    }
    credentialsByUrl.put(serviceUrl, credentials);
    serviceUrls.add(serviceUrl);

    // A token endpoint is remembered only when the credentials have a user name but no token,
    // since regeneration needs a user name.
    if (credentials.getTokenServiceUrl() != null && !credentials.getTokenServiceUrl().equals("") &&
        credentials.getToken() == null && credentials.getUserName() != null)
      tokenServiceUrls.put(serviceUrl, credentials.getTokenServiceUrl());

    if (credentials.getUserName() != null && credentials.getPassword() != null)
      httpClient.getCredentialsProvider().setCredentials(
          new AuthScope(url.getHost(), url.getPort() == -1 ? -1 : url.getPort(), AuthScope.ANY_REALM, AuthScope.ANY_SCHEME),
          new UsernamePasswordCredentials(credentials.getUserName(), credentials.getPassword()));
    else if (credentials.getToken() != null) {
      tokensByUrl.put(serviceUrl, credentials.getToken());
      referersByUrl.put(serviceUrl, credentials.getReferer());
    }

  }

  /*
   * Register user token without specifying a token service
   */
  static private void registerUserToken(String serviceUrl, String token, String referer) {
    if ((serviceUrl == null) || (serviceUrl.equals(""))) {
      return;
    }

    try {
      UserCredentials credentials = null;

      // Check we have a valid token and if we do create credentials
      if ((token != null) && (referer != null)) {
        credentials = new UserCredentials();
        credentials.setUserToken(token, referer);
      }

      // If we got valid credentials store the against the serviceUrl
      if (credentials != null) {
        registerCredentials(serviceUrl, credentials);
      }

    } catch (Exception ex) {
      // Failures are only printed, so the caller gets no signal.
      System.err
          .println("Error setting security info credentials " + ex);
    }

  }

  /**
   * Returns the first registered URL, in registration order, where either string contains the
   * other. For example, registered .../services/A/MapServer matches the request
   * .../services/A/MapServer/export, and the reverse test lets a shorter request URL match a
   * longer registration. Returns null when nothing is registered or nothing matches.
   */
  protected static String findServiceUrl(String url) {
    String serviceUrl = null;
    if (serviceUrls != null) {
      for (String key : serviceUrls) {
        if (url.contains(key) || key.contains(url)) {
          return key;
        }
      }
    }
    return serviceUrl;
  }

  /**
   * Also null when the matched service has only user and password credentials and no token has
   * been generated yet.
   */
  protected static String getToken(String url) throws EsriSecurityException {
    String serviceUrl = null;

    if (credentialsByUrl != null && ((serviceUrl = findServiceUrl(url)) != null)) {
      return tokensByUrl.get(serviceUrl);
    }
    return null;
  }

  /**
   * Unregistered URLs get no Referer header; registered services without a stored referer use
   * clientUuid.
   */
  protected static String getReferer(String url) {
    String serviceUrl = null;
    if (credentialsByUrl != null && ((serviceUrl = findServiceUrl(url)) != null)) {
      if (referersByUrl.containsKey(serviceUrl)) {
        return referersByUrl.get(serviceUrl);
      } else {
        return clientUuid;
      }
    }
    return null;
  }

  /**
   * Finds the token endpoint in this order: the credentials' own URL, then the cached one for this
   * service, then discovery through the server's rest/info document or a guessed tokens path. It
   * then POSTs the user name, password, client id and request=gettoken, and caches the trimmed
   * reply as the token. Every failure comes out as a security exception classified by its cause.
   */
  protected static String generateToken(String serviceUrl, UserCredentials credentials) throws EsriSecurityException {
    URL url = null;
    try {

      // look for a token service
      if (credentials.getTokenServiceUrl() != null)
        url = new URL(credentials.getTokenServiceUrl());

      if (url == null) {
        if (tokenServiceUrls.get(serviceUrl) != null)
          url = new URL(tokenServiceUrls.get(serviceUrl));
      }

      String tokenServiceUrl = null;
      if (url == null) {
        // hit the /rest/info endpoint and see if it's there.
        String infoUrl = serviceUrl.substring(0, serviceUrl.lastIndexOf("rest/") + 5) + "info";

        List<NameValuePair> clientParams = new ArrayList<NameValuePair>();
        Map<String, String> params = new HashMap<String, String>();
        params.put("f", "json");
        // Only the filled clientParams are used; the GET/POST answer is ignored because f=json is
        // short.
        addParamsAndCheckUrlLength(serviceUrl, params, clientParams);

        String response = null;
        try {
          // BasicResponseHandler throws on statuses of 300 or more; any failure leaves response
          // null, which selects the tokens fallback below.
          response = httpClient.execute(buildGetRequest(infoUrl, clientParams), new BasicResponseHandler());
        } catch (Exception ex) {
          System.err.println("Server does not support the info operation " + infoUrl);
        }

        // Uses the same first-15-characters error test as checkErrorResponse.
        if (response != null && (response.length() <= 14 || response.substring(0, 15).indexOf("\"error\"") < 0)) {
          // if we didn't get an error look for the auth info
          try {
            JsonParser jp = JsonSupport.jsonFactory.createJsonParser(response);
            jp.nextToken();
            if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
              // Walks the top-level fields and descends only into authInfo to read
              // tokenServicesUrl; skipChildren steps past any nested value.
              while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken();
                if (fieldName.equals("authInfo")) {
                  if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                      String authFieldName = jp.getCurrentName();
                      jp.nextToken();
                      if (authFieldName.equals("tokenServicesUrl"))
                        tokenServiceUrl = jp.getText();
                      else {
                        jp.skipChildren();
                      }
                    }
                  }
                } else {
                  jp.skipChildren();
                }
              }
            }
          } catch (JsonParseException ex) {
            // hmm, we didn't get json back. we'll try a tokens endpoint
            tokenServiceUrl = serviceUrl.substring(0, serviceUrl.lastIndexOf("rest/")) + "tokens";
          }
        } else {
          // For example, .../arcgis/rest/services/A becomes .../arcgis/tokens.
          tokenServiceUrl = serviceUrl.substring(0, serviceUrl.lastIndexOf("rest/")) + "tokens";
        }

        url = new URL(tokenServiceUrl);
        // Caching the discovered endpoint lets later calls skip discovery.
        tokenServiceUrls.put(serviceUrl, url.toExternalForm());

      }

      List<NameValuePair> clientParams = new ArrayList<NameValuePair>();
      Map<String, String> params = new HashMap<String, String>();
      params.put("username", credentials.getUserName());
      params.put("password", credentials.getPassword());
      // The same clientUuid appears as the default Referer header.
      params.put("clientid", "ref." + clientUuid);
      params.put("request", "gettoken");
      // The return value is ignored; token requests always go out as POST.
      addParamsAndCheckUrlLength(url.toExternalForm(), params, clientParams);

      String tokenResponse = null;
      try {
        tokenResponse = httpClient.execute(
            buildPostRequest(url.toExternalForm(), clientParams), new BasicResponseHandler());
      } catch (HttpResponseException ht) {
        if (tokenServiceUrl != null && !tokenServiceUrl.startsWith("https")) {
          // try the secure transport protocol
          URL alternateUrl = new URL(tokenServiceUrl.replace("http", "https"));

          try {
            tokenResponse = httpClient.execute(buildPostRequest(alternateUrl.toExternalForm(), clientParams),
                new BasicResponseHandler());
            // A successful https retry replaces the cached endpoint.
            tokenServiceUrls.put(serviceUrl, alternateUrl.toExternalForm());
          } catch (HttpResponseException hc) {
            throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
                "Error while generating a token from " + alternateUrl, hc);
          }
        } else {
          if (ht.getStatusCode() == 404) {
            throw new EsriSecurityException(EsriSecurityException.TOKEN_SERVICE_NOT_FOUND,
                "Could not find a token service running on " + url);
          } else
            throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
                "Error while generating a token from " + url, ht);
        }
      }
      tokenResponse = tokenResponse.trim();

      // The reply is taken as the token itself; a reply containing a space is treated as a message
      // and becomes the failure text.
      if (tokenResponse.contains(" ")) {
        throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, tokenResponse);
      }

      // Overwrites any earlier token, so the next getToken for this service returns the new one.
      tokensByUrl.put(serviceUrl, tokenResponse);
      return tokenResponse;
    } catch (Exception ex) {
      // Maps SSL failures to an untrusted-certificate error and refused connections to
      // token-service-not-found; any other cause becomes an authentication failure.
      if (ex instanceof EsriSecurityException) {
        throw (EsriSecurityException) ex;
      } else if (ex instanceof SSLException) {
        throw new EsriSecurityException(EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE,
            "Untrusted server certificate from " + url, ex);
      } else if (ex instanceof HttpHostConnectException) {
        throw new EsriSecurityException(EsriSecurityException.TOKEN_SERVICE_NOT_FOUND,
            "Could not find a token service running on " + url);
      } else {
        throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED,
            "Error while generating a token", ex);
      }
    }

  }

}
