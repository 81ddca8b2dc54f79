package com.esri.android.map.event;

import com.esri.core.io.EsriErrorCode;
import com.esri.core.io.EsriSecurityException;

import java.io.Serializable;

/**
 * Listener for handling Status changed events.
 * 
 */
public interface OnStatusChangedListener extends Serializable  {

  /** Populates the Layer status according to the integer return of the Layer STATUS field */
	public enum STATUS {
		/** {@link #INITIALIZED} indicates the layer is successfully initialized. */
		INITIALIZED(0),
		/** {@link #LAYER_LOADED} indicates the layer is successfully loaded in a MapView. */
		LAYER_LOADED(1),
		/** {@link #LAYER_LOADING_FAILED} indicates the layer is not loaded in a MapView due to some sort of conflict. */
		LAYER_LOADING_FAILED(2),
		/** {@link #INITIALIZATION_FAILED} indicates the layer can not be initialized. */
		INITIALIZATION_FAILED(EsriStatusException.INIT_FAILED);

		/**
		 * Fixed at construction; getValue returns it only while no error is attached.
		 */
		final int value;
		/**
		 * Kept per thread: fromInt sets it for the calling thread, so layers that fail at once on
		 * different threads each read back their own error. Every thread starts with
		 * initialError.
		 */
		final ThreadLocal<EsriErrorCode> error = new ThreadLocal<EsriErrorCode>() {
			@Override
			protected EsriErrorCode initialValue() {
				return initialError;
			}
		};
		/**
		 * The error that the constructor gives; null for the non-negative constants.
		 */
		private EsriErrorCode initialError;

		/**
		 * Returns the value associated with the status constants. In general
		 * this value is >= 0.
		 * 
		 * @return int
		 */
		public final int getValue() {
			// For INITIALIZATION_FAILED the error's code wins over the fixed value. For example,
			// after fromInt(-1001) this returns -1001, not -1000.
			EsriErrorCode error = this.error.get();
			if (error != null) {
				if (error instanceof EsriStatusException) {
					return ((EsriStatusException) error).code;
				} else {
					return ((EsriSecurityException) error).getCode();
				}
			} else {
				return value;
			}
		}

		/**
		 * Returns the STATUS constant corresponding to a value.
		 * 
		 * @param value 
		 *          the status value.
		 * @return STATUS if match found.
		 * @deprecated use {@link #fromInt(int)}
		 */
		@Deprecated
		public static STATUS fromInt(int value, STATUS status) {
			switch (value) {
			case 0:
				return INITIALIZED;
			case 1:
				return LAYER_LOADED;
			}
			// Negative values split on -10000: above it is a status error, below it a security
			// error, and exactly -10000 clears the error.
			if (value < 0) {
				if (value > -10000) {
					status.error.set(new EsriStatusException(value));
				} else if (value < -10000) {
					status.error.set(new EsriSecurityException(value));
				} else {
					status.error.set(null);
				}
				// Returns the caller's constant with its error overwritten for the calling thread,
				// not INITIALIZATION_FAILED. Value 2 and any other non-negative value without a case
				// yield null.
				return status;
			}
			return null;
		}

		public static STATUS fromInt(int value) {
			switch (value) {
			case 0:
				return INITIALIZED;
			case 1:
				return LAYER_LOADED;
			case 2:
				return LAYER_LOADING_FAILED;
			}
			// Every negative value maps to INITIALIZATION_FAILED. The specific code survives only
			// in the error attached to that one shared constant, for the calling thread.
			if (value < 0) {
				STATUS status = INITIALIZATION_FAILED;
				if (value > -10000) {
					status.error.set(new EsriStatusException(value));
				} else if (value < -10000) {
					status.error.set(new EsriSecurityException(value));
				} else {
					status.error.set(null);
				}
				return status;
			}
			// Values above 2 have no constant and yield null.
			return null;
		}

		/**
		 * Creates a status with the given value; negative values also carry
		 * an error.
		 * 
		 * @param value
		 */
		STATUS(int value) {
			this.value = value;
			// INIT_FAILED is -1000, so INITIALIZATION_FAILED starts with an EsriStatusException
			// carrying -1000. The other constants have no error.
			if (value < 0) {
				// codes above -10000 are status errors, codes below are security errors
				if (value > -10000) {
					initialError = new EsriStatusException(value);
				} else if (value < -10000) {
					initialError = new EsriSecurityException(value);
				} else {
					initialError = null;
				}
			}
		}

		public final EsriErrorCode getError() {
			return error.get();
		}
	}

