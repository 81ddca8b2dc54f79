/*
 * Static helpers that move map data between Jackson JSON and Java objects: geometries, graphics,
 * attribute maps, renderers, symbols and single symbol fields such as colors and sizes. Streaming
 * readers such as parseMapFields, readGraphic and readDoubleArray expect the parser to already sit
 * on the opening token, and they leave it on the matching closing token, so callers advance the
 * parser before and after each call. Renderers and symbols are read by loading the object into a
 * JsonNode tree, picking a class from its "type" text and calling that class's JsonNode
 * constructor by reflection. The getX/writeX pairs then read single fields from such trees and
 * write them to generators. A shared ObjectMapper and JsonFactory back tree reading and parser and
 * generator creation, while writeMap and readMap carry attribute maps through Java object streams.
 */
package com.esri.core.internal.util;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;

public final class EsriJsonUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Shared mapper used by readTree, readRenderer and readSymbol to turn the parser's next value
     * into a JsonNode tree.
     */
    static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Shared factory behind createJsonGenerator, createJsonParserFromString and
     * createJsonParserFromBytes.
     */
    static final JsonFactory jsonFactory = new JsonFactory();

    /**
     * Geometry type names used in both directions by toGeometryTypeName and parseGeometryType, so
     * each constant must stay paired with its Geometry.Type.
     */
    private static final String pointTypeName = "esriGeometryPoint";
    private static final String multipointTypeName = "esriGeometryMultipoint";
    private static final String polylineTypeName = "esriGeometryPolyline";
    private static final String polygonTypeName = "esriGeometryPolygon";
    private static final String envelopeTypeName = "esriGeometryEnvelope";

    /**
     * Decides equality in stages: same reference or both null gives true, exactly one null gives
     * false, then positive IDs are compared, and finally the text forms. For example IDs 3857 and
     * 102100 match because both are in isWebMercatorWkid's set. IDs 4326 and 3857 fail the ID
     * checks but can still match if both texts are equal.
     */
    public static final boolean isSameSpatialReference(
            SpatialReference a, SpatialReference b) {

        if (a == b) {
            return true;
        }

        if (a == null || b == null) {
            return false;
        }

        // IDs are trusted only when both are positive; a zero or negative ID skips straight to the
        // text comparison.
        if (a.getID() > 0 && b.getID() > 0) {
            if (a.getID() == b.getID()) {
                return true;
            }

            if (isWebMercatorWkid(a.getID()) && isWebMercatorWkid(b.getID())) {
                return true;
            }
        }

        // Text is the fallback when IDs are missing or different, and both texts must be non-null
        // to count.
        if (a.getText() != null && b.getText() != null
                && a.getText().equals(b.getText())) {
            return true;
        }

        return false;
    }

    /**
     * Groups the four listed IDs as one equivalence class, so any two of them compare as the same
     * reference in isSameSpatialReference.
     */
    private static final boolean isWebMercatorWkid(int wkid) {
        if (wkid == 102113
                || wkid == 3785 || wkid == 102100 || wkid == 3857)
        {
            return true;
        }

        return false;
    }

    /**
     * Flattens one JSON object into fieldsMap, one entry per field, with the value's Java type
     * chosen by token: Integer, Double, Boolean, null, or the token's text otherwise. If the
     * parser is not on START_OBJECT it returns without reading. Otherwise it stops on the object's
     * END_OBJECT, and existing keys in fieldsMap are overwritten.
     */
    public static final void parseMapFields(JsonParser jsonParser,
            Map<String, Object> fieldsMap) throws IOException {
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            return;
        }
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            // Read the name first, then advance so the current token is the value for the checks
            // below.
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
            try {
                if (jsonParser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
                    fieldsMap.put(fieldName, jsonParser.getIntValue());
                } else if (jsonParser.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT) {
                    fieldsMap.put(fieldName, jsonParser.getDoubleValue());
                } else if (jsonParser.getCurrentToken() == JsonToken.VALUE_FALSE
                        || jsonParser.getCurrentToken() == JsonToken.VALUE_TRUE) {
                    fieldsMap.put(fieldName, jsonParser.getBooleanValue());
                } else if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL) {
                    fieldsMap.put(fieldName, null);
                } else {
                    // Anything else, such as a string value, is stored as its text.
                    fieldsMap.put(fieldName, jsonParser.getText());
                }
            } catch (JsonParseException e1) {
                // integers too large for an int are read as long
                if (jsonParser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
                    fieldsMap.put(fieldName, jsonParser.getLongValue());
                } else {
                    fieldsMap.put(fieldName, jsonParser.getText());
                }
            }
        }
    }

    /**
     * Writes a count followed by alternating key and value objects, which readMap reads back in
     * that order. A null map is written as count 0, so it comes back from readMap as an empty map,
     * not null.
     */
    public final static void writeMap(ObjectOutputStream out,
            Map<String, Object> map) throws IOException {
        if (map == null) {
            out.writeInt(0);
            return;
        }

        out.writeInt(map.size());

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            out.writeObject(entry.getKey());
            out.writeObject(entry.getValue());
        }
    }

    /**
     * Reads the count and then that many key/value pairs written by writeMap. It returns a
     * LinkedHashMap so the written order is kept. A count of zero or less gives an empty map, and
     * a key that is not a String fails the cast.
     */
    public final static Map<String, Object> readMap(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        Map<String, Object> map = new LinkedHashMap<String, Object>();

        int size = 0;
        if ((size = in.readInt()) > 0) {
            for (int i = 0; i < size; i++) {
                String key = (String) in.readObject();
                Object value = in.readObject();
                map.put(key, value);
            }
        }

        return map;
    }

    /**
     * Reads the parser's next complete value into a tree with the shared mapper; a null parser
     * returns null instead of throwing.
     */
    public final static JsonNode readTree(JsonParser jsonParser)
            throws Exception {
        if (jsonParser == null) {
            return null;
        }

        return objectMapper.readTree(jsonParser);
    }

    /**
     * at the start of an object
     * 
     * @return true if at the start; false otherwise
     */
    public final static boolean atObjectStart(JsonParser jsonParser)
            throws Exception {
        // With no current token the parser is still before its first token, so this advances once
        // and tests that token. In that case the token is consumed, and a caller that gets false
        // has still moved the parser. When a current token exists, nothing is advanced.
        if (jsonParser.getCurrentToken() == null) {
            if (jsonParser.nextToken() == JsonToken.START_OBJECT) {
                return true;
            } else {
                return false;
            }
        } else {
            if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Encode a POJO in a JSON text string.
     */
    public final static String toJson(Object jsonObject) throws Exception {
        // A fresh MappingJsonFactory is used because its generator carries an ObjectMapper codec,
        // which writeObject needs to serialize arbitrary POJOs. A plain JsonFactory generator has
        // no codec.
        StringWriter strWriter = new StringWriter();
        MappingJsonFactory mapFactory = new MappingJsonFactory();
        JsonGenerator jsonGenerator = mapFactory.createJsonGenerator(strWriter);
        jsonGenerator.writeObject(jsonObject);
        // Closing the generator flushes buffered output into the writer before the buffer is read.
        jsonGenerator.close();
        strWriter.close();

        return strWriter.getBuffer().toString();
    }

    /**
     * Same output path as toJson, but serialization goes through ObjectMapper.writeValue on the
     * generator rather than the generator's own codec.
     */
    private static String toJsonWithMapper(Object jsonObject) throws Exception {
        StringWriter strWriter = new StringWriter();
        ObjectMapper mapper = new ObjectMapper();

        MappingJsonFactory mapFactory = new MappingJsonFactory();
        JsonGenerator jsonGenerator = mapFactory.createJsonGenerator(strWriter);
        mapper.writeValue(jsonGenerator, jsonObject);

        jsonGenerator.close();
        strWriter.close();

        return strWriter.getBuffer().toString();
    }

    /**
     * Joins elements with String.valueOf semantics, so null elements appear as "null". A null
     * delimiter means a single space. For example {1, 2, 3} with "," gives "1,2,3", an empty array
     * gives "", and a null array gives null.
     */
    public static final String join(Object[] array, String delimit)
            throws Exception {
        StringBuilder sb = null;

        if (array != null) {
            sb = new StringBuilder();

            boolean first = true;
            for (Object o : array) {
                // The delimiter goes before every element except the first, so no trailing
                // delimiter is produced.
                if (!first) {
                    if (delimit == null) {
                        sb.append(" ");
                    } else {
                        sb.append(delimit);
                    }
                } else {
                    first = false;
                }

                sb.append(o);
            }
        }

        if (sb == null) {
            return null;
        }

        return sb.toString();
    }

    /**
     * Drops the spatial reference that GeometryEngine parsed alongside the geometry; use
     * readMapGeometry to keep it.
     */
    public final static Geometry readGeometry(JsonParser jsonParser) {
        MapGeometry mapGeometry = GeometryEngine.jsonToGeometry(jsonParser);
        if (mapGeometry == null) {
            return null;
        }

        return mapGeometry.getGeometry();
    }

    public final static MapGeometry readMapGeometry(JsonParser jsonParser) {
        return GeometryEngine.jsonToGeometry(jsonParser);
    }

    /**
     * Maps the five supported Geometry.Type values to their JSON names. Any other type, or null,
     * gives null; parseGeometryType is the reverse mapping.
     */
    public final static String toGeometryTypeName(Geometry.Type geomType) {
        String geomTypeName = null;

        if (Geometry.Type.Point.equals(geomType)) {
            geomTypeName = pointTypeName;
        } else if (Geometry.Type.MultiPoint.equals(geomType)) {
            geomTypeName = multipointTypeName;
        } else if (Geometry.Type.Polyline.equals(geomType)) {
            geomTypeName = polylineTypeName;
        } else if (Geometry.Type.Polygon.equals(geomType)) {
            geomTypeName = polygonTypeName;
        } else if (Geometry.Type.Envelope.equals(geomType)) {
            geomTypeName = envelopeTypeName;
        }

        return geomTypeName;
    }

    /**
     * Name comparison is exact and case-sensitive; an unknown or null name returns null rather
     * than throwing.
     */
    public final static Geometry.Type parseGeometryType(String name) {
        if (pointTypeName.equals(name)) {
            return Geometry.Type.Point;
        } else if (multipointTypeName.equals(name)) {
            return Geometry.Type.MultiPoint;
        } else if (polylineTypeName.equals(name)) {
            return Geometry.Type.Polyline;
        } else if (polygonTypeName.equals(name)) {
            return Geometry.Type.Polygon;
        } else if (envelopeTypeName.equals(name)) {
            return Geometry.Type.Envelope;
        }

        return null;
    }

    /**
     * Reads the whole next object, then picks a renderer class from its "type" text: "simple",
     * "uniqueValue" or "classBreaks". It builds the renderer through that class's public JsonNode
     * constructor. A missing or unrecognized type returns null, while failures in loading, lookup
     * or construction propagate as exceptions.
     */
    public final static Renderer<?> readRenderer(JsonParser jsonParser)
            throws Exception {
        Renderer<?> ret = null;

        // The tree is read in full before the type is inspected, so the "type" field may appear
        // anywhere in the object.
        JsonNode rootNode = objectMapper.readTree(jsonParser);
        JsonNode typeNode = rootNode != null ? rootNode.get("type") : null;
        if (typeNode != null) {
            String type = typeNode.getTextValue();

            if ("simple".equals(type)) {
                Class<?> ownClass = Class
                        .forName("com.esri.core.renderer.SimpleRenderer");
                Constructor<?> constructor = ownClass
                        .getConstructor(JsonNode.class);
                ret = (Renderer<?>) constructor.newInstance(rootNode);
            } else if ("uniqueValue".equals(type)) {
                Class<?> ownClass = Class
                        .forName("com.esri.core.renderer.UniqueValueRenderer");
                Constructor<?> constructor = ownClass
                        .getConstructor(JsonNode.class);
                ret = (Renderer<?>) constructor.newInstance(rootNode);
            } else if ("classBreaks".equals(type)) {
                Class<?> ownClass = Class
                        .forName("com.esri.core.renderer.ClassBreaksRenderer");
                Constructor<?> constructor = ownClass
                        .getConstructor(JsonNode.class);
                ret = (Renderer<?>) constructor.newInstance(rootNode);
            }
        }

        return ret;
    }

    /**
     * Same tree-then-dispatch scheme as readRenderer, covering five symbol type codes. The parser
     * supplies the tree; a missing or unknown "type" yields null.
     */
    public final static Symbol readSymbol(JsonParser jsonParser)
            throws Exception {
        Symbol ret = null;

        JsonNode rootNode = objectMapper.readTree(jsonParser);
        JsonNode typeNode = rootNode != null ? rootNode.get("type") : null;
        if (typeNode != null) {
            String type = typeNode.getTextValue();

            if ("esriTS".equals(type)) {
                Class<?> ownClass = Class
                        .forName("com.esri.core.symbol.TextSymbol");
                Constructor<?> constructor = ownClass
                        .getConstructor(JsonNode.class);
                ret = (Symbol) constructor.newInstance(rootNode);
            } else if ("esriSMS".equals(type)) {
                Class<?> ownClass = Class
                        .forName("com.esri.core.symbol.SimpleMarkerSymbol");
                Constructor<?> constructor = ownClass
                        .getConstructor(JsonNode.class);
                ret = (Symbol) constructor.newInstance(rootNode);
            } else if ("esriSLS".equals(type)) {
                Class<?> ownClass = Class
                        .forName("com.esri.core.symbol.SimpleLineSymbol");
                Constructor<?> constructor = ownClass
                        .getConstructor(JsonNode.class);
                ret = (Symbol) constructor.newInstance(rootNode);
            } else if ("esriSFS".equals(type)) {
                Class<?> ownClass = Class
                        .forName("com.esri.core.symbol.SimpleFillSymbol");
                Constructor<?> constructor = ownClass
                        .getConstructor(JsonNode.class);
                ret = (Symbol) constructor.newInstance(rootNode);
            } else if ("esriPMS".equals(type)) {
                Class<?> ownClass = Class
                        .forName("com.esri.core.symbol.PictureMarkerSymbol");
                Constructor<?> constructor = ownClass
                        .getConstructor(JsonNode.class);
                ret = (Symbol) constructor.newInstance(rootNode);
            }
        }

        return ret;
    }

    /**
     * Same type dispatch as readSymbol but for a node already in memory, such as a symbol nested
     * inside a larger tree. A null node yields null.
     */
    private static final Symbol createSymbol(JsonNode node) throws Exception {
        Symbol symbol = null;

        JsonNode typeNode = node != null ? node.get("type") : null;

        if (typeNode != null) {
            String type = typeNode.getTextValue();

            if ("esriTS".equals(type)) {
                Class<?> ownClass = Class
                        .forName("com.esri.core.symbol.TextSymbol");
                Constructor<?> constructor = ownClass
                        .getConstructor(JsonNode.class);
                symbol = (Symbol) constructor.newInstance(node);
            } else if ("esriSMS".equals(type)) {
                Class<?> ownClass = Class
                        .forName("com.esri.core.symbol.SimpleMarkerSymbol");
                Constructor<?> constructor = ownClass
                        .getConstructor(JsonNode.class);
                symbol = (Symbol) constructor.newInstance(node);
            } else if ("esriSLS".equals(type)) {
                Class<?> ownClass = Class
                        .forName("com.esri.core.symbol.SimpleLineSymbol");
                Constructor<?> constructor = ownClass
                        .getConstructor(JsonNode.class);
                symbol = (Symbol) constructor.newInstance(node);
            } else if ("esriSFS".equals(type)) {
                Class<?> ownClass = Class
                        .forName("com.esri.core.symbol.SimpleFillSymbol");
                Constructor<?> constructor = ownClass
                        .getConstructor(JsonNode.class);
                symbol = (Symbol) constructor.newInstance(node);
            } else if ("esriPMS".equals(type)) {
                Class<?> ownClass = Class
                        .forName("com.esri.core.symbol.PictureMarkerSymbol");
                Constructor<?> constructor = ownClass
                        .getConstructor(JsonNode.class);
                symbol = (Symbol) constructor.newInstance(node);
            }
        }

        return symbol;
    }

    /**
     * Writes one object holding "attributes" and "geometry", each only when present. The geometry
     * is converted for sr by GeometryEngine and inserted as raw JSON text, so it is not escaped or
     * reparsed. readGraphic reads this shape back.
     */
    public static String graphicToJson(Graphic graphic, SpatialReference sr)
            throws Exception {
        StringWriter strWriter = new StringWriter();
        JsonGenerator jsonGenerator = null;

        MappingJsonFactory mapFactory = new MappingJsonFactory();
        jsonGenerator = mapFactory.createJsonGenerator(strWriter);

        jsonGenerator.writeStartObject();

        // An empty attribute map is left out entirely instead of being written as {}.
        if (!graphic.getAttributes().isEmpty()) {
            Map<String, Object> attrs = graphic.getAttributes();
            jsonGenerator.writeFieldName("attributes");
            jsonGenerator.writeObject(attrs);
        }

        if (graphic.getGeometry() != null) {
            jsonGenerator.writeFieldName("geometry");
            jsonGenerator.writeRawValue(GeometryEngine.geometryToJson(sr,
                    graphic.getGeometry()));
        }

        jsonGenerator.writeEndObject();

        // Closing flushes the generator so the writer's buffer holds the complete object.
        jsonGenerator.close();

        return strWriter.getBuffer().toString();
    }

    /**
     * Reads a graphic from an object with optional "geometry" and "attributes" fields. The parser
     * must be on START_OBJECT, otherwise null is returned. Without an "attributes" field, attrs
     * stays null, and the second and fourth constructor arguments are always passed as null.
     */
    public static Graphic readGraphic(JsonParser jsonParser) throws Exception {
        Geometry geom = null;
        Map<String, Object> attrs = null;

        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            return null;
        }

        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            // Advance onto the field's value so each branch starts on that value's first token.
            jsonParser.nextToken();

            if ("geometry".equals(fieldName)) {
                geom = readGeometry(jsonParser);
            } else if ("attributes".equals(fieldName)) {
                attrs = new HashMap<String, Object>();
                parseMapFields(jsonParser, attrs);
            } else {
                // Unknown fields are skipped, including any nested object or array, so the loop
                // resumes at the next field name.
                jsonParser.skipChildren();
            }
        }

        return new Graphic(geom, null, attrs, null);
    }

    public final static JsonGenerator createJsonGenerator(StringWriter writer)
            throws IOException {
        return jsonFactory.createJsonGenerator(writer);
    }

    public final static JsonParser createJsonParserFromString(String str)
            throws IOException {
        return jsonFactory.createJsonParser(str);
    }

    /**
     * rootNode must be non-null. A missing field gives null, and a non-text field also gives null
     * because getTextValue returns null for non-textual nodes.
     */
    public final static String getString(JsonNode rootNode, String name) {
        String str = null;

        JsonNode fieldNode = rootNode.get(name);
        if (fieldNode != null) {
            str = fieldNode.getTextValue();
        }

        return str;
    }

    /**
     * Null values are omitted rather than written as JSON null, so readers see the field as
     * absent.
     */
    public final static void writeStringField(JsonGenerator jsonGenerator,
            String name, String value) throws Exception {
        if (value != null) {
            jsonGenerator.writeStringField(name, value);
        }
    }

    /**
     * Returns the field's text encoded as bytes with the platform default charset; a missing or
     * non-text field gives null.
     */
    public final static byte[] getBytes(JsonNode rootNode, String name)
            throws Exception {
        byte[] bytes = null;

        JsonNode fieldNode = rootNode.get(name);
        if (fieldNode != null) {
            String str = fieldNode.getTextValue();
            if (str != null) {
                bytes = str.getBytes();
            }
        }

        return bytes;
    }

    /**
     * Jackson writes the bytes as a base64 string; null skips the field.
     */
    public final static void writeBinaryField(JsonGenerator jsonGenerator,
            String name, byte[] value) throws Exception {
        if (value != null) {
            jsonGenerator.writeBinaryField(name, value);
        }
    }

    /**
     * The default is used only when the field is absent; a present field always replaces it.
     */
    public final static int getInt(JsonNode rootNode, String name, int defValue) {
        int value = defValue;

        JsonNode fieldNode = rootNode.get(name);
        if (fieldNode != null) {
            value = fieldNode.getIntValue();
        }

        return value;
    }

    /**
     * Unlike writeStringField, the number is always written, since an int cannot be null.
     */
    public final static void writeIntField(JsonGenerator jsonGenerator,
            String name, int value) throws Exception {
        jsonGenerator.writeNumberField(name, value);
    }

    /**
     * Reads as double and narrows to float, so precision beyond float is lost.
     */
    public final static float getFloat(JsonNode rootNode, String name,
            float defValue) {
        float value = defValue;

        JsonNode fieldNode = rootNode.get(name);
        if (fieldNode != null) {
            value = (float) fieldNode.getDoubleValue();
        }

        return value;
    }

    public final static void writeFloatField(JsonGenerator jsonGenerator,
            String name, float value) throws Exception {
        jsonGenerator.writeNumberField(name, value);
    }

    /**
     * Reads a [red, green, blue, alpha] array as a packed ARGB int.
     */
    public final static int getColor(JsonNode rootNode, String name,
            int defValue) {
        int value = defValue;

        JsonNode fieldNode = rootNode.get(name);
        if (fieldNode != null && fieldNode instanceof ArrayNode) {
            ArrayNode arrayNode = (ArrayNode) fieldNode;
            int red = arrayNode.get(0).getIntValue();
            int green = arrayNode.get(1).getIntValue();
            int blue = arrayNode.get(2).getIntValue();
            int alpha = arrayNode.get(3).getIntValue();

            value = packColor(alpha, red, green, blue);
        }

        return value;
    }

    /**
     * Places each channel in its own byte, alpha highest: alpha 128, red 1, green 2, blue 3 gives
     * 0x80010203. Channel values above 255 would spill into neighbouring bytes.
     */
    private static final int packColor(int alpha, int red, int green, int blue) {
        return ((alpha << 24) | (red << 16) | (green << 8) | blue);
    }

    /**
     * Unpacks an ARGB int into the same [red, green, blue, alpha] array order that getColor reads,
     * so the two round-trip. The & 0xFF masks are needed because >> keeps the sign bit. For -65536
     * (0xFFFF0000) this gives red 255, green 0, blue 0, alpha 255.
     */
    public final static void writeColor(JsonGenerator jsonGenerator,
            String name, int value) throws Exception {
        int red = (value >> 16) & 0xFF;
        int green = (value >> 8) & 0xFF;
        int blue = value & 0xFF;
        int alpha = (value >> 24) & 0xFF;

        jsonGenerator.writeArrayFieldStart(name);
        jsonGenerator.writeNumber(red);
        jsonGenerator.writeNumber(green);
        jsonGenerator.writeNumber(blue);
        jsonGenerator.writeNumber(alpha);
        jsonGenerator.writeEndArray();
    }

    /**
     * Expects the size nested as {"size": n} under the named field, matching writeSize. A missing
     * field or missing "size" keeps defValue.
     */
    public final static float getSize(JsonNode rootNode, String name,
            float defValue) {
        float value = defValue;

        JsonNode subNode;
        JsonNode fieldNode = rootNode.get(name);
        if (fieldNode != null && (subNode = fieldNode.get("size")) != null) {
            value = (float) subNode.getDoubleValue();
        }

        return value;
    }

    /**
     * Sizes of zero or less write nothing. The value is truncated to an int, so 12.7 is written as
     * 12 and read back by getSize as 12.0.
     */
    public final static void writeSize(JsonGenerator jsonGenerator,
            String name, float value) throws Exception {
        if (value > 0) {
            jsonGenerator.writeObjectFieldStart(name);
            jsonGenerator.writeNumberField("size", (int) value);
            jsonGenerator.writeEndObject();
        }
    }

    /**
     * Collects numbers until END_ARRAY, leaving the parser on that token. If the parser is not on
     * START_ARRAY, or the array is empty, it returns null rather than an empty array.
     */
    public final static double[] readDoubleArray(JsonParser jsonParser)
            throws IOException, JsonParseException {
        double[] doubleArray = null;

        if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
            ArrayList<Double> doubles = new ArrayList<Double>();

            // Each element is read with getDoubleValue, so integer tokens convert to double.
            while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                double value = jsonParser.getDoubleValue();
                doubles.add(value);
            }

            // Copying into a primitive array unboxes each Double.
            if (!doubles.isEmpty()) {
                doubleArray = new double[doubles.size()];
                int i = 0;
                for (Double d : doubles) {
                    doubleArray[i++] = d;
                }
            }
        }

        return doubleArray;
    }

    /**
     * Builds a parser over the bytes with the shared factory; null bytes give a null parser
     * instead of an exception.
     */
    public final static JsonParser createJsonParserFromBytes(byte[] bytes)
            throws JsonParseException, IOException {
        if (bytes == null) {
            return null;
        }
        return jsonFactory.createJsonParser(bytes);
    }
}
