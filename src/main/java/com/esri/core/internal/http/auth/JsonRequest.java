/*
 * Sends requests to a REST endpoint and returns a Jackson JsonParser already moved to the first
 * token of the response body. Each entry point puts a "token" parameter in when getToken yields
 * one, makes sure "f" is set, builds a GET, a POST or a multipart upload, checks the status, reads
 * the body as UTF-8 and hands it to checkErrorResponse. A true result from that check resends the
 * same call, and a security error it stores in the one-slot array is thrown. Certificate and
 * credential failures are rethrown as EsriSecurityException, and in two of the paths a 302 service
 * error is followed by calling again with the exception message as the new URL.
 */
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

public final class JsonRequest extends AuthBase
{
    private static final long serialVersionUID = 1;
    /**
     * One factory is shared by every call and by getJsonFactory, so every parser returned here
     * comes from the same instance.
     */
    static final JsonFactory jsonFactory = new JsonFactory();

    /**
     * Unlike getJson, this reads the response without a handler, always passes attempt 1 to
     * checkErrorResponse, and modifies the caller's map by putting "token" and, if absent, "f"
     * into it.
     */
    public static final JsonParser sendRequest(String url, Map<String, String> parameters)
            throws Exception {
        try {
            List params = new ArrayList();
            // With no token and a null map, parameters stays null here; withJsonFormat then
            // supplies a fresh map that is used only for this request.
            String token = getToken(url);

            if (null != token)
            {
                if (null == parameters) {
                    parameters = new HashMap();
                }

                parameters.put("token", token);
            }
            HttpUriRequest request = null;

            // params is filled by addParamsAndCheckUrlLength, so it must run before either
            // builder; true selects a GET with those params, false a POST.
            if (addParamsAndCheckUrlLength(url, withJsonFormat(parameters), params))
                request = buildGetRequest(url, params);
            else {
                request = buildPostRequest(url, params);
            }

            HttpResponse httpresponse = httpClient.execute(request);
            // The status is checked before the body is read, so an HTTP error surfaces as an
            // exception rather than as JSON.
            checkResponseStatus(httpresponse);
            // The body is read once, then parsed and checked for an error from the same text.
            String body = EntityUtils.toString(httpresponse.getEntity(), "UTF-8");
            JsonParser parser = jsonFactory.createJsonParser(body);
            parser.nextToken();

            // An empty body skips the error check, so the returned parser then has no current
            // token.
            if (body.length() > 0) {
                EsriSecurityException[] securityError = new EsriSecurityException[1];

                // a true result asks for the request to be sent again
                if (checkErrorResponse(body, parser, url, securityError,
                        1))
                    return sendRequest(url, parameters);
                if (securityError[0] != null) {
                    throw securityError[0];
                }
            }

            return parser;
        } catch (SSLException sslError) {
            throw new EsriSecurityException(EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE, "Untrusted server certificate from " + url,
                    sslError);
        }
        catch (HttpResponseException httpError) {
            // Only the message text is tested; any other HTTP status error is rethrown unchanged.
            if (httpError.getMessage().contains("Unauthorized")) {
                throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials",
                        httpError);
            }

            throw httpError;
        } catch (EsriServiceException serviceError) {
            // A 401 code or a message containing "Unauthorized" is treated as bad or missing
            // credentials.
            if ((serviceError.getCode() == 401)
                    || (serviceError.getMessage().trim().contains("Unauthorized"))) {
                throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials",
                        serviceError);
            }

            if (serviceError.getCode() == 302)
            {
                // The exception message is used as the new URL and the original parameters are
                // dropped; the redirected call carries only "f" and any token.
                return sendRequest(serviceError.getMessage(), null);
            }