	/**
	 * Called when the layer or MapView initialization status changed.
	 * 
	 * @param source the source of the event.
	 * @param status the status of the event.
	 */
	public void onStatusChanged(Object source, STATUS status);

	/**
	 * Exception for layer or MapView initialization errors
	 * 
	 */
	public static class EsriStatusException extends Exception implements EsriErrorCode {

		/**
		 * Exception is Serializable, so this pins the serialized form.
		 */
		private static final long serialVersionUID = 1L;

		// int values for map control error
		public static final int INIT_FAILED = -1000;
		// layer init failed for map.addLayer
		public static final int INIT_FAILED_ARCGIS_TILE_LAYER = -1001;
		public static final int INIT_FAILED_ARCGIS_DYNAMIC_LAYER = -1002;
		public static final int INIT_FAILED_ARCGIS_IMAGE_LAYER = -1003;
		public static final int INIT_FAILED_ARCGIS_FEATURE_LAYER = -1004;
		public static final int INIT_FAILED_BING_LAYER = -1005;
		public static final int INIT_FAILED_GRAPHICS_LAYER = -1006;

		// MapView level errors and base layer level errors
		public static final int INIT_FAILED_MAPVIEW = -2000;
		public static final int INIT_FAILED_MAPVIEW_BASE_LAYER = -2001;

		// Webmap MapView init errors, number starting with -30
		public static final int INIT_FAILED_WEBMAP = -3000;
		public static final int INIT_FAILED_WEBMAP_UNSUPPORTED_LAYER = -3001;

		// WebMap operational level errors
		// layer init failed for webmap rather than map.addLayer
		public static final int INIT_FAILED_UNSUPPORTED_LAYER = -3002;
		public static final int INIT_FAILED_LAYER_LOADING = -3010;

		// -4000 general errors
		public static final int INIT_FAILED_BAD_URL = -4000;
		public static final int SPATIAL_REFERENCE_INVALID = -4010;

		/**
		 * Read directly by STATUS.getValue, so it must keep matching the code passed to the
		 * constructor.
		 */
		int code;

		/**
		 * Constructs an ESRI Status exception with the message for the
		 * specified error code.
		 * 
		 * @param code
		 *            the error code.
		 */
		public EsriStatusException(int code) {
			super(messageForCode(code));
			this.code = code;
		}

		private static String messageForCode(int code) {
			String message = "";
			// Codes without a case, such as INIT_FAILED_BAD_URL or SPATIAL_REFERENCE_INVALID, keep
			// the empty default message.
			switch (code) {
			case INIT_FAILED:
				message = "The layer or MapView can not be initialized.";
				break;
			case INIT_FAILED_ARCGIS_TILE_LAYER:
				message = "The ArcGISTiledMapServiceLayer can not be initialized.";
				break;
			case INIT_FAILED_ARCGIS_DYNAMIC_LAYER:
				message = "The ArcGISDynamicMapServicelayer can not be initialized.";
				break;
			case INIT_FAILED_ARCGIS_IMAGE_LAYER:
				message = "The ArcGISImageServiceLayer can not be initialized.";
				break;
			case INIT_FAILED_ARCGIS_FEATURE_LAYER:
				message = "The ArcGISFeaturelayer can not be initialized.";
				break;
			case INIT_FAILED_BING_LAYER:
				message = "The BingMapslayer can not be initialized.";
				break;
			case INIT_FAILED_GRAPHICS_LAYER:
				message = "The GraphicsLayer can not be initialized.";
				break;

			case INIT_FAILED_MAPVIEW:
				message = "The MapView can not initialized.";
				break;
			case INIT_FAILED_MAPVIEW_BASE_LAYER:
				message = "The base layer of the MapView can not be initialized.";
				break;
			case INIT_FAILED_WEBMAP:
				message = "The MapView can not be initialized with given WebMap URL.";
				break;
			case INIT_FAILED_WEBMAP_UNSUPPORTED_LAYER:
				message = "The MapView can not be initialized with given WebMap URL, one of the WebMap Layer is unsupported.";
				break;
			case INIT_FAILED_UNSUPPORTED_LAYER:
				message = "A layer can not be loaded into the map due to being an unsupported type.";
				break;
			case INIT_FAILED_LAYER_LOADING:
				message = "The layer can not be loaded into map due to the spatial reference conflict etc.";
				break;
			}
			return message;
		}

		/**
		 * Returns the error code
		 * 
		 * @return the error code
		 */
		public int getCode() {
			return code;
		}

		@Override
		public String toString() {
			return "EsriStatusException [code:" + code + ", Message:" + getMessage() + "]";
		}

		public String getDescription() {
			return getMessage();
		}
	}
}
