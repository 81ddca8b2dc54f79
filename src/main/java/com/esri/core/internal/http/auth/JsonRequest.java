package com.esri.core.internal.http.auth;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;

/**
 * Static helpers that send a request to a URL and return a Jackson parser already moved onto the
 * first token of the JSON reply. Every entry point adds the token from getToken, when there is
 * one, and f=json, unless the caller already set f.
 */
public final class JsonRequest extends AuthBase
{
    private static final long serialVersionUID = 1;
    /**
     * One factory is shared by every call; each call gets a new parser from it.
     */
    static final JsonFactory jsonFactory = new JsonFactory();

    /**
     * Unlike the *WithRetry methods, this passes an attempt number of 1 to checkErrorResponse on
     * every pass, and any resend reuses the same map.
     */
    public static final JsonParser sendRequest(String paramString, Map<String, String> paramMap)
            throws Exception {
        try {
            String url = paramString;
            List params = new ArrayList();
            String token = getToken(paramString);

            // A found token is written into the caller's own map, so the caller sees a "token"
            // entry afterwards. A null map is replaced by a fresh one only when there is a token
            // to store.
            if (null != token)
            {
                if (null == paramMap) {
                    paramMap = new HashMap();
                }

                paramMap.put("token", token);
            }
            HttpUriRequest request = null;

            // A true result means the parameters went into a GET; otherwise they go into the body
            // of a POST.
            if (addParamsAndCheckUrlLength(paramString, withJsonFormat(paramMap), params))
                request = buildGetRequest(url, params);
            else {
                request = buildPostRequest(url, params);
            }

            HttpResponse httpresponse = httpClient.execute(request);
            checkResponseStatus(httpresponse);
            // The body is read once, then parsed and checked for an error from the same text.
            String str = EntityUtils.toString(httpresponse.getEntity(), "UTF-8");
            JsonParser localJsonParser = jsonFactory.createJsonParser(str);
            // Moves the parser onto the first token, so callers start at the opening value.
            localJsonParser.nextToken();

            if (str.length() > 0) {
                // A one-slot array serves as an out-parameter through which checkErrorResponse
                // hands back a security exception to throw.
                EsriSecurityException[] arrayOfEsriSecurityException = new EsriSecurityException[1];

                // a true result asks for the request to be sent again
                if (checkErrorResponse(str, localJsonParser, paramString, arrayOfEsriSecurityException,
                        1))
                    return sendRequest(paramString, paramMap);
                if (arrayOfEsriSecurityException[0] != null) {
                    throw arrayOfEsriSecurityException[0];
                }
            }

            return localJsonParser;
        } catch (SSLException localSSLException) {
            // TLS failures are reported as code -10004 with the requested URL in the message.
            throw new EsriSecurityException(-10004, "Untrusted server certificate from " + paramString,
                    localSSLException);
        }
        catch (HttpResponseException localHttpResponseException) {
            // Only an "Unauthorized" status text becomes a credentials error (-10001); any other
            // HTTP failure is rethrown unchanged.
            if (localHttpResponseException.getMessage().contains("Unauthorized")) {
                throw new EsriSecurityException(-10001, "Invalid or missing user credentials",
                        localHttpResponseException);
            }

            throw localHttpResponseException;
        } catch (EsriServiceException localEsriServiceException) {
            // A 401 code, or "Unauthorized" in the message text, both count as bad credentials.
            if ((localEsriServiceException.getCode() == 401)
                    || (localEsriServiceException.getMessage().trim().contains("Unauthorized"))) {
                throw new EsriSecurityException(-10001, "Invalid or missing user credentials",
                        localEsriServiceException);
            }

            // For 302 the exception message is taken as the new URL and requested again with no
            // parameters, so the caller's map is dropped.
            if (localEsriServiceException.getCode() == 302)
            {
                return sendRequest(localEsriServiceException.getMessage(), null);
            }

            throw localEsriServiceException;
        }
    }