            throw serviceError;
        }
    }

    /**
     * attempt is the attempt number given to checkErrorResponse; it grows by one on each resend.
     */
    private static final JsonParser getJsonWithRetry(String url, Map<String, String> parameters,
                                                     int attempt)
            throws Exception
    {
        JsonParser parser = null;
        try {
            List params = new ArrayList();
            String token = getToken(url);

            if (null != token)
            {
                if (null == parameters) {
                    parameters = new HashMap();
                }

                parameters.put("token", token);
            }
            HttpUriRequest request = null;

            if (addParamsAndCheckUrlLength(url, withJsonFormat(parameters), params))
                request = buildGetRequest(url, params);
            else {
                request = buildPostRequest(url, params);
            }

            // The handler subclass checks the status inside the execute call and decodes the
            // entity as UTF-8, so body is the full response text.
            String body = httpClient.execute(request, new BasicResponseHandler()
            {
                @Override
                public final String handleResponse(HttpResponse response) throws IOException, HttpResponseException
                {
                    checkResponseStatus(response);
                    return EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            });

            parser = jsonFactory.createJsonParser(body);
            parser.nextToken();

            EsriSecurityException[] securityError = new EsriSecurityException[1];

            // The attempt number passed down grows by one per resend, while url and the parameter
            // map stay the same.
            if (checkErrorResponse(body, parser, url, securityError, attempt))
                return getJsonWithRetry(url, parameters, ++attempt);
            if (securityError[0] != null) {
                throw securityError[0];
            }
        } catch (SSLException sslError) {
            throw new EsriSecurityException(EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE, "Untrusted server certificate from " + url,
                    sslError);
        }
        catch (HttpResponseException httpError) {
            if (httpError.getMessage().contains("Unauthorized")) {
                throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials",
                        httpError);
            }

            throw httpError;
        } catch (EsriServiceException serviceError) {
            if ((serviceError.getCode() == 401)
                    || (serviceError.getMessage().trim().contains("Unauthorized"))) {
                throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials",
                        serviceError);
            }

            if (serviceError.getCode() == 302)
            {
                // A redirect starts over at attempt 1 with no parameters, unlike a resend, which
                // keeps counting.
                return getJsonWithRetry(serviceError.getMessage(), null, 1);
            }

            throw serviceError;
        }

        return parser;
    }

    public static final JsonParser getJson(String url, Map<String, String> parameters)
            throws Exception {
        // Whether a GET or a POST is sent is left to the URL-length check in getJsonWithRetry.
        return getJsonWithRetry(url, parameters, 1);
    }

    public static final JsonParser postJson(String url, Map<String, String> parameters) throws Exception
    {
        return postJsonWithRetry(url, parameters, 1);
    }
    /**
     * Always posts; the boolean from addParamsAndCheckUrlLength is ignored and the call serves
     * only to fill params. An SSLException propagates as is, and a 302 service error is rethrown
     * rather than followed.
     */
    private static final JsonParser postJsonWithRetry(String url, Map<String, String> parameters, int attempt) throws Exception
    {
        try {
            List params = new ArrayList();
            String token = getToken(url);

            if (null != token)
            {
                if (null == parameters) {
                    parameters = new HashMap();
                }

                parameters.put("token", token);
            }

            addParamsAndCheckUrlLength(url, withJsonFormat(parameters), params);

            HttpPost post = buildPostRequest(url, params);

            String body = httpClient.execute(post, new BasicResponseHandler()
            {
                @Override
                public final String handleResponse(HttpResponse response) throws IOException, HttpResponseException
                {
                    checkResponseStatus(response);
                    return EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            });
            JsonParser parser = jsonFactory.createJsonParser(body);
            parser.nextToken();
            EsriSecurityException[] securityError = new EsriSecurityException[1];

            if (checkErrorResponse(body, parser, url, securityError, attempt))
                return postJsonWithRetry(url, parameters, ++attempt);
            if (securityError[0] != null) {
                throw securityError[0];
            }
            return parser;
        } catch (HttpResponseException httpError) {
            if (httpError.getMessage().contains("Unauthorized")) {
                throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials",
                        httpError);
            }

            throw httpError;
        } catch (EsriServiceException serviceError) {
            if ((serviceError.getCode() == 401)
                    || (serviceError.getMessage().trim().contains("Unauthorized"))) {
                throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials",
                        serviceError);
            }
            throw serviceError;
        }
    }
    /**
     * Returns the shared factory; nothing else is built here.
     */
    private static JsonFactory getJsonFactory()
    {
        return jsonFactory;
    }

    /**
     * A null map becomes a new one; an existing "f" is kept, so {"f":"pjson"} stays as given. A
     * non-null map is changed in place and returned.
     */
    private static final Map<String, String> withJsonFormat(Map<String, String> parameters) {
        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }

        if (!parameters.containsKey("f")) {
            parameters.put("f", "json");
        }

        return parameters;
    }


    /**
     * contentType is the part's content type; null is sent as application/octet-stream.
     */
    public static final JsonParser uploadFile(String url, File file, String contentType)
            throws Exception {
        // Uploads begin at attempt 1; each resend raises it by one.
        return uploadFileWithRetry(url, file, contentType, 1);
    }
    /**
     * The token goes into the URL rather than into a form field, since the body is the multipart
     * entity. A new FileUploadEntity is built on each attempt, so the file is read again on every
     * resend.
     */
    private static JsonParser uploadFileWithRetry(String url, File file, String contentType, int attempt)
            throws Exception
    {
        try {
            String token = getToken(url);
            if (null != token)
            {
                // The token is added as raw query text with "&", so the URL must already hold a
                // "?". An earlier "&token=" parameter is removed and the rest is kept:
                // "u?a=1&token=old&b=2" becomes "u?a=1&b=2&token=new".
                if (url.contains("&token=")) {
                    int start = url.indexOf("&token=");
                    // The search starts at start + 1 to skip the "&" that opens "&token=" itself;
                    // -1 means the token was last, so "u?a=1&token=old" becomes "u?a=1".
                    int end = url.indexOf('&', start + 1);
                    url = url.substring(0, start) + (end < 0 ? "" : url.substring(end));
                }
                url = url + "&token=" + token;
            }
            HttpPost httppost = new HttpPost(url);
            // The Referer header is only set when getReferer gives a value for this url.
            String referer = getReferer(url);

            if (null != referer) {
                httppost.addHeader("Referer", referer);
            }

            // The whole file is read into memory here; a file that cannot be read throws an
            // IOException that none of the catches below turn into another exception.
            httppost.setEntity(new FileUploadEntity(file, contentType));
            String body = httpClient.execute(httppost, new BasicResponseHandler()
            {
                @Override
                public final String handleResponse(HttpResponse response) throws IOException, HttpResponseException
                {
                    checkResponseStatus(response);
                    return EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            });
            JsonParser parser = jsonFactory.createJsonParser(body);
            parser.nextToken();

            EsriSecurityException[] securityError = new EsriSecurityException[1];

            if (checkErrorResponse(body, parser, url, securityError, attempt))
                return uploadFileWithRetry(url, file, contentType, ++attempt);
            if (securityError[0] != null) {
                throw securityError[0];
            }

            return parser;
        }
        catch (SSLException sslError) {
            // As in the other paths, an SSL failure is reported as an untrusted certificate,
            // naming the url with its token appended.
            throw new EsriSecurityException(EsriSecurityException.UNTRUSTED_SERVER_CERTIFICATE, "Untrusted server certificate from " + url,
                    sslError);
        }
        catch (HttpResponseException httpError) {
            if (httpError.getMessage().contains("Unauthorized")) {
                throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials",
                        httpError);
            }

            throw httpError;
        } catch (EsriServiceException serviceError) {
            // Credential failures map to AUTHENTICATION_FAILED; there is no 302 handling here, so
            // a redirect error is rethrown as it is.
            if ((serviceError.getCode() == 401)
                    || (serviceError.getMessage().trim().contains("Unauthorized"))) {
                throw new EsriSecurityException(EsriSecurityException.AUTHENTICATION_FAILED, "Invalid or missing user credentials",
                        serviceError);
            }

            throw serviceError;
        }
    }
}
