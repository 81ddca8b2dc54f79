/*
 * Holds the renderer read from a JSON object: fromJson hands the renderer value to
 * EsriJsonUtils.readRenderer and skips every other field, and equals and hashCode compare only the
 * renderer.
 */
package com.esri.core.internal.metadata;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.renderer.Renderer;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * How a layer is drawn: its renderer.
 */
public final class DrawingInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	Renderer<?> renderer;

	public final Renderer<?> getRenderer() {
		return renderer;
	}

	public final void setRenderer(Renderer<?> renderer) {
		this.renderer = renderer;
	}

	/**
	 * Reads <code>{renderer, ...}</code>; the parser stands on its opening brace. Returns null for
	 * any other value.
	 */
	public static DrawingInfo fromJson(JsonParser parser) throws Exception {
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			// Skipping the whole non-object value leaves the parser at its end, so a caller's
			// field loop can go on to the next field.
			parser.skipChildren();
			return null;
		}
		DrawingInfo info = new DrawingInfo();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			// Steps from the field name onto its value, which readRenderer or skipChildren then
			// consumes.
			parser.nextToken();
			if ("renderer".equals(name)) {
				info.renderer = EsriJsonUtils.readRenderer(parser);
			} else {
				parser.skipChildren();
			}
		}
		return info;
	}

	@Override
	public final int hashCode() {
		// Agrees with equals: equal renderers, or two null ones, give the same hash, and a null
		// renderer gives 31.
		return 31 + ((renderer == null) ? 0 : renderer.hashCode());
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		DrawingInfo other = (DrawingInfo) obj;
		return renderer == null ? other.renderer == null : renderer.equals(other.renderer);
	}
}