    /**
     * paramInt is the attempt number given to checkErrorResponse; it grows by one on each resend.
     */
    private static final JsonParser getJsonWithRetry(String paramString, Map<String, String> paramMap,
                                                     int paramInt)
            throws Exception
    {
        JsonParser parser = null;
        try {
            String url = paramString;
            List params = new ArrayList();
            String str1 = getToken(paramString);

            if (null != str1)
            {
                if (null == paramMap) {
                    paramMap = new HashMap();
                }

                paramMap.put("token", str1);
            }
            HttpUriRequest request = null;

            if (addParamsAndCheckUrlLength(paramString, withJsonFormat(paramMap), params))
                request = buildGetRequest(url, params);
            else {
                request = buildPostRequest(url, params);
            }

            // The handler checks the status itself and reads the whole body as UTF-8 text, so the
            // same string can be parsed and also given to checkErrorResponse.
            String str2 = (String) httpClient.execute(request, new BasicResponseHandler()
            {
                @Override
                public final String handleResponse(HttpResponse paramAnonymousHttpResponse) throws IOException, HttpResponseException
                {
                    checkResponseStatus(paramAnonymousHttpResponse);
                    return EntityUtils.toString(paramAnonymousHttpResponse.getEntity(), "UTF-8");
                }
            });

            parser = jsonFactory.createJsonParser(str2);
            parser.nextToken();

            EsriSecurityException[] arrayOfEsriSecurityException = new EsriSecurityException[1];

            // The resend reuses the same map, which already holds "token"; getToken runs again and
            // put overwrites that entry.
            if (checkErrorResponse(str2, parser, paramString, arrayOfEsriSecurityException, paramInt))
                return getJsonWithRetry(paramString, paramMap, ++paramInt);
            if (arrayOfEsriSecurityException[0] != null) {
                throw arrayOfEsriSecurityException[0];
            }
        } catch (SSLException localSSLException) {
            throw new EsriSecurityException(-10004, "Untrusted server certificate from " + paramString,
                    localSSLException);
        }
        catch (HttpResponseException localHttpResponseException) {
            if (localHttpResponseException.getMessage().contains("Unauthorized")) {
                throw new EsriSecurityException(-10001, "Invalid or missing user credentials",
                        localHttpResponseException);
            }

            throw localHttpResponseException;
        } catch (EsriServiceException localEsriServiceException) {
            if ((localEsriServiceException.getCode() == 401)
                    || (localEsriServiceException.getMessage().trim().contains("Unauthorized"))) {
                throw new EsriSecurityException(-10001, "Invalid or missing user credentials",
                        localEsriServiceException);
            }

            if (localEsriServiceException.getCode() == 302)
            {
                // A redirect starts the count again at attempt 1 against the new URL.
                return getJsonWithRetry(localEsriServiceException.getMessage(), null, 1);
            }

            throw localEsriServiceException;
        }

        return parser;
    }

    public static final JsonParser getJson(String paramString, Map<String, String> paramMap)
            throws Exception {
        return getJsonWithRetry(paramString, paramMap, 1);
    }

    /**
     * Always POSTs, whatever the URL length.
     */
    public static final JsonParser postJson(String paramString, Map<String, String> paramMap) throws Exception
    {
        return postJsonWithRetry(paramString, paramMap, 1);
    }
    private static final JsonParser postJsonWithRetry(String paramString, Map<String, String> paramMap, int paramInt) throws Exception
    {
        try {
            String url = paramString;
            List params = new ArrayList();
            String str1 = getToken(paramString);

            if (null != str1)
            {
                if (null == paramMap) {
                    paramMap = new HashMap();
                }

                paramMap.put("token", str1);
            }

            // The boolean result is ignored here because the request is always a POST.
            addParamsAndCheckUrlLength(paramString, withJsonFormat(paramMap), params);

            HttpPost localHttpPost = buildPostRequest(url, params);

            String str2 = (String) httpClient.execute(localHttpPost, new BasicResponseHandler()
            {
                @Override
                public final String handleResponse(HttpResponse paramAnonymousHttpResponse) throws IOException, HttpResponseException
                {
                    checkResponseStatus(paramAnonymousHttpResponse);
                    return EntityUtils.toString(paramAnonymousHttpResponse.getEntity(), "UTF-8");
                }
            });
            JsonParser localJsonParser = jsonFactory.createJsonParser(str2);
            localJsonParser.nextToken();
            EsriSecurityException[] arrayOfEsriSecurityException = new EsriSecurityException[1];

            if (checkErrorResponse(str2, localJsonParser, paramString, arrayOfEsriSecurityException, paramInt))
                return postJsonWithRetry(paramString, paramMap, ++paramInt);
            if (arrayOfEsriSecurityException[0] != null) {
                throw arrayOfEsriSecurityException[0];
            }
            return localJsonParser;
        } catch (HttpResponseException localHttpResponseException) {
            if (localHttpResponseException.getMessage().contains("Unauthorized")) {
                throw new EsriSecurityException(-10001, "Invalid or missing user credentials",
                        localHttpResponseException);
            }

            throw localHttpResponseException;
        } catch (EsriServiceException localEsriServiceException) {
            if ((localEsriServiceException.getCode() == 401)
                    || (localEsriServiceException.getMessage().trim().contains("Unauthorized"))) {
                throw new EsriSecurityException(-10001, "Invalid or missing user credentials",
                        localEsriServiceException);
            }
            throw localEsriServiceException;
        }
    }
    private static JsonFactory getJsonFactory()
    {
        return jsonFactory;
    }

