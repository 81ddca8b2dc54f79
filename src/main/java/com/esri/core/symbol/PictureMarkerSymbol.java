package com.esri.core.symbol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Base64InputStream;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * PictureMarkerSymbol renders a {@link Drawable}.
 */

public class PictureMarkerSymbol extends MarkerSymbol {
	private static final long serialVersionUID = 1L;
	
	String url = null;
	
	/**
	 * The half sizes come from width and height or from the drawable's intrinsic size. They take
	 * part in equals and hashCode; the drawable does not.
	 */
	float halfWidth = 0f;
	
	float halfHeight = 0f;
	
	/**
	 * Type of picture marker symbol geometry, "esriPMS"
	 */
	public static final String TYPE = "esriPMS";
	
	/**
	 * Transient, so only url and the size fields survive Java serialization.
	 */
	transient Drawable drawable = null;
	
	/**
	 * Constructs a new instance of this class given the JSON text derived from
	 * the parsed symbol.
	 * 
	 * @param node
	 *            JsonNode that contains the parsed PictureMarkerSymbol
	 *            attributes.
	 */
	public PictureMarkerSymbol(JsonNode node) throws Exception {
		super(node);
		// Taken from the JSON width and height before any image is decoded, so a later initialize
		// keeps them instead of the intrinsic size.
		halfWidth = width / 2;
		halfHeight = height / 2;
		url = EsriJsonUtils.getString(node, "url");
		byte[] imgData = EsriJsonUtils.getBytes(node, "imageData");
		if (imgData != null) {
			ByteArrayInputStream in = new ByteArrayInputStream(imgData);
			// The decoder's source name is the url when present, otherwise "PMS" followed by
			// System.nanoTime().
			drawable = Drawable.createFromStream(new Base64InputStream(in,
					Base64.DEFAULT), (url != null) ? url : "PMS"
					+ System.nanoTime());
			in.close();
			initialize();
		}
		
		// The url is fetched only when imageData is absent or failed to decode; embedded data
		// wins.
		if (url != null && drawable == null) // Try URL just in case
		{
			try {
				loadUrl(url);
			} catch (MalformedURLException e) {
				if (drawable == null) // rethrow if no drawable
					throw e;
			}
		}
	}
	
	/**
	 * Constructs a new instance of this class given a {@link Drawable}.
	 * 
	 * @param icon
	 *            the {@link Drawable} to use for the symbol.
	 */
	public PictureMarkerSymbol(Drawable icon) {
		drawable = icon;
		initialize();
	}
	
	private void initialize() {
		if (drawable != null) {
			if (halfWidth == 0)
				halfWidth = drawable.getIntrinsicWidth() / 2;
			if (halfHeight == 0)
				halfHeight = drawable.getIntrinsicHeight() / 2;
			
			// If only one dimension is known, the other copies it, e.g. halves of 0 and 20 both
			// become 20.
			halfWidth = (halfWidth > 0) ? halfWidth : halfHeight;
			halfHeight = (halfHeight > 0) ? halfHeight : halfWidth;
			
			if (width == 0) {
				setWidth(halfWidth * 2);
			}
			if (height == 0) {
				setHeight(halfHeight * 2);
			}
			Rect bounds = drawable.getBounds();
			Rect b0 = new Rect(0, 0, 0, 0);
			// Bounds are set only when the drawable has none, so bounds set by the caller are
			// kept.
			if (bounds.equals(b0)) {
				drawable.setBounds(0, 0, (int) width, (int) height);
			}
		}
	}
	
	/**
	 * Constructs a new PictureMarkerSymbol from the image at the given URL
	 * 
	 * @param urlString
	 *            path to image to use for the symbol
	 * @throws MalformedURLException
	 *             if the URL string is improperly formatted
	 * @throws IOException
	 *             if the image was unable to be read at the given URL
	 */
	public PictureMarkerSymbol(String urlString) throws MalformedURLException,
			IOException {
		loadUrl(urlString);
	}
	
