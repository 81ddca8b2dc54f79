/*
 * Describes one geoprocessing task and its parameters as parsed from the task's JSON description.
 * fromUrl fetches that JSON, and fromJson2 walks the top-level object to fill the task fields. For
 * the parameters array, GPParameterInfo.fromJson is called on each object entry. That method
 * parses one parameter, maps its dataType string to a GP value class and parses an object
 * defaultValue with GPParameter.createFromJson. The enum constants are spelled exactly as the
 * service sends them, since strings are converted with valueOf.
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

final class GPTaskInfo {
    // execution modes
    public enum ExecutionType {
        /**
         * Constant names must match the service's executionType strings exactly, because the
         * parsers convert them with valueOf.
         */
        esriExecutionTypeAsynchronous, esriExecutionTypeSynchronous
    }

    // parameter types
    public enum ParamType {
        /**
         * Matched against parameterType strings via valueOf; an unknown string throws
         * IllegalArgumentException.
         */
        esriGPParameterTypeRequired, esriGPParameterTypeOptional,
        esriGPParameterTypeDerived
    }

    // parameter direction
    public enum ParamDirection {
        /**
         * Matched against direction strings via valueOf, so the names must stay as the service
         * spells them.
         */
        esriGPParameterDirectionInput, esriGPParameterDirectionOutput
    }

    // parameter information
    public static class GPParameterInfo {
        private String name;
        private String displayName;
        private String category;
        /**
         * Null when the dataType string contains none of the known GP type names.
         */
        private Class<?> dataType;
        private ParamDirection direction;
        private ParamType parameterType;
        /**
         * Null unless the JSON carries a choiceList array; entries that are not strings are
         * dropped.
         */
        private String[] choiceList;
        /**
         * Null unless defaultValue in the JSON is an object; null or scalar defaults are left
         * unset.
         */
        private GPParameter defaultValue;

        /**
         * Expects the parser on the parameter's opening brace and returns when the loop reaches
         * END_OBJECT, so a caller walking an array can call nextToken to reach the next entry.
         */
        public static GPParameterInfo fromJson(JsonParser parser)
                throws Exception {
            if (!EsriJsonUtils.atObjectStart(parser))
                throw new EsriServiceException(
                        "Unable to parse the Response for this GPParameterInfo.");

            GPParameterInfo result = new GPParameterInfo();
            for (JsonToken currentToken = parser.nextToken(); currentToken != JsonToken.END_OBJECT; currentToken = parser
                    .nextToken()) {
                String field = parser.getCurrentName();
                // Moves from the field name to its value; the loop header then moves on to the
                // next name.
                currentToken = parser.nextToken();

                if ("name".equals(field)) {
                    // Names and display names are trimmed, so " Input_Features " is stored as
                    // "Input_Features"; category and other strings are kept as sent.
                    result.setName(parser.getText().trim());
                } else if ("dataType".equals(field)) {
                    result.setDataType(parser.getText());
                } else if ("displayName".equals(field)) {
                    result.setDisplayName(parser.getText().trim());
                } else if ("direction".equals(field)) {
                    result.setDirection(ParamDirection.valueOf(parser.getText()));
                } else if ("defaultValue".equals(field)) {
                    // The current token is the value just read, so this tests whether the default
                    // is an object before handing it to GPParameter.createFromJson.
                    currentToken = parser.getCurrentToken();
                    if (currentToken == JsonToken.START_OBJECT) {
                        result.setDefaultValue(GPParameter
                                .createFromJson(parser));
                    } else {
                        parser.skipChildren();
                    }
                } else if ("parameterType".equals(field)) {
                    result.setParameterType(ParamType.valueOf(parser.getText()));
                } else if ("category".equals(field)) {
                    result.setCategory(parser.getText());
                } else if ("choiceList".equals(field)) {
                    currentToken = parser.getCurrentToken();
                    if (currentToken == JsonToken.START_ARRAY) {
                        List<String> choices = new ArrayList<String>();
                        for (currentToken = parser.nextToken(); currentToken != JsonToken.END_ARRAY; currentToken = parser
                                .nextToken()) {
                            if (parser.getCurrentToken() == JsonToken.VALUE_STRING) {
                                choices.add(parser.getText());
                            } else {
                                parser.skipChildren();
                            }
                        }
                        // An empty array gives an empty String[] rather than null.
                        result.setChoiceList(choices.toArray(new String[0]));
                    }
                } else {
                    // Unrecognised fields are skipped together with any nested structure.
                    parser.skipChildren();
                }
            }
            return result;
        }

        protected void setName(String value) {
            this.name = value;
        }

        public String getName() {
            return this.name;
        }

        protected void setDisplayName(String value) {
            this.displayName = value;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        protected void setCategory(String value) {
            this.category = value;
        }

        public String getCategory() {
            return this.category;
        }

        /**
         * Matches by substring in a fixed order, so the first listed name that the value contains
         * wins. GPRasterDataLayer is tested before GPRasterData because "GPRasterDataLayer" also
         * contains "GPRasterData"; with that order it maps to GPRasterDataLayer.class. A value
         * matching no name leaves dataType unchanged, and a null value throws
         * NullPointerException.
         */
        protected void setDataType(String value) {
            if (value.contains("GPBoolean"))
                this.dataType = GPBoolean.class;
            else if (value.contains("GPDataFile"))
                this.dataType = GPDataFile.class;
            else if (value.contains("GPDate"))
                this.dataType = GPDate.class;
            else if (value.contains("GPDouble"))
                this.dataType = GPDouble.class;
            else if (value.contains("GPFeatureRecordSetLayer"))
                this.dataType = GPFeatureRecordSetLayer.class;
            else if (value.contains("GPLinearUnit"))
                this.dataType = GPLinearUnit.class;
            else if (value.contains("GPLong"))
                this.dataType = GPLong.class;
            else if (value.contains("GPMapImage"))
                this.dataType = GPMapImage.class;
            else if (value.contains("GPRasterDataLayer"))
                this.dataType = GPRasterDataLayer.class;
            else if (value.contains("GPRasterData"))
                this.dataType = GPRasterData.class;
            else if (value.contains("GPRecordSet"))
                this.dataType = GPRecordSet.class;
            else if (value.contains("GPString"))
                this.dataType = GPString.class;
        }

        public Class<?> getDataType() {
            return this.dataType;
        }

        protected void setDirection(ParamDirection value) {
            this.direction = value;
        }

        public ParamDirection getDirection() {
            return this.direction;
        }

        protected void setParameterType(ParamType value) {
            this.parameterType = value;
        }

        public ParamType getParameterType() {
            return this.parameterType;
        }

        protected void setChoiceList(String[] value) {
            this.choiceList = value;
        }

        public String[] getChoiceList() {
            return this.choiceList;
        }

        protected void setDefaultValue(GPParameter value) {
            this.defaultValue = value;
        }

        public GPParameter getDefaultValue() {
            return this.defaultValue;
        }
    }

    // task information
    private String name;
    private String displayName;
    private String category;
    private String helpUrl;
    private ExecutionType executionType;
    /**
     * Null when the JSON has no parameters array; otherwise it holds one entry per object element,
     * in the order the service lists them.
     */
    private GPParameterInfo[] parameters;

    public static GPTaskInfo fromUrl(String url) throws Exception {
        JsonParser json = JsonRequest.getJson(url, null);
        return fromJson2(json);
    }

    private static GPTaskInfo fromUrl(String url, UserCredentials credentials)
            throws Exception {
        // Credentials are registered only when given; null makes the same request as the
        // one-argument fromUrl.
        if (credentials != null) {
            AuthBase.registerCredentials(url, credentials);
        }
        JsonParser json = JsonRequest.getJson(url, null);
        return fromJson2(json);
    }

    /**
     * Throws EsriServiceException unless EsriJsonUtils finds an object start. Otherwise it reads
     * fields until the closing brace of the top-level object, ignoring any it does not know.
     */
    private static GPTaskInfo fromJson2(JsonParser parser) throws Exception {
        if (!EsriJsonUtils.atObjectStart(parser))
            throw new EsriServiceException(
                    "Unable to parse the Response for this GPTaskInfo.");

        GPTaskInfo result = new GPTaskInfo();

        for (JsonToken currentToken = parser.nextToken(); currentToken != JsonToken.END_OBJECT; currentToken = parser
                .nextToken()) {
            String field = parser.getCurrentName();

            currentToken = parser.nextToken();

            if ("name".equals(field)) {
                result.setName2(parser.getText());
            } else if ("displayName".equals(field)) {
                result.setDisplayName2(parser.getText());
            } else if ("category".equals(field)) {
                result.setCategory2(parser.getText());
            } else if ("helpUrl".equals(field)) {
                result.setHelpUrl(parser.getText());
            } else if ("executionType".equals(field)) {
                // An executionType outside the two enum names makes valueOf throw
                // IllegalArgumentException and aborts the whole parse.
                result.setExecutionType(ExecutionType
                        .valueOf(parser.getText()));
            } else if ("parameters".equals(field)) {
                // The token is re-read so that a null or scalar parameters value is ignored and
                // leaves the array unset.
                currentToken = parser.getCurrentToken();

                if (currentToken == JsonToken.START_ARRAY) {
                    List<GPParameterInfo> parameters = new ArrayList<GPParameterInfo>();

                    for (currentToken = parser.nextToken(); currentToken != JsonToken.END_ARRAY; currentToken = parser
                            .nextToken()) {
                        // Each object entry is parsed by GPParameterInfo.fromJson, which stops on
                        // that entry's closing brace so the loop header moves to the next entry;
                        // entries of other types are skipped.
                        if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
                            parameters.add(GPParameterInfo.fromJson(parser));
                        } else {
                            parser.skipChildren();
                        }
                    }
                    // For example, an array of three objects and one string gives three
                    // GPParameterInfo entries.
                    result.setParameters(parameters
                            .toArray(new GPParameterInfo[0]));
                }
            } else {
                parser.skipChildren();
            }
        }
        return result;
    }

    /**
     * These suffixed accessors set the task-level fields, separate from GPParameterInfo's
     * protected accessors with the unsuffixed names.
     */
    private void setName2(String value) {
        this.name = value;
    }

    private String getName2() {
        return this.name;
    }

    private void setDisplayName2(String value) {
        this.displayName = value;
    }

    private String getDisplayName2() {
        return this.displayName;
    }

    private void setCategory2(String value) {
        this.category = value;
    }

    private String getCategory2() {
        return this.category;
    }

    private void setHelpUrl(String value) {
        this.helpUrl = value;
    }

    private String getHelpUrl() {
        return this.helpUrl;
    }

    private void setExecutionType(ExecutionType executionType) {
        this.executionType = executionType;
    }

    private ExecutionType getExecutionType() {
        return executionType;
    }

    private void setParameters(GPParameterInfo[] parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns the stored array itself, so changes to its elements are seen through this object;
     * null if no parameters array was parsed.
     */
    public final GPParameterInfo[] getParameters() {
        return parameters;
    }
}
