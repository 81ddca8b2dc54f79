/*
 * Sends authenticated GET or POST requests through the shared client and returns the body either
 * as a byte array or as an open stream. Both paths add the registered token as a "token"
 * parameter, choose GET or POST by estimated URL length, and turn error statuses into service
 * exceptions. An image request answered with non-image content triggers one token regeneration and
 * a second request. The stream path also checks text replies to JSON requests for token errors and
 * retries itself once. Unauthorized failures are rethrown as authentication-failed security
 * exceptions.
 */
package com.esri.core.internal.http.auth;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * Adds no state; both public methods are static and use the inherited client and registries.
 */
public final class AuthorizedRequest extends AuthBase {
  private static final long serialVersionUID = 1;

  /**
   * Reads the whole body into memory. A non-null caller map gains or overwrites a "token" entry.
   */
  public static byte[] fetchBytes(String url, Map<String, String> params) throws Exception {
    HttpUriRequest request = null;
    HttpUriRequest secondRequest = null;
    HttpEntity entity = null;
    ByteArrayOutputStream outputStream = null;
    try {
      List<NameValuePair> clientParams = new ArrayList<NameValuePair>();
      String token = getToken(url);
      if (token != null) {
        if (params == null) {
          params = new HashMap<String, String>();
        }

        params.put("token", token);
      }

      if (addParamsAndCheckUrlLength(url, params, clientParams)) {
        request = buildGetRequest(url, clientParams);
      } else {
        request = buildPostRequest(url, clientParams);
      }

      HttpResponse serverResponse = httpClient.execute(request);
      // Throws for statuses of 400 or more, a missing entity or a 302 before any body is read.
      checkResponseStatus(serverResponse);
      entity = serverResponse.getEntity();

      // check the response in case we got the wrong thing from the wrong REST endpoint...
      if (params != null) {
        if (params.containsKey("f") && params.get("f").equals("image") &&
            (entity.getContentType() != null && !entity.getContentType().getValue().equals("")) &&
            !entity.getContentType().getValue().startsWith("image")) {
          // looks like we got a 200 instead of a 403
          String serviceUrl = findServiceUrl(url);
          // Without a known token endpoint for the matched service there is no retry, only the
          // exception below.
          if (tokenServiceUrls != null && tokenServiceUrls.get(serviceUrl) != null) {
            // Aborting releases the first connection before the second request.
            request.abort();
            request = null;

            if (Thread.currentThread().isInterrupted()) {
              throw new InterruptedIOException();
            }
            // generateToken refreshes tokensByUrl, which the next line reads.
            generateToken(serviceUrl, credentialsByUrl.get(serviceUrl));

            params.put("token", tokensByUrl.get(serviceUrl));
            clientParams = new ArrayList<NameValuePair>();

            if (addParamsAndCheckUrlLength(url, params, clientParams)) {
              secondRequest = buildGetRequest(url, clientParams);
            } else {
              secondRequest = buildPostRequest(url, clientParams);
            }

            serverResponse = httpClient.execute(secondRequest);
            checkResponseStatus(serverResponse);

            HttpEntity secondEntity = serverResponse.getEntity();
            if (params.containsKey("f") && params.get("f").equals("image") &&
                (secondEntity.getContentType() != null && (secondEntity.getContentType().getValue().equals("") ||
                secondEntity.getContentType().getValue().startsWith("image")))) {
              entity = secondEntity;
            } else {
              throw new EsriServiceException("Requested an image but received " +
                  "content type text. Either the token used to access this server has expired or " +
                  "the parameters of this request are invalid.");
            }

          } else {
            throw new EsriServiceException("Requested an image but received " +
                "content type text. Either the token used to access this server has expired or " +
                "the parameters of this request are invalid.");
          }
        }
      }

      outputStream = new ByteArrayOutputStream();

      // writeTo copies the entire body, decompressed if gzip was used.
      entity.writeTo(outputStream);
      byte[] bytes = outputStream.toByteArray();

      outputStream.flush();
      return bytes;
    } catch (Exception ex) {
      // Aborting both requests on failure frees their pooled connections.
      if (request != null) {
        request.abort();
      }
      if (secondRequest != null) {
        secondRequest.abort();
      }

      if (ex instanceof HttpResponseException) {
        if (((HttpResponseException) ex).getMessage().contains("Unauthorized")) {
          throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials", ex);
        } else {
          throw ex;
        }
      } else if (ex instanceof EsriServiceException) {
        if (((EsriServiceException) ex).getMessage().trim().contains("Unauthorized") || ((EsriServiceException) ex).getCode() == 401) {
          throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials", ex);
        } else {
          throw ex;
        }
      } else {
        throw ex;
      }
    } finally {
      if (outputStream != null) {
        outputStream.close();
      }

      // Consuming the entity releases its connection; on the retry path this is the second entity,
      // since the first request was already aborted.
      if (entity != null) {
        entity.consumeContent();
      }
    }

  }

  public static InputStream fetchStream(String url, Map<String, String> params)
      throws Exception {
    // Starting at 1 allows exactly one token regeneration through checkErrorResponse.
    return fetchStreamWithRetry(url, params, 1);
  }