    /**
     * Adds f=json only when the caller gave no "f", so an explicit format wins. A non-null map is
     * changed in place.
     */
    private static final Map<String, String> withJsonFormat(Map<String, String> paramMap) {
        Object localObject = paramMap;

        if (paramMap == null) {
            localObject = new HashMap();
        }

        if (!((Map) localObject).containsKey("f")) {
            ((Map) localObject).put("f", "json");
        }

        return (Map<String, String>) localObject;
    }


    /**
     * paramString2 is the part's content type; null is sent as application/octet-stream.
     */
    public static final JsonParser uploadFile(String paramString1, File paramFile, String paramString2)
            throws Exception {
        return uploadFileWithRetry(paramString1, paramFile, paramString2, 1);
    }
    private static JsonParser uploadFileWithRetry(String paramString1, File paramFile, String paramString2, int paramInt)
            throws Exception
    {
        try {
            String str1 = getToken(paramString1);
            if (null != str1)
            {
                // The token is added as raw query text with "&", so the URL must already hold a
                // "?". An earlier "&token=" parameter is removed and the rest is kept:
                // "u?a=1&token=old&b=2" becomes "u?a=1&b=2&token=new".
                if (paramString1.contains("&token=")) {
                    int start = paramString1.indexOf("&token=");
                    int end = paramString1.indexOf('&', start + 1);
                    paramString1 = paramString1.substring(0, start) + (end < 0 ? "" : paramString1.substring(end));
                }
                paramString1 = paramString1 + "&token=" + str1;
            }
            HttpPost httppost = new HttpPost(paramString1);
            // The Referer header is added only when getReferer returns a value for this URL.
            String referer = getReferer(paramString1);

            if (null != referer) {
                httppost.addHeader("Referer", referer);
            }

            httppost.setEntity(new FileUploadEntity(paramFile, paramString2));
            String str2 = (String) httpClient.execute(httppost, new BasicResponseHandler()
            {
                @Override
                public final String handleResponse(HttpResponse paramAnonymousHttpResponse) throws IOException, HttpResponseException
                {
                    checkResponseStatus(paramAnonymousHttpResponse);
                    return EntityUtils.toString(paramAnonymousHttpResponse.getEntity(), "UTF-8");
                }
            });
            JsonParser localJsonParser = jsonFactory.createJsonParser(str2);
            localJsonParser.nextToken();

            EsriSecurityException[] arrayOfEsriSecurityException = new EsriSecurityException[1];

            // Retries use the rewritten URL; the cut above keeps it to a single token parameter.
            if (checkErrorResponse(str2, localJsonParser, paramString1, arrayOfEsriSecurityException, paramInt))
                return uploadFileWithRetry(paramString1, paramFile, paramString2, ++paramInt);
            if (arrayOfEsriSecurityException[0] != null) {
                throw arrayOfEsriSecurityException[0];
            }

            return localJsonParser;
        }
        catch (SSLException localSSLException) {
            throw new EsriSecurityException(-10004, "Untrusted server certificate from " + paramString1,
                    localSSLException);
        }
        catch (HttpResponseException localHttpResponseException) {
            if (localHttpResponseException.getMessage().contains("Unauthorized")) {
                throw new EsriSecurityException(-10001, "Invalid or missing user credentials",
                        localHttpResponseException);
            }

            throw localHttpResponseException;
        } catch (EsriServiceException localEsriServiceException) {
            if ((localEsriServiceException.getCode() == 401)
                    || (localEsriServiceException.getMessage().trim().contains("Unauthorized"))) {
                throw new EsriSecurityException(-10001, "Invalid or missing user credentials",
                        localEsriServiceException);
            }

            throw localEsriServiceException;
        }
    }
}