	private void loadUrl(String urlString) throws MalformedURLException,
			IOException {
		if (urlString != null) {
			URL u = new URL(urlString);
			
			// Opens the URL stream here; any read failure propagates as IOException.
			InputStream is = u.openStream();
			try {
				drawable = Drawable.createFromStream(is, u.getFile());
			} finally {
				is.close();
			}
			
			initialize();
		}
		
	}
	
	/**
	 * Returns the {@link Drawable} for the {@link Symbol}.
	 * 
	 * @return The Drawable to use to render the PictureMarkerSymbol.
	 */
	public Drawable getDrawable() {
		return drawable;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Float.floatToIntBits(halfHeight);
		result = prime * result + Float.floatToIntBits(halfWidth);
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		PictureMarkerSymbol other = (PictureMarkerSymbol) obj;
		if (Float.floatToIntBits(halfHeight) != Float
				.floatToIntBits(other.halfHeight))
			return false;
		if (Float.floatToIntBits(halfWidth) != Float
				.floatToIntBits(other.halfWidth))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}
	
	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jsonGen = EsriJsonUtils.createJsonGenerator(writer);
		
		jsonGen.writeStartObject();
		EsriJsonUtils.writeStringField(jsonGen, "type", TYPE);
		super.writeFields(jsonGen);
		if (url != null)
			EsriJsonUtils.writeStringField(jsonGen, "url", url);
		
		if (drawable != null) {
			BitmapDrawable bmDrawable;
			
			if (drawable instanceof BitmapDrawable) {
				bmDrawable = (BitmapDrawable) drawable;
			} else {
				// then draw it to a bitmapdrawable
				bmDrawable = toBitmapDrawable();
			}
			
			if (bmDrawable != null) {
				Bitmap bm = bmDrawable.getBitmap();
				if (bm != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value 70 has no effect.
					bm.compress(Bitmap.CompressFormat.PNG, 70, out);
					out.flush();
					EsriJsonUtils.writeBinaryField(jsonGen, "imageData", out.toByteArray());
					EsriJsonUtils.writeStringField(jsonGen, "contentType", "image/png");
					out.close();
				}
			}
		}
		
		jsonGen.writeEndObject();
		jsonGen.close();
		return writer.toString();
	}
	
	private final BitmapDrawable toBitmapDrawable() {
		
		if (drawable != null) {
			int w = (int) getWidth(), h = (int) getHeight();
			// Float sizes truncate toward zero; a width or height below 1 makes createBitmap
			// throw.
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			
			drawable.draw(canvas);
			
			return new BitmapDrawable(bitmap);
		} else {
			return null;
		}
		
	}
	
	private static void writeImage(JsonGenerator jsonGen, BitmapDrawable bmDrawable)
			throws IOException, Exception {
		if (bmDrawable != null) {
			Bitmap bm = bmDrawable.getBitmap();
			if (bm != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				bm.compress(Bitmap.CompressFormat.PNG, 70, out);
				out.flush();
				EsriJsonUtils.writeBinaryField(jsonGen, "imageData", out.toByteArray());
				EsriJsonUtils.writeStringField(jsonGen, "contentType", "image/png");
				out.close();
			}
		}
	}
	
	@Override
	public Symbol copy() throws Exception {
		// A symbol with a url reloads its image from that url, so copy can fail on I/O. Otherwise
		// the copy shares the same Drawable instance.
		PictureMarkerSymbol p = (url == null) ? new PictureMarkerSymbol(
				getDrawable()) : new PictureMarkerSymbol(url);
		// These are assigned after construction and override the sizes that initialize derived
		// from the image.
		p.offsetX = offsetX;
		p.offsetY = offsetY;
		p.angle = angle;
		p.height = height;
		p.width = width;
		p.halfHeight = halfHeight;
		p.halfWidth = halfWidth;
		return p;
	}
}
