/*
 * Holds the settings for a map-export request and turns them into an ordered parameter map sent by
 * GET. The constructor sets the URL, extent, extent spatial reference and pixel size. The image
 * spatial reference, hidden layers, layer definitions and dpi are set afterwards through setters.
 * By default the output is a transparent PNG image, and the transparent flag is sent on every
 * request.
 */
package com.esri.core.internal.attachment;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ExportMapParams extends TaskParameters{

	private static final long serialVersionUID = 1L;

	Envelope bbox;
	int width = -1;
	int height = -1;
	String format = "png";
	boolean transparent = true;
	SpatialReference imageSR;
	SpatialReference bboxSR;
	/**
	 * While false, f is "image". When true, f is "json".
	 */
	boolean json = false;
	String layers = null;
	Map<Integer, String> layerDefs = null;
    /**
     * 0 means no dpi is sent. Only positive values are added.
     */
    float dpi = 0;
	
	public ExportMapParams(String url, Envelope bbox_, SpatialReference bbSR, int width, int height) {
		this.url = url;
		bbox = bbox_;
		this.width = width;
		this.height = height;
		bboxSR = bbSR;
	}

	private Envelope getBbox() {
		return bbox;
	}

	private void setBbox(Envelope bbox) {
		this.bbox = bbox;
	}

	private int getWidth() {
		return width;
	}

	private void setWidth(int width) {
		this.width = width;
	}

	private int getHeight() {
		return height;
	}

	private void setHeight(int height) {
		this.height = height;
	}

	private String getFormat() {
		return format;
	}

	private void setFormat(String format) {
		this.format = format;
	}

	private boolean isTransparent() {
		return transparent;
	}

	private void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	private SpatialReference getImageSR() {
		return imageSR;
	}

	public final void setImageSR(SpatialReference outSR) {
		this.imageSR = outSR;
	}
	
	private boolean isJson() {
		return json;
	}

	private void setJson(boolean json) {
		this.json = json;
	}

    private String getLayers() {
        return layers;
    }

    // a blank layer list hides layer -1
    public final void setLayers(String layers) {
        // A null value stays null and sends no layers key. "  " becomes "-1" and sends "hide:-1".
        // "2,3" is kept and sends "hide:2,3".
        this.layers = layers == null || layers.trim().length() > 0 ? layers : "-1";
    }

    public final void setDpi(float dpi) {
        this.dpi = dpi;
    }

    private HashMap<String, String> buildParams() {
		// The declared type is HashMap, but the LinkedHashMap instance keeps the keys in insertion
		// order.
		HashMap<String, String> params = new LinkedHashMap<String, String>();

		// json/binary response
        params.put("f", json ? "json" : "image");

		if (bbox != null) {
			params.put("bbox", bbox.getXMin() + "," + bbox.getYMin() + "," + bbox.getXMax() + "," + bbox.getYMax());

			if (bboxSR != null) {
				params.put("bboxSR", Integer.toString(bboxSR.getID()));
			}
		}

		if (width > 0 && height > 0) {
			params.put("size", width + "," + height);
		}

		if (format != null) {
			params.put("format", format);
		}

		params.put("transparent", transparent ? "true" : "false");

		if (dpi > 0) {
			// The cast truncates the dpi, so 96.7 is sent as "96".
			params.put("dpi", Integer.toString((int)dpi));
		}

		if (imageSR != null) {
			params.put("imageSR", Integer.toString(imageSR.getID()));
		}

		if (layerDefs != null && !layerDefs.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			boolean isFirst = true;
			for (Map.Entry<Integer, String> layer : layerDefs.entrySet()) {
				if (isFirst) {
					isFirst = false;
				} else {
					sb.append(';');
				}
				sb.append(layer.getKey());
				sb.append(':');
				sb.append(layer.getValue());
			}
			params.put("layerDefs", sb.toString());
		}

		if (layers != null && layers.trim().length() > 0) {
			params.put("layers", "hide:" + layers);
		}

		return params;
	}

    private Map<Integer, String> getLayerDefs() {
        return layerDefs;
    }

	public final void setLayerDefs(Map<Integer, String> layerDefs) {
		this.layerDefs = layerDefs;
	}

	@Override
	public final boolean isPostRequest() {
		return false;
	}

	@SuppressWarnings("rawtypes")
    @Override
	public final Map getRequestParams() throws Exception {
		// Rebuilt from the current fields on each call, in a fixed insertion order starting with
		// f.
		Map<String, String> params = new LinkedHashMap<String, String>();

		// json/binary response
        params.put("f", json ? "json" : "image");

		if (bbox != null) {
			params.put("bbox", bbox.getXMin() + "," + bbox.getYMin() + "," + bbox.getXMax() + "," + bbox.getYMax());

			if (bboxSR != null) {
				params.put("bboxSR", Integer.toString(bboxSR.getID()));
			}
		}

		if (width > 0 && height > 0) {
			params.put("size", width + "," + height);
		}

		if (format != null) {
			params.put("format", format);
		}

		// Always present, unlike the other optional keys.
		params.put("transparent", transparent ? "true" : "false");

		if (dpi > 0) {
			params.put("dpi", Integer.toString((int)dpi));
		}

		if (imageSR != null) {
			params.put("imageSR", Integer.toString(imageSR.getID()));
		}

		// Entries are joined as id:definition with semicolons, in the map's iteration order. For
		// example, {0:"POP>1000", 2:"TYPE='A'"} gives "0:POP>1000;2:TYPE='A'".
		if (layerDefs != null && !layerDefs.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			boolean isFirst = true;
			for (Map.Entry<Integer, String> layer : layerDefs.entrySet()) {
				if (isFirst) {
					isFirst = false;
				} else {
					sb.append(';');
				}
				sb.append(layer.getKey());
				sb.append(':');
				sb.append(layer.getValue());
			}
			params.put("layerDefs", sb.toString());
		}

		// The "hide:" prefix makes the listed layers the ones left out of the export.
		if (layers != null && layers.trim().length() > 0) {
			params.put("layers", "hide:" + layers);
		}

		return params;
	}

	
	
}
