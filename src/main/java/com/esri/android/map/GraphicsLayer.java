package com.esri.android.map;

import android.graphics.Bitmap;
import android.util.Log;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.EsriStatusException;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;

/**
 * A {@link com.esri.android.map.Layer} for showing {@link Graphic} objects.<br>
 * <br>
 * 
 * Graphic objects are displayed within the {@link GraphicsLayer} based on their
 * geometry, symbol, attribute information, and info template. The API
 * provides methods for adding, updating, moving, hiding and removing
 * graphics, as well as for setting a {@link Renderer} on the layer.
 */
public class GraphicsLayer extends Layer {

	/**
	 * Type codes stored in the "t" field by attributesToJson and read back by jsonToAttributes.
	 * Both sides must agree, so these values must not be renumbered.
	 */
	private final static int TYPE_STRING = 0;
	private final static int TYPE_INTEGER = 1;
	private final static int TYPE_DOUBLE = 2;
	private final static int TYPE_LONG = 3;
	private final static int TYPE_BOOLEAN = 4;
	private final static int TYPE_FLOAT = 5;
	private final static int TYPE_DATE = 6;
	private final static int TYPE_CALENDAR = 7;

	/**
	 * Initializes at once. initLayer creates the native layer first if no handle exists yet.
	 */
	public GraphicsLayer() {
		super();

		initLayer();
	}

	/**
	 * Lets a subclass delay initLayer, for example so it can set a spatial reference or extent
	 * first.
	 */
	protected GraphicsLayer(boolean initializeNow) {
		super();
		if (initializeNow)
			initLayer();
	}

	/**
	 * Creates a new GraphicsLayer from a native handle.
	 * 
	 * @param nativeHandle
	 */
	protected GraphicsLayer(long nativeHandle) {
		// Wraps an existing native handle and does not call initLayer.
		super(nativeHandle);
	}

	/**
	 * Create a GraphicsLayer with spatial reference and full extent.
	 * 
	 * @param sr
	 * @param fullExtent
	 */
	public GraphicsLayer(SpatialReference sr, Envelope fullExtent) {
		// The spatial reference and full extent are set before initLayer, because initLayer reads
		// both and passes them to nativeInitialize.
		super();
		setDefaultSpatialReference(sr);
		setFullExtent(fullExtent);
		initLayer();
	}

	@Override
	protected long create() {
		// The native layer is created without a name.
		return nativeCreateLayer(null);
	}

	/**
	 * Ignore it. For internal use only.
	 */
	@Override
	protected void initLayer() {
		// A handle is created only when none exists, so calling initLayer again reuses the current
		// native layer.
		if (nativeHandle == 0)
			nativeHandle = create();

		// The handle can still be 0 here. In that case the status is set to the error code below
		// instead of INITIALIZED.
		if (nativeHandle != 0) {
			// Initialize layer
			boolean bNoSR = getDefaultSpatialReference() == null;

			// A null or empty full extent is passed as all-zero bounds.
			Envelope res = getFullExtent();
			boolean bEmptyFullEx = res == null || res.isEmpty();
			final double xMin = bEmptyFullEx ? 0 : res.getXMin();
			final double xMax = bEmptyFullEx ? 0 : res.getXMax();
			final double yMin = bEmptyFullEx ? 0 : res.getYMin();
			final double yMax = bEmptyFullEx ? 0 : res.getYMax();

			// With no default spatial reference, the WKT is null and the wkid is -1. The bounds
			// are passed in the order xmin, ymin, xmax, ymax, not the order the locals are
			// declared.
			nativeInitialize(nativeHandle, bNoSR ? null
					: getDefaultSpatialReference().getText(), bNoSR ? -1
					: getDefaultSpatialReference().getID(), xMin, yMin, xMax,
					yMax);

			changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);

			return;
		}