  /**
   * Unlike fetchBytes, returns the live entity stream; the entity is not consumed here, so the
   * connection stays in use until the caller reads or closes the stream. The caller's params map
   * is changed in the same way.
   */
  private static InputStream fetchStreamWithRetry(String url, Map<String, String> params, int retryCount)
      throws Exception {
    HttpUriRequest request = null;
    HttpUriRequest secondRequest = null;
    HttpResponse serverResponse = null;
    HttpEntity entity = null;
    try {
      List<NameValuePair> clientParams = new ArrayList<NameValuePair>();
      String token = getToken(url);
      if (token != null) {
        if (params == null) {
          params = new HashMap<String, String>();
        }
        params.put("token", token);
      }

      if (addParamsAndCheckUrlLength(url, params, clientParams)) {
        request = buildGetRequest(url, clientParams);
      } else {
        request = buildPostRequest(url, clientParams);
      }

      serverResponse = httpClient.execute(request);
      checkResponseStatus(serverResponse);
      entity = serverResponse.getEntity();
      // The stream is opened before the checks; with gzip it is already the decompressing stream.
      InputStream responseStream = entity.getContent();

      // an image request to a secured service can come back as text when the token
      // was rejected; detect this from the params and retry with a fresh token
      if (params != null) {
        if (params.containsKey("f") && params.get("f").equals("image") &&
            (entity.getContentType() != null && !entity.getContentType().getValue().equals("")) &&
            !entity.getContentType().getValue().startsWith("image")) {
          // looks like we got a 200 instead of a 403
          String serviceUrl = findServiceUrl(url);
          if (tokenServiceUrls != null && tokenServiceUrls.get(serviceUrl) != null) {
            request.abort();
            request = null;

            if (Thread.currentThread().isInterrupted()) {
              throw new InterruptedIOException();
            }
            generateToken(serviceUrl, credentialsByUrl.get(serviceUrl));

            params.put("token", tokensByUrl.get(serviceUrl));
            clientParams = new ArrayList<NameValuePair>();

            if (addParamsAndCheckUrlLength(url, params, clientParams)) {
              secondRequest = buildGetRequest(url, clientParams);
            } else {
              secondRequest = buildPostRequest(url, clientParams);
            }

            serverResponse = httpClient.execute(secondRequest);
            checkResponseStatus(serverResponse);

            HttpEntity secondEntity = serverResponse.getEntity();
            if (params.containsKey("f") && params.get("f").equals("image") &&
                (secondEntity.getContentType() != null && (secondEntity.getContentType().getValue().equals("") ||
                secondEntity.getContentType().getValue().startsWith("image")))) {
              responseStream = secondEntity.getContent();
            } else {
              throw new EsriServiceException("Requested an image but received " +
                  "content type text. Either the token used to access this server has expired or " +
                  "the parameters of this request are invalid.");
            }

          } else {
            throw new EsriServiceException("Requested an image but received " +
                "content type text. Either the token used to access this server has expired or " +
                "the parameters of this request are invalid.");
          }
        } else if (params.containsKey("f") && params.get("f").equals("json") &&
            (entity.getContentType() != null && entity.getContentType().getValue().startsWith("text"))) {
          // it's possible that the endpoint we're hitting, isn't secure and we got a response
          // that says our token is invalid / expired. let's inspect the response...
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          // The text reply is buffered completely so it can be parsed and still returned; new
          // String uses the platform default charset.
          int next;
          while ((next = responseStream.read()) != -1) {
            baos.write(next);
          }
          baos.flush();
          byte[] bytes = baos.toByteArray();
          String responseBody = new String(bytes);
          // A fresh stream over the buffer replaces the one just read, so the caller still
          // receives the full body.
          responseStream = new ByteArrayInputStream(bytes);

          try {
            JsonParser parser = JsonSupport.jsonFactory.createJsonParser(new ByteArrayInputStream(bytes));
            parser.nextToken();
            EsriSecurityException[] caught = new EsriSecurityException[1];
            // After a regeneration, the recursive call starts with getToken, which puts the new
            // token into params. It runs with retryCount 2, which checkErrorResponse will not
            // regenerate again, so recursion is at most one level deep.
            if (checkErrorResponse(responseBody, parser, url, caught, retryCount)) {
              request.abort();
              request = null;
              retryCount += 1;
              responseStream = fetchStreamWithRetry(url, params, retryCount);
            } else if (caught[0] != null) {
              // A security failure recorded in caught[0] is thrown here.
              throw caught[0];
            }
          } catch (JsonParseException jpe) {
            // this is actually expected since the response isn't json
          }
        }
      }

      return responseStream;

    } catch (Exception ex) {
      // Aborting on failure frees the pooled connections; on success nothing is aborted and the
      // returned stream holds the connection.
      if (request != null) {
        request.abort();
      }
      if (secondRequest != null) {
        secondRequest.abort();
      }

      if (ex instanceof HttpResponseException) {
        if (((HttpResponseException) ex).getMessage().contains("Unauthorized")) {
          throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials", ex);
        } else {
          throw ex;
        }
      } else if (ex instanceof EsriServiceException) {
        if (((EsriServiceException) ex).getMessage().trim().contains("Unauthorized") || ((EsriServiceException) ex).getCode() == 401) {
          throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials", ex);
        } else {
          throw ex;
        }
      } else {
        throw ex;
      }
    }
  }
}
