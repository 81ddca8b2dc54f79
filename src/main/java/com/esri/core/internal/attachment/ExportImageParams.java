/*
 * Holds the settings for an image-service export and turns them into a request map with f=image,
 * sent as a POST. Settings that are unset are left out. Width and height default to -1, so size is
 * omitted until both are positive, and a null bbox omits both bbox and bboxSR. An
 * ImageServiceParameters object adds the raster options, with each one sent only when it has a
 * value.
 */
package com.esri.core.internal.attachment;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskParameters;
import com.esri.core.map.ImageServiceParameters;

import java.util.HashMap;
import java.util.Map;

public final class ExportImageParams extends TaskParameters {
	private static final long serialVersionUID = 1L;

	Envelope bbox;
	SpatialReference bboxSR;
	/**
	 * -1 marks width and height as unset.
	 */
	int width = -1;
	int height = -1;
	SpatialReference imageSR;
	ImageServiceParameters imageServiceParameters;

	public ExportImageParams(String url) {
		setUrl(url);
	}

	private int getWidth() {
		return this.width;
	}

	public final void setWidth(int width) {
		this.width = width;
	}

	private int getHeight() {
		return this.height;
	}

	public final void setHeight(int height) {
		this.height = height;
	}

	private SpatialReference getImageSR() {
		return this.imageSR;
	}

	public final void setImageSR(SpatialReference outSR) {
		this.imageSR = outSR;
	}

	private Envelope getBbox() {
		return this.bbox;
	}

	public final void setBbox(Envelope bbox) {
		this.bbox = bbox;
	}

	private SpatialReference getBboxSR() {
		return this.bboxSR;
	}

	public final void setBboxSR(SpatialReference bboxSR) {
		this.bboxSR = bboxSR;
	}

	private ImageServiceParameters getImageServiceParameters() {
		return this.imageServiceParameters;
	}

	public final void setImageServiceParameters(ImageServiceParameters imageParams) {
		this.imageServiceParameters = imageParams;
	}
	
	/**
	 * Builds the same map as getRequestParams, field by field.
	 */
	private HashMap<String, String> buildParams() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		// image response
		params.put("f", "image");

		if (bbox != null) {
			// The extent is sent as xmin,ymin,xmax,ymax. For example, an envelope from (0,0) to
			// (10,5) gives "0.0,0.0,10.0,5.0".
			params.put("bbox", bbox.getXMin() + "," + bbox.getYMin() + "," + bbox.getXMax() + "," + bbox.getYMax());

			// bboxSR is sent only together with a bbox, because a spatial reference without an
			// extent is ignored here.
			if (bboxSR != null) {
				params.put("bboxSR", Integer.toString(bboxSR.getID()));
			}
		}

		// Both sides must be positive. A width of 512 with a height of 0 sends no size at all.
		if (width > 0 && height > 0) {
			params.put("size", width + "," + height);
		}

		if (imageSR != null) {
			params.put("imageSR", Integer.toString(imageSR.getID()));
		}

		if (imageServiceParameters != null) {
			if (imageServiceParameters.getFormat() != null) {
				params.put("format", imageServiceParameters.getFormat().toString());
			}
			if (imageServiceParameters.getPixelType() != null) {
				params.put("pixelType", imageServiceParameters.getPixelType().toString());
			}
			// -1 counts as no value, so a noData of 0 is still sent.
			if (imageServiceParameters.getNoData() != -1) {
				params.put("noData", Integer.toString(imageServiceParameters.getNoData()));
			}
			if (imageServiceParameters.getInterpolation() != null) {
				params.put("interpolation", imageServiceParameters.getInterpolation().toString());
			}
			// Zero or a negative quality is treated as unset.
			if (imageServiceParameters.getCompressionQuality() > 0) {
				params.put("compressionQuality", Integer.toString(imageServiceParameters.getCompressionQuality()));
			}
			// Band ids are joined with commas in array order, so {2,1,0} gives "2,1,0" and an
			// empty array gives an empty string.
			if (imageServiceParameters.getBandIds() != null) {
				StringBuilder list = new StringBuilder();
				boolean first = true;
				for (int band : imageServiceParameters.getBandIds()) {
					if (first) {
						first = false;
					} else {
						list.append(',');
					}
					list.append(band);
				}
				params.put("bandIds", list.toString());
			}
			// Rendering and mosaic rules are sent as their JSON text.
			if (imageServiceParameters.getRenderingRule() != null) {
				params.put("renderingRule", imageServiceParameters.getRenderingRule().toJson());
			}
			if (imageServiceParameters.getMosaicRule() != null) {
				params.put("mosaicRule", imageServiceParameters.getMosaicRule().toJson());
			}
		}
		return params;
	}

	@Override
	public final boolean isPostRequest() {
		return true;
	}
	/**
	 * Builds the map from scratch on each call from the current field values, so setters called
	 * later affect the next request. A HashMap gives no fixed key order.
	 */
	@SuppressWarnings("rawtypes")
    @Override
	public final Map getRequestParams() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		// image response
		params.put("f", "image");

		if (bbox != null) {
			params.put("bbox", bbox.getXMin() + "," + bbox.getYMin() + "," + bbox.getXMax() + "," + bbox.getYMax());

			if (bboxSR != null) {
				params.put("bboxSR", Integer.toString(bboxSR.getID()));
			}
		}

		if (width > 0 && height > 0) {
			params.put("size", width + "," + height);
		}

		if (imageSR != null) {
			params.put("imageSR", Integer.toString(imageSR.getID()));
		}

		if (imageServiceParameters != null) {
			if (imageServiceParameters.getFormat() != null) {
				params.put("format", imageServiceParameters.getFormat().toString());
			}
			if (imageServiceParameters.getPixelType() != null) {
				params.put("pixelType", imageServiceParameters.getPixelType().toString());
			}
			if (imageServiceParameters.getNoData() != -1) {
				params.put("noData", Integer.toString(imageServiceParameters.getNoData()));
			}
			if (imageServiceParameters.getInterpolation() != null) {
				params.put("interpolation", imageServiceParameters.getInterpolation().toString());
			}
			if (imageServiceParameters.getCompressionQuality() > 0) {
				params.put("compressionQuality", Integer.toString(imageServiceParameters.getCompressionQuality()));
			}
			if (imageServiceParameters.getBandIds() != null) {
				StringBuilder list = new StringBuilder();
				boolean first = true;
				for (int band : imageServiceParameters.getBandIds()) {
					if (first) {
						first = false;
					} else {
						list.append(',');
					}
					list.append(band);
				}
				params.put("bandIds", list.toString());
			}
			if (imageServiceParameters.getRenderingRule() != null) {
				params.put("renderingRule", imageServiceParameters.getRenderingRule().toJson());
			}
			if (imageServiceParameters.getMosaicRule() != null) {
				params.put("mosaicRule", imageServiceParameters.getMosaicRule().toJson());
			}
		}
		return params;
	}

}
