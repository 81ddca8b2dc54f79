/*
 * Loads the description of a geoprocessing service. fromUrl fetches the service URL's JSON,
 * registering credentials first when they are given. fromJson then walks the top-level object one
 * field at a time, copying the version, description, record limit, result map service name,
 * execution type and task names into a new instance. Unknown fields are skipped whole, so nested
 * objects or arrays inside them do not derail the loop.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.http.auth.AuthBase;
import com.esri.core.internal.http.auth.JsonRequest;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

final class GPServiceInfo {
    public static GPServiceInfo fromUrl(String url) throws Exception {
        JsonParser json = JsonRequest.getJson(url, null);
        return fromJson(json);
    }

    public static GPServiceInfo fromUrl(String url, UserCredentials credentials)
            throws Exception {
        // Credentials are registered for this exact URL before the request; null makes the same
        // request as the one-argument fromUrl.
        if (credentials != null) {
            AuthBase.registerCredentials(url, credentials);
        }
        JsonParser json = JsonRequest.getJson(url, null);
        return fromJson(json);
    }

    // general service properties
    private String currentVersion;

    private String serviceDescription;

    /**
     * Stays 0 when the reply has no maximumRecords field.
     */
    private int maximumRecords;

    private String resultMapServerName;

    private GPTaskInfo.ExecutionType executionType;

    /**
     * Stays null when the reply has no tasks array; an empty array gives an empty String[]
     * instead.
     */
    private String[] tasks;

    private static GPServiceInfo fromJson(JsonParser parser) throws Exception {
        // parse return value from gp server

        GPServiceInfo result = new GPServiceInfo();

        // Parsing only proceeds when EsriJsonUtils reports the parser at an object start;
        // otherwise the response is rejected with an EsriServiceException.
        if (!EsriJsonUtils.atObjectStart(parser))
            throw new EsriServiceException(
                    "Unable to parse the Response for this GPTaskInfo.");

        for (JsonToken currentToken = parser.nextToken(); currentToken != JsonToken.END_OBJECT; currentToken = parser
                .nextToken()) {
            String field = parser.getCurrentName();

            // Each pass reads a field name and then advances to its value, so the loop's own
            // nextToken lands on the next field name or on the closing brace.
            currentToken = parser.nextToken();

            if ("currentVersion".equals(field)) {
                result.setCurrentVersion(parser.getText());
            } else if ("serviceDescription".equals(field)) {
                result.setServiceDescription(parser.getText());
            } else if ("maximumRecords".equals(field)) {
                result.setMaximumRecords(parser.getIntValue());
            } else if ("resultMapServerName".equals(field)) {
                result.setResultMapServerName(parser.getText());
            } else if ("executionType".equals(field)) {
                // valueOf throws IllegalArgumentException for any text other than the two
                // ExecutionType constant names, which aborts the whole parse.
                result.setExecutionType(GPTaskInfo.ExecutionType.valueOf(parser.getText()));
            } else if ("tasks".equals(field)) {
                // The token is re-read so that a null or scalar value for tasks is ignored and
                // leaves the field unset.
                currentToken = parser.getCurrentToken();
                if (currentToken == JsonToken.START_ARRAY) {
                    List<String> tasks = new ArrayList<String>();
                    for (currentToken = parser.nextToken(); currentToken != JsonToken.END_ARRAY; currentToken = parser
                            .nextToken()) {
                        if (parser.getCurrentToken() == JsonToken.VALUE_STRING) {
                            tasks.add(parser.getText());
                        } else {
                            // Non-string entries are skipped whole, e.g. ["Buffer", 5, "Clip"]
                            // yields {"Buffer", "Clip"}.
                            parser.skipChildren();
                        }
                    }
                    result.setTasks(tasks.toArray(new String[0]));
                }
            } else {
                // skipChildren moves past a nested object or array value; for a scalar it leaves
                // the parser where it is, and the loop header then steps on.
                parser.skipChildren();
            }
        }
        return result;
    }

    private String[] getTasks() {
        return tasks;
    }

    private void setTasks(String[] tasks) {
        this.tasks = tasks;
    }

    private GPTaskInfo.ExecutionType getExecutionType() {
        return executionType;
    }

    private void setExecutionType(GPTaskInfo.ExecutionType executionType) {
        this.executionType = executionType;
    }

    private String getResultMapServerName() {
        return resultMapServerName;
    }

    private void setResultMapServerName(String resultMapServerName) {
        this.resultMapServerName = resultMapServerName;
    }

    private int getMaximumRecords() {
        return maximumRecords;
    }

    private void setMaximumRecords(int maximumRecords) {
        this.maximumRecords = maximumRecords;
    }

    private String getServiceDescription() {
        return serviceDescription;
    }

    private void setServiceDescription(String serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    private String getCurrentVersion() {
        return currentVersion;
    }

    private void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }
}