		// Reached only when no native handle could be obtained.
		changeStatus(OnStatusChangedListener.STATUS.fromInt(EsriStatusException.INIT_FAILED_GRAPHICS_LAYER));
	}

	/**
	 * Does nothing if the layer has no native handle or if either point is null or empty.
	 */
	public void moveAllGraphics(Point oldAnchorPoint, Point newAnchorPoint) {
		// Move the graphics via native methods
		if (nativeHandle != 0) {
			if (oldAnchorPoint == null || oldAnchorPoint.isEmpty())
				return;
			if (newAnchorPoint == null || newAnchorPoint.isEmpty())
				return;

			nativeMoveAllGraphics(nativeHandle, oldAnchorPoint.getX(),
					oldAnchorPoint.getY(), newAnchorPoint.getX(),
					newAnchorPoint.getY());
		}
	}

	/**
	 * A null or empty anchor point is ignored, as is a layer with no native handle.
	 */
	final void moveGraphic(int uid, Point anchorPoint) {
		// Move the graphic via native methods
		if (nativeHandle != 0) {
			if (anchorPoint == null || anchorPoint.isEmpty())
				return;

			nativeMoveGraphic(nativeHandle, uid, anchorPoint.getX(),
					anchorPoint.getY());
		}
	}

	/**
	 * Removes all Graphic objects from the GraphicsLayer.
	 */
	public void removeAll() {
		// Does nothing when the layer has no native handle.
		if (nativeHandle != 0)
			nativeRemoveAll(nativeHandle);

		return;
	}

	/**
	 * This adds a new Graphic object to the GraphicsLayer.
	 * 
	 * @param graphic
	 * @return The id of the graphic in the {@link GraphicsLayer}. If the
	 *         graphic is null or the layer has no native handle this will
	 *         return -1
	 */
	public int addGraphic(Graphic graphic) {
		// Stays -1 for a null graphic or a layer with no native handle.
		int graphicId = -1;

		// Add the graphic via native methods
		if (nativeHandle != 0) {

			if (graphic == null)
				return graphicId;

			Symbol symbol = graphic.getSymbol();
			Geometry geometry = graphic.getGeometry();

			// Any serialization or native failure is rethrown unchecked, with the cause wrapped.
			try {
				// A null symbol or geometry is passed to native code as null rather than rejected.
				String symbolJson = symbol == null ? null : symbol.toJson();

				byte[] geometryAsBinary = geometry == null ? null
						: GeometryEngine.geometryToEsriShape(geometry);
				// Both helpers return null for a null template, and for a null or empty attribute
				// map.
				String infoTemplateJson = infoTemplateToJson(graphic
						.getInfoTemplate());
				String attributesJson = attributesToJson(graphic
						.getAttributes());

				graphicId = nativeAddGraphic(nativeHandle, symbolJson,
						geometryAsBinary, infoTemplateJson, attributesJson);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}

		return graphicId;
	}

	/**
	 * Adds a graphic array. Null elements are skipped.
	 * 
	 * @param graphics
	 * @return The ids of the added graphics, or null if the array is null or
	 *         the layer has no native handle
	 */
	public int[] addGraphics(Graphic[] graphics) {
		// Stays null when the array is null or the layer has no native handle.
		int[] graphicIds = null;

		// Add the graphic via native methods
		if (nativeHandle != 0) {

			if (graphics == null)
				return graphicIds;

			// The four arrays are indexed in parallel by i, so entry i of each belongs to the same
			// graphic.
			ByteBuffer[] symbolBlocks = new ByteBuffer[graphics.length];
			byte[][] geometryAsBinary = new byte[graphics.length][];
			ByteBuffer[] infoTemplateBlocks = new ByteBuffer[graphics.length];
			ByteBuffer[] attributeBlocks = new ByteBuffer[graphics.length];

			try {
				int i = 0;
				// Null graphics are skipped without advancing i. The entries are therefore packed
				// at the front, and one trailing slot per null graphic stays null.
				for (Graphic graphic : graphics) {
					if (graphic == null)
						continue;

					Symbol symbol = graphic.getSymbol();
					ByteBuffer bb = null;
					String s = null;
					if ((symbol != null)
							&& ((s = symbol.toJson()) != null)) {
						byte[] buffer = s.getBytes();
						// Direct buffer in native byte order, one byte longer than the JSON for
						// the terminating zero, so native code can read it as a C string. getBytes
						// uses the platform default charset.
						bb = ByteBuffer.allocateDirect(buffer.length + 1);
						bb.order(ByteOrder.nativeOrder());
						bb.put(buffer);
						bb.put((byte) 0); // C strings are null terminated
					}

					// Add to the array
					symbolBlocks[i] = bb;

					// Get the geometry and add to the array
					Geometry geom = graphic.getGeometry();
					if (geom != null)
						geometryAsBinary[i] = GeometryEngine
								.geometryToEsriShape(geom);
					else
						geometryAsBinary[i] = null;

					// Get the attribute and add it to array
					bb = null;
					s = null;
					Map<String, Object> attributes = graphic.getAttributes();
					// An empty map leaves the block null. This matches attributesToJson, which
					// returns null for an empty map.
					if ((attributes != null) && !attributes.isEmpty()
							&& ((s = attributesToJson(graphic.getAttributes())) != null)) {
						byte[] attributeBuffer = s.getBytes();
						bb = ByteBuffer.allocateDirect(attributeBuffer.length + 1);
						bb.order(ByteOrder.nativeOrder());
						bb.put(attributeBuffer);
						bb.put((byte) 0); // C strings are null terminated
					}
					attributeBlocks[i] = bb;

					// Build the info template block and add it to the array
					bb = null;
					s = null;
					InfoTemplate t = graphic.getInfoTemplate();
					if ((t != null)
							&& ((s = infoTemplateToJson(t)) != null)) {
						byte[] buffer = s.getBytes();
						bb = ByteBuffer.allocateDirect(buffer.length + 1);
						bb.order(ByteOrder.nativeOrder());
						bb.put(buffer);
						bb.put((byte) 0); // C strings are null terminated
					}
					infoTemplateBlocks[i] = bb;

					++i;
				}

				// Now just pass these arrays into the native method
				graphicIds = nativeAddGraphics(nativeHandle, symbolBlocks,
						geometryAsBinary, infoTemplateBlocks, attributeBlocks);
			} catch (Exception ex) {
				// The failure is logged before being rethrown, so it is recorded even if the
				// caller swallows the exception.
				Log.e("ArcGIS", "Failed to add graphics.", ex);
				throw new RuntimeException(ex);
			}
		}

		return graphicIds;
	}

	/**
	 * This method finds the graphic in the layer that corresponds to the passed
	 * ID.
	 * 
	 * @param uid
	 *            The ID for which to look. This ID is the one returned by
	 *            {@link #addGraphic(Graphic)} when you added the graphic.
	 * @return A Graphic object if found, otherwise null;
	 */
	public Graphic getGraphic(int uid) {

		// First get the geometry
		byte[] bytes = nativeGetGeometry(nativeHandle, uid);
		// A missing geometry is treated as an unknown uid, and no other part of the graphic is
		// read.
		if (bytes == null) {
			Log.w("ArcGIS",
					"The UID provided does not map to an existing Graphic.");
			return null;
		}
		// Type Unknown lets the shape bytes decide the geometry type.
		Geometry geom = GeometryEngine.geometryFromEsriShape(bytes,
				Geometry.Type.Unknown);

		// Get symbol string and convert to a symbol
		JsonParser parser = null;
		Symbol sym = null;
		// Parse failures are printed and swallowed rather than thrown.
		String s = nativeGetSymbol(nativeHandle, uid);
		try {
			if (s != null) {
				parser = EsriJsonUtils.createJsonParserFromString(s);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		sym = (parser != null) ? SymbolHelper.createSymbol(parser) : null;

		// Get attributes string and convert to an attributes hash map object
		Map<String, Object> map = null;
		parser = null;
		s = nativeGetAttributes(nativeHandle, uid);
		try {
			if (s != null) {
				parser = EsriJsonUtils.createJsonParserFromString(s);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With no parser the attributes become an empty map, not null. jsonToAttributes itself
		// returns null when the JSON is not an array.
		map = (parser != null) ? jsonToAttributes(parser)
				: new HashMap<String, Object>();

		// Get info template string and convert to a info template object
		InfoTemplate t = null;
		s = nativeGetInfoTemplate(nativeHandle, uid);
		try {
			if (s != null) {
				parser = EsriJsonUtils.createJsonParserFromString(s);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		t = (parser != null) ? jsonToInfoTemplate(parser) : null;

		// The returned graphic carries the uid it was read from.
		return new Graphic(uid, geom, sym, map, t);
	}

	/**
	 * This method returns an array of all the Ids that exist in the graphics
	 * layer.
	 * 
	 * @return An array of IDs for which the corresponding graphics exist or
	 *         null if the layer has no native handle;
	 */
	public int[] getGraphicIDs() {
		// Returns null, not an empty array, when there is no native handle.
		if (nativeHandle == 0)
			return null;

		return nativeGetGraphics(nativeHandle);
	}

	/*
	 * Returns the maximum scale at which the layer is displayed. Returns 0 if
	 * the layer has no native handle.
	 */
	public double getMaxScale() {
		if (nativeHandle == 0)
			return 0.0;

		return nativeGetMaxScale(nativeHandle);
	}

	/*
	 * Returns the minimum scale at which the layer is displayed. Returns 0 if
	 * the layer has no native handle.
	 */
	public double getMinScale() {
		if (nativeHandle == 0)
			return 0.0;

		return nativeGetMinScale(nativeHandle);
	}

	/*
	 * Sets the maximum scale at which the layer is displayed.
	 */
	public void setMaxScale(double maxScale) {
		nativeSetMaxScale(nativeHandle, maxScale);
	}

	/*
	 * Sets the minimum scale at which the layer is displayed.
	 */
	public void setMinScale(double minScale) {
		nativeSetMinScale(nativeHandle, minScale);
	}

	/**
	 * Returns the number of Graphic objects in the GraphicsLayer.
	 * 
	 * @return The number of graphics in the layer or 0 if the layer has no
	 *         native handle.
	 */
	public int getNumberOfGraphics() {
		if (nativeHandle == 0)
			return 0;

		return nativeGetNumberOfGraphics(nativeHandle);
	}

	/**
	 * Removes a graphic with the specified id. The id is the one returned by
	 * {@link #addGraphic(Graphic)} when you added the graphic.
	 * 
	 * @param uid
	 */
	public void removeGraphic(int uid) {
		if (nativeHandle != 0)
			nativeRemoveGraphicById(nativeHandle, uid);
	}

	/**
	 * Updates a graphic's geometry, symbol, info template and attributes.
	 * The graphic must not be null.
	 * 
	 * @param uid The ID of the graphic to update
	 * @param newGraphic The new graphic to use for the updates
	 */
	public void updateGraphic(int uid, Graphic newGraphic) {
		// newGraphic must not be null. A NullPointerException from it is caught below and rethrown
		// as IllegalArgumentException, the same as a serialization failure.
		if (nativeHandle != 0) {
			try {
				Symbol symbol = newGraphic.getSymbol();
				Geometry geometry = newGraphic.getGeometry();

				String symbolJson = symbol == null ? null : symbol.toJson();

				byte[] geometryAsBinary = geometry == null ? null
						: GeometryEngine.geometryToEsriShape(geometry);

				String infoTemplateJson = infoTemplateToJson(newGraphic
						.getInfoTemplate());

				String attributesJson = attributesToJson(newGraphic
						.getAttributes());

				nativeUpdateGraphic(nativeHandle, uid, symbolJson,
						geometryAsBinary, infoTemplateJson, attributesJson);

				
			} catch (Exception ex) {
				throw new IllegalArgumentException(ex);
			}
		}
	}

	/**
	 * Updates a graphic's geometry.
	 * 
	 * @param uid The ID of the graphic to update
	 * @param geometry New geometry for the graphic
	 */
	public void updateGraphic(int uid, Geometry geometry) {
		// A null geometry is passed to native code as null.
		nativeUpdateGraphicGeometry(nativeHandle, uid,
				geometry == null ? null : GeometryEngine
						.geometryToEsriShape(geometry));
	}

	/**
	 * Updates a graphic's symbol.
	 * 
	 * @param uid The ID of the graphic to update
	 * @param symbol New symbol for the graphic
	 */
	public void updateGraphic(int uid, Symbol symbol) {
		// Serialization failures surface as IllegalArgumentException.
		try {
			nativeUpdateGraphicSymbol(nativeHandle, uid,
					symbol == null ? null : symbol.toJson());
		} catch (Exception ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	/**
	 * Updates a graphic's infoTemplate.
	 * 
	 * @param uid The ID of the graphic to update
	 * @param infoTemplate New infoTemplate for the graphic
	 * 
	 * @throws Exception
	 */
	public void updateGraphic(int uid, InfoTemplate infoTemplate)
			throws Exception {
		// Ignored when the layer has no native handle.
		if (nativeHandle != 0)
			nativeUpdateGraphicInfoTemplate(nativeHandle, uid,
					infoTemplateToJson(infoTemplate));
	}

	/**
	 * Updates a graphic's attributes.
	 * 
	 * @param uid The ID of the graphic to update
	 * @param attributes New attributes for the graphic
	 * 
	 */
	public void updateGraphic(int uid, Map<String, Object> attributes) {
		if (nativeHandle != 0) {
			// A null or empty map reaches native code as null JSON.
			String s = attributesToJson(attributes);
			nativeUpdateGraphicAttributes(nativeHandle, uid, s);
		}
	}

	/**
	 * This method sets a graphic to be visible or invisible on the map.
	 * 
	 * @param uid The ID associated with the graphic. Use the getGraphicIds()
	 *            method to determine if an ID is valid.
	 * @param visible If true, the graphic is visible, otherwise it's not.
	 */
	public void setGraphicVisible(int uid, boolean visible) {
		if (nativeHandle != 0)
			nativeSetGraphicVisible(nativeHandle, uid, visible);
	}

	/**
	 * Writes {"title": ..., "content": ...}. Returns null for a null template or when writing
	 * fails. Each catch clears writer, so partial output is never returned.
	 */
	private static String infoTemplateToJson(InfoTemplate t) {
		StringWriter writer = null;
		JsonGenerator gen = null;
		try {
			if (t != null) {
				writer = new StringWriter();
				gen = EsriJsonUtils.createJsonGenerator(writer);
				gen.writeStartObject();

				gen.writeFieldName("title");
				gen.writeString(t.getTitleTemplate());

				gen.writeFieldName("content");
				gen.writeString(t.getContentTemplate());

				gen.writeEndObject();
				// Closing flushes the generator into the writer before the buffer is read. The
				// finally block closes it again for the paths where an exception skipped this
				// line.
				gen.close();
			}
		} catch (JsonGenerationException e) {
			writer = null;
			e.printStackTrace();
		} catch (JsonProcessingException e) {
			writer = null;
			e.printStackTrace();
		} catch (IOException e) {
			writer = null;
			e.printStackTrace();
		} finally {
			try {
				if (gen != null)
					gen.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (writer == null)
			return null;

		return writer.getBuffer().toString();
	}

	/**
	 * Reads the array of {"n","v","t"} objects written by attributesToJson. Returns null if the
	 * input does not start with an array. On a parse error it returns the entries read so far.
	 */
	@SuppressWarnings("deprecation")
	private static HashMap<String, Object> jsonToAttributes(JsonParser parser) {

		HashMap<String, Object> attrs = new HashMap<String, Object>();

		try {

			// Accepts a parser positioned either before its first token or already on START_ARRAY.
			JsonToken token = parser.getCurrentToken();
			if (token == null) {
				token = parser.nextToken();
				if (token != JsonToken.START_ARRAY)
					return null;
			} else if (token != JsonToken.START_ARRAY) {
				return null;
			}

			// One pass of this loop per attribute object.
			while (parser.nextToken() != JsonToken.END_ARRAY) {

				// Set the defaults
				String key = null;
				String val = null;
				boolean nullValue = false;

				// n = name
				// v = value
				// t = type

				int t = -1; // -1 means the type has not been read yet
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					// Get the field name
					String attributeName = parser.getCurrentName();

					// Move to the field value
					token = parser.nextToken();

					// The fields may come in any order. An attribute is stored only after its n, v
					// and t have all been seen.
					if ("n".equals(attributeName))
						// Attribute name
						key = parser.getText();
					else if ("v".equals(attributeName)) {
						// Attribute value; a JSON null reads back as a null attribute
						val = parser.getText();
						nullValue = token == JsonToken.VALUE_NULL;
					} else if ("t".equals(attributeName))
						// Attribute type
						t = parser.getIntValue();
					else
						// Unknown...skip this object
						parser.skipChildren();

					// Until all three fields have been read, nothing is stored. A field that comes
					// after all three stores the same entry again.
					if (key == null || val == null || t == -1)
						continue;

					// Add the attribute to the map
					switch (t) {
					case GraphicsLayer.TYPE_DOUBLE:
						// A value that fails to parse throws into the generic catch. That ends the
						// read, and the attributes collected so far are returned.
						attrs.put(key, new Double(Double.parseDouble(val)));
						break;
					case GraphicsLayer.TYPE_INTEGER:
						attrs.put(key, new Integer(Integer.parseInt(val)));
						break;
					case GraphicsLayer.TYPE_LONG:
						attrs.put(key, new Long(Long.parseLong(val)));
						break;
					case GraphicsLayer.TYPE_BOOLEAN:
						// new Boolean(String) is true only for "true", ignoring case, so any other
						// text reads back as false.
						attrs.put(key, new Boolean(val)); // Use the single
															// value
						break;
					case GraphicsLayer.TYPE_FLOAT:
						attrs.put(key, new Float(Float.parseFloat(val)));
						break;
					case GraphicsLayer.TYPE_DATE:
						// Dates and calendars travel as epoch milliseconds, for example "0" is 1
						// Jan 1970 UTC. The Calendar gets the default time zone and locale.
						attrs.put(key, new Date(Long.parseLong(val)));
						break;
					case GraphicsLayer.TYPE_CALENDAR:
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis(Long.parseLong(val));
						attrs.put(key, c);
						break;
					// Unknown type codes come back as plain strings.
					case TYPE_STRING:
					default:
						attrs.put(key, nullValue ? null : val);
						break;
					}

				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return attrs;
	}

	/**
	 * Reads {"title","content"} and skips any other field. Returns null if the parser is not at
	 * the start of an object. On error it returns the template filled so far.
	 */
	private static InfoTemplate jsonToInfoTemplate(JsonParser parser) {

		InfoTemplate t = null;

		try {
			if (!EsriJsonUtils.atObjectStart(parser))
				return null;

			t = new InfoTemplate();
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				// Get the field name
				String infoTemplateName = parser.getCurrentName();

				// Move to the field value
				parser.nextToken();

				if ("title".equals(infoTemplateName))
					t.setTitleTemplate(parser.getText());
				else if ("content".equals(infoTemplateName))
					t.setContentTemplate(parser.getText());
				else
					// Unknown...skip this object
					parser.skipChildren();
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return t;
	}

	/**
	 * Writes one {"n","v","t"} object per entry, in key-set iteration order. For example {"Pop":
	 * 42} becomes [{"n":"Pop","v":"42","t":1}]. Returns null for a null or empty map, or when
	 * writing fails.
	 */
	protected String attributesToJson(Map<String, Object> map) {
		StringWriter writer = null;
		JsonGenerator gen = null;
		if (map != null && !map.isEmpty()) {
			try {
				writer = new StringWriter();
				gen = EsriJsonUtils.createJsonGenerator(writer);
				gen.writeStartArray();

				Object value = null;
				for (String key : map.keySet()) {

					gen.writeStartObject();

					value = map.get(key);

					gen.writeFieldName("n");
					gen.writeString(key);
					gen.writeFieldName("v");
					if (value != null) {
						if (value instanceof Double) {
							gen.writeString(((Double) value).toString());
							gen.writeFieldName("t");
							gen.writeObject(new Integer(TYPE_DOUBLE));
						} else if (value instanceof Float) {
							gen.writeString(((Float) value).toString());
							gen.writeFieldName("t");
							gen.writeObject(new Integer(TYPE_FLOAT));
						} else if (value instanceof Integer) {
							gen.writeString(((Integer) value).toString());
							gen.writeFieldName("t");
							gen.writeObject(new Integer(TYPE_INTEGER));
						} else if (value instanceof Long) {
							gen.writeString(((Long) value).toString());
							gen.writeFieldName("t");
							gen.writeObject(new Integer(TYPE_LONG));
						} else if (value instanceof Boolean) {
							// Written as "true" or "false" so that jsonToAttributes can rebuild
							// the value with new Boolean.
							gen.writeString((value.equals(Boolean.TRUE) ? "true"
									: "false"));
							gen.writeFieldName("t");
							gen.writeObject(new Integer(TYPE_BOOLEAN));
						} else if (value instanceof String) {
							gen.writeString(String.valueOf(value));
							gen.writeFieldName("t");
							gen.writeObject(new Integer(TYPE_STRING));
						} else if (value instanceof Date) {
							gen.writeString(String
									.valueOf(((Date) value).getTime()));
							gen.writeFieldName("t");
							gen.writeObject(new Integer(TYPE_DATE));
						} else if (value instanceof Calendar) {
							gen.writeString(String
									.valueOf(((Calendar) value)
											.getTimeInMillis()));
							gen.writeFieldName("t");
							gen.writeObject(new Integer(TYPE_CALENDAR));
						} else {
							// All other types, just use the string
							// representation with string type
							gen.writeString(String.valueOf(value));
							gen.writeFieldName("t");
							gen.writeObject(new Integer(TYPE_STRING));
						}
					} else {
						// A null value is written as a JSON null with the string type code.
						gen.writeString((String) null);
						gen.writeFieldName("t");
						gen.writeObject(new Integer(TYPE_STRING));
					}
					gen.writeEndObject();
				}
				gen.writeEndArray();
			} catch (JsonGenerationException e) {
				writer = null;
				e.printStackTrace();
			} catch (JsonProcessingException e) {
				writer = null;
				e.printStackTrace();
			} catch (IOException e) {
				writer = null;
				e.printStackTrace();
			} finally {
				try {
					if (gen != null)
						gen.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Null covers a null or empty map and a failed write.
		if (writer == null)
			return null;

		return writer.getBuffer().toString();
	}

	/**
	 * Returns the renderer for this GraphicsLayer.
	 * 
	 * @return The valid renderer or null
	 */
	public Renderer<Graphic> getRenderer() {
		// Any failure, including one from native code or parsing, is wrapped in a
		// RuntimeException.
		try {
			byte[] bytes = null;
			JsonParser parser = null;

			if (nativeHandle != 0) {
				bytes = nativeGetRenderer(nativeHandle);

				parser = EsriJsonUtils.createJsonParserFromBytes(bytes);

				// Null when no parser could be built from the native bytes.
				if (parser == null)
					return null;

				@SuppressWarnings("unchecked")
				Renderer<Graphic> returnValue = (Renderer<Graphic>) EsriJsonUtils
						.readRenderer(parser);

				return returnValue;
			}

			return null;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Sets the renderer for the GraphicsLayer.
	 * 
	 * @param renderer
	 */
	public void setRenderer(Renderer<Graphic> renderer) {
		try {
			if (nativeHandle != 0) {
				// A null renderer is passed to native code as null JSON.
				String rendererJson = renderer == null ? null : renderer
						.toJson();

				nativeSetRenderer(nativeHandle, rendererJson);
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * This method finds the graphics that are at a specific screen location (x,
	 * y).
	 * 
	 * @param x
	 * @param y
	 * @param tolerance
	 * @return the results as an array of graphic keys, or null if the layer
	 *         has no native handle.
	 */
	public int[] getGraphicIDs(float x, float y, int tolerance) {
		// Passes -1 as the limit.
		return getGraphicIDs(x, y, tolerance, -1);
	}

	/**
	 * This method finds the graphics that are at a specific screen location (x,
	 * y).
	 * 
	 * @param x
	 * @param y
	 * @param tolerance
	 * @param limit
	 *            a limit to the number of results
	 * @return the results as an array of graphic keys, or null if the layer
	 *         has no native handle.
	 */
	public int[] getGraphicIDs(float x, float y, int tolerance, int limit) {
		if (nativeHandle == 0)
			return null;

		// Returns null when there is no native handle.
		return nativeGetGraphicsAt(nativeHandle, x, y, tolerance, limit);
	}

	/**
	 * Creates a drawable image of a geometry with a defined symbol. Only
	 * supported on layers added to MapView.
	 * 
	 * @param symbol
	 *            The Symbol to draw the geometry.
	 * @param geometry
	 *            The Geometry to draw.
	 * @param width
	 *            The width for the Bitmap to create.
	 * @param height
	 *            The height for the Bitmap to create.
	 * @param color
	 *            The color passed on for drawing the image.
	 * @return The image created with the symbol and geometry.
	 */
	public Bitmap createSymbolImage(Symbol symbol, Geometry geometry, int width, int height, int color){
		// Throws UnsupportedOperationException whenever mapSurface is null.
		if( mapSurface == null)
			throw new UnsupportedOperationException("The method is only supported on layers added to MapView." );
		return mapSurface.createSymbolSwatch(symbol, geometry, width, height, color);
	}
	
	/**
	 * Creates an array of drawable images of an array of geometries with their corresponding symbols. 
	 * Only supported on layers added to MapView.
	 * @param symbols
	 *          The array of Symbols to draw the geometries with.
	 * @param geometries
	 *          The array of Geometries to draw.
	 * @param width 
	 * 			The width for the Bitmap to create.
	 * @param height 
	 * 			The height for the Bitmap to create.
	 * @param color
	 *            The color passed on for drawing the images.
     * @return The arrays of images created with the symbols and their geometries.
	 */
	public Bitmap[] createSymbolImages(Symbol[] symbols, Geometry[] geometries, int width, int height, int color) {
		if( mapSurface == null )
			throw new UnsupportedOperationException("The method is only supported on layers added to MapView." );
		return mapSurface.createSymbolSwatches(symbols, geometries, width, height, color);
	}
	
	/* Native methods */
	native long nativeCreateLayer(String strName);

	native void nativeRemoveAll(long handle);

	native int nativeAddGraphic(long handle, String symbolJson,
			byte[] geometryAsBinary, String infoTemplateJson,
			String attributesJson);

	native int[] nativeAddGraphics(long handle, ByteBuffer[] symbolBlocks,
			byte[][] geometryAsBinary, ByteBuffer[] infoTemplateBlocks,
			ByteBuffer[] attributeBlocks);

	native int[] nativeGetGraphicsAt(long handle, double x, double y,
			int tolerance, int limit);

	native int[] nativeGetGraphics(long handle);

	native double nativeGetMaxScale(long handle);

	native double nativeGetMinScale(long handle);

	native void nativeSetMaxScale(long handle, double maxScale);

	native void nativeSetMinScale(long handle, double minScale);

	native int nativeGetNumberOfGraphics(long handle);

	native void nativeMoveGraphic(long handle, int uid, double x, double y);

	native void nativeMoveAllGraphics(long handle, double x, double y,
			double x2, double y2);

	native void nativeRemoveGraphicById(long handle, int uid);

	native void nativeUpdateGraphic(long handle, int uid, String symbolJson,
			byte[] geometryAsBinary, String infoTemplateJson,
			String attributesJson);

	native void nativeUpdateGraphicGeometry(long handle, int uid,
			byte[] geometryAsBinary);

	native void nativeUpdateGraphicAttributes(long handle, int uid,
			String attributesJson);

	native void nativeUpdateGraphicInfoTemplate(long handle, int uid,
			String infoTemplateJson);

	native void nativeUpdateGraphicSymbol(long handle, int uid,
			String symbolJson);

	native void nativeSetGraphicVisible(long handle, int uid, boolean value);

	native String nativeGetSymbol(long handle, int uid);

	native String nativeGetAttributes(long handle, int uid);

	native String nativeGetInfoTemplate(long handle, int uid);

	native byte[] nativeGetGeometry(long handle, int uid);

	native boolean nativeSetRenderer(long handle, String rendererJson);

	native byte[] nativeGetRenderer(long handle);

	native void nativeInitialize(long nativeHandle, String wkt, int wkid,
			double xmin, double ymin, double xmax, double ymax);
}
