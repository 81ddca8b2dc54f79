package com.esri.core.map;

import com.esri.core.io.EsriServiceException;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A Field contains information about one of the fields contained in the feature set
 * or table.
 */
public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Values for field type
     */
    public static final int esriFieldTypeInteger = 10;
    public static final int esriFieldTypeSmallInteger = 20;
    public static final int esriFieldTypeDouble = 30;
    public static final int esriFieldTypeSingle = 40;
    public static final int esriFieldTypeDate = 50;
    public static final int esriFieldTypeString = 60;
    public static final int esriFieldTypeGeometry = 70;
    public static final int esriFieldTypeOID = 80;
    public static final int esriFieldTypeBlob = 90;
    public static final int esriFieldTypeGlobalID = 100;
    public static final int esriFieldTypeGUID = 110;
    public static final int esriFieldTypeRaster = 120;
    public static final int esriFieldTypeXML = 130;

    // Field types defined in JSON
    private final static String integerTypeName = "esriFieldTypeInteger";
    private final static String smallIntegerTypeName = "esriFieldTypeSmallInteger";
    private final static String doubleTypeName = "esriFieldTypeDouble";
    private final static String singleTypeName = "esriFieldTypeSingle";
    private final static String stringTypeName = "esriFieldTypeString";
    private final static String dateTypeName = "esriFieldTypeDate";
    private final static String geometryTypeName = "esriFieldTypeGeometry";
    private final static String oidTypeName = "esriFieldTypeOID";
    private final static String blobTypeName = "esriFieldTypeBlob";
    private final static String globalIdTypeName = "esriFieldTypeGlobalID";
    private final static String guidTypeName = "esriFieldTypeGUID";
    private final static String rasterTypeName = "esriFieldTypeRaster";
    private final static String xmlTypeName = "esriFieldTypeXML";    
    
    private String name;

    private String alias;

    private String fieldTypeName;
    private int fieldType;

    private boolean editable;
    private int length;

    private Domain domain;

    /**
     * Default constructor
     */
    public Field() {
        // fromJson builds on this constructor. A field whose JSON has no "type" keeps fieldType 0,
        // which matches none of the codes above.
        this.domain = null;
    }

    /**
     *
     * Constructor
     *
     * @param name
     *            Name of field
     * @param alias
     *            Field alias name
     * @param fieldType
     *            Field type
     * @throws Exception
     *             EsriServiceException if name is empty or fieldType is invalid
     */
    public Field(String name, String alias, String fieldType) throws Exception {
        this(name, alias, fieldType, null);
    }

    /**
     *
     * Constructor
     *
     * @param name
     *            Name of field
     * @param alias
     *            Field alias name
     * @param fieldType
     *            Field type
     * @param domain
     *            Domain of the field (optional param)
     * @throws Exception
     *             EsriServiceException if name is empty or fieldType is invalid
     */
    public Field(String name, String alias, String fieldType, Domain domain)
            throws Exception {
        this.name = name;
        // A null name throws NullPointerException here instead of the service exception.
        if (this.name.equals("")) {
            throw new EsriServiceException("Field Name Empty Exception");
        }
        this.alias = alias;
        this.fieldTypeName = fieldType;
        // toFieldType returns -1 for any unknown or null name. fieldTypeName is already set, but
        // the object is never handed out when this throws.
        if (toFieldType(fieldType) < 0) {
            throw new EsriServiceException("Invalid field type: "
                    + fieldType);
        }
        // This repeats the lookup done for the check and gives the same code, for example
        // "esriFieldTypeOID" gives 80.
        this.fieldType = toFieldType(fieldType);
        this.domain = domain;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // This prints the type text as it was given, not the numeric code.
        return "Field: [ name: " + this.name + ", alias: " + this.alias
                + ", fieldType: " + this.fieldTypeName + ", Domain: " + this.getDomain() +" ]";
    }

    /**
     * Get the name of the field
     *
     * @return Name of the field
     */
    public String getName() {
        return name;
    }

    /**
     * Get the alias of this field
     *
     * @return Alias of this field
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Get the field type
     *
     * @return Field type
     */
    public int getFieldType() {
        return fieldType;
    }

    /**
     * Check if this field is editable
     *
     * @return true if this field can be edited, false otherwise
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * Get the length of this field
     *
     * @return Length of this field
     */
    public int getLength() {
        return length;
    }

    /**
     * Set the field length
     *
     * @param len
     *            Field length
     */
    private void setLength(int len) {
        this.length = len;
    }

    /**
     * Get the domain of this field
     *
     * @return Domain object
     */
    public Domain getDomain() {
        return domain;
    }

    /**
     * The parser must be on the START_OBJECT of a field, or null is returned and nothing is read.
     * Reading stops on the matching END_OBJECT. Keys that are missing keep their defaults:
     * editable false, length 0, and fieldType 0 unless "type" is present. An unknown type string
     * is stored with code -1 and does not throw, unlike the constructors.
     */
    public static Field fromJson(JsonParser parser) throws Exception {

        if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
            return null;
        }

        Field field = new Field();

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String name = parser.getCurrentName();
            // This moves onto the value, so getText, getBooleanValue and getIntValue below read
            // the value and not the key. Domain.fromJson receives the parser on the value's first
            // token.
            @SuppressWarnings("unused")
            JsonToken t = parser.nextToken(); // value token

            if ("name".equals(name)) {
                field.name = parser.getText();
            } else if ("type".equals(name)) {
                field.fieldTypeName = parser.getText();
                field.fieldType = toFieldType(field.fieldTypeName);
            } else if ("alias".equals(name)) {
                field.alias = parser.getText();
            } else if ("editable".equals(name)) {
                field.editable = parser.getBooleanValue();
            } else if ("length".equals(name)) {
                field.length = parser.getIntValue();
            } else if ("domain".equals(name)) {
                field.domain = Domain.fromJson(parser);
            } else {
                parser.skipChildren();
            }
        }

        return field;        
    }

    /**
     * This is an exact, case-sensitive lookup. For example "esriFieldTypeDate" gives 50, while
     * "esridatetype" or null gives -1.
     */
    public static int toFieldType(String esriFieldType) {
        if (integerTypeName.equals(esriFieldType)) {
            return esriFieldTypeInteger;
        } else if (smallIntegerTypeName.equals(esriFieldType)) {
            return esriFieldTypeSmallInteger;
        } else if (doubleTypeName.equals(esriFieldType)) {
            return esriFieldTypeDouble;
        } else if (singleTypeName.equals(esriFieldType)) {
            return esriFieldTypeSingle;
        } else if (stringTypeName.equals(esriFieldType)) {
            return esriFieldTypeString;
        } else if (dateTypeName.equals(esriFieldType)) {
            return esriFieldTypeDate;
        } else if (geometryTypeName.equals(esriFieldType)) {
            return esriFieldTypeGeometry;
        } else if (oidTypeName.equals(esriFieldType)) {
            return esriFieldTypeOID;
        } else if (blobTypeName.equals(esriFieldType)) {
            return esriFieldTypeBlob;
        } else if (globalIdTypeName.equals(esriFieldType)) {
            return esriFieldTypeGlobalID;
        } else if (guidTypeName.equals(esriFieldType)) {
            return esriFieldTypeGUID;
        } else if (rasterTypeName.equals(esriFieldType)) {
            return esriFieldTypeRaster;
        } else if (xmlTypeName.equals(esriFieldType)) {
            return esriFieldTypeXML;
        }
        return -1;
    }

    /**
     * This is the inverse of toFieldType. For example 30 gives "esriFieldTypeDouble", and any code
     * not listed, including -1 and 0, gives null.
     */
    public static String toEsriFieldType(int esriFieldType) {
        if (esriFieldTypeInteger == esriFieldType) {
            return integerTypeName;
        } else if (esriFieldTypeSmallInteger == esriFieldType) {
            return smallIntegerTypeName;
        } else if (esriFieldTypeDouble == esriFieldType) {
            return doubleTypeName;
        } else if (esriFieldTypeSingle == esriFieldType) {
            return singleTypeName;
        } else if (esriFieldTypeString == esriFieldType) {
            return stringTypeName;
        } else if (esriFieldTypeDate == esriFieldType) {
            return dateTypeName;
        } else if (esriFieldTypeGeometry == esriFieldType) {
            return geometryTypeName;
        } else if (esriFieldTypeOID == esriFieldType) {
            return oidTypeName;
        } else if (esriFieldTypeBlob == esriFieldType) {
            return blobTypeName;
        } else if (esriFieldTypeGlobalID == esriFieldType) {
            return globalIdTypeName;
        } else if (esriFieldTypeGUID == esriFieldType) {
            return guidTypeName;
        } else if (esriFieldTypeRaster == esriFieldType) {
            return rasterTypeName;
        } else if (esriFieldTypeXML == esriFieldType) {
            return xmlTypeName;
        }
        return null;
    }
}
