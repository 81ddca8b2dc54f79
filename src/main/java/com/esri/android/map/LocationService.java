package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.geometry.UnitType;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.TextSymbol;

import java.util.List;

/**
 * Represents a service for tracking the location of a device, for example, a
 * phone or tablet. Initially a service is not on, that is, MapView won't look for
 * the location of the device for displaying it on the MapView and try to track
 * it. You turn this service on using {@link LocationService#start} and off
 * using {@link LocationService#stop} methods.
 */
public class LocationService {
/**
 * GraphicsLayer for displaying the location on MapView.
 */
	GpsLocationLayer gpsLayer;
	
	/**
	 * The layer is created at once, but no location updates are requested until start().
	 */
	LocationService(MapView mapView) {
		this.gpsLayer = new GpsLocationLayer(mapView);
	}
	
	/**
	 * Starts this service. 
	 */
	public void start() {
		gpsLayer.start2();
	}
	
	/**
	 * Stops this service.
	 */
	public void stop() {
		gpsLayer.stop2();
	}
	
	/**
	 * Returns the last known location.
	 * @return Returns the last known location.
	 */
	public Location getLocation() {
		return gpsLayer.getLastLocation();
	}
	
	/**
	 * Returns the last known location as a point geometry object. The point is 
	 * projected to the same SpatialReference that the MapView uses.  
	 * @return Returns the last known location as a point geometry object. The point is 
	 * projected to the same SpatialReference that the MapView uses.  
	 */
	public Point getPoint() {
		return gpsLayer.getLocationPoint();
	}
	
	/**
	 * Returns the symbol for displaying the tracked location. Returns a default
	 * symbol if the symbol is not set.
	 * 
	 * @return The symbol for displaying the tracked location. 
	 */
	public Symbol getSymbol() {
		return gpsLayer.getActiveSymbol();
	}
	
	/**
	 * Checks if and how MapView should orient the location symbol. The symbol 
	 * orientation depends on the current bearing of the device. If true, MapView 
	 * will rotate the symbol. Default is true.
	 * 
	 * @return true if and how MapView orients the location symbol.
	 */
	public boolean isBearingOn() {
		return gpsLayer.isBearingOn2();
	}
	
	/**
	 * Checks whether this service is started.
	 * @return whether this service is started.
	 */
	public boolean isStarted() {
		return gpsLayer.isStarted2();
	}
	
	/**
	 * Checks whether the MapView should be centered at the location updates. 
	 * Default is true.
	 * @return Returns a boolean indicating if the AutoPan mode is enabled.
	 */
	public boolean isAutoPan() {
		return gpsLayer.isAutoPan2();
	}
	
	/**
	 * Returns the listener for location updates.
	 * 
	 * @return Returns the listener for location updates.
	 */
	public LocationListener getLocationListener() {
		return gpsLayer.getLocationListener2();
	}
	
	/**
	 * Sets listener for location updates. Listener will be called when a
	 * new location is received.  
	 * 
	 * @param listener Location listener object.
	 */
	public void setLocationListener(LocationListener listener) {
		gpsLayer.setLocationListener2(listener);
	}

	/**
	 * Specifies if the MapView should be centered at the the location updates
	 * as they're broadcasted. Location updates are broadcasted as the user
	 * moves around with his/her device. 
	 * 
	 * @param on true to center on the location updates.
	 */
	public void setAutoPan(boolean on) {
		gpsLayer.setAutoPan2(on);
	}

	/**
	 * Specifies if and how MapView should orient the location symbol.
	 * 
	 * @param on true to orient the symbol.
	 */
	public void setBearing(boolean on) {
		gpsLayer.setBearingOn(on);
	}

	/**
	 * Sets the symbol for displaying the tracked location. If this symbol is not set,
	 * a default one will be used.
	 * 
	 * @param symbol the symbol to display the GPS location on the MapView.
	 */
	public void setSymbol(Symbol symbol) {
		gpsLayer.setSymbol2(symbol);
	}
	
	/**
	 * Performs a hit test on the location symbol and returns true if the 
	 * symbol has been clicked on.
	 * 
	 * @param x x-coordinate of screen point to test
	 * @param y y-coordinate of screen point to test
	 * @param tol tolerance width in pixels around test point to search for a 
	 *            hit.
	 * @return true if the location symbol is hit.
	 */
	public boolean isSymbolFound(float x, float y, int tol) {
		return gpsLayer.isSymbolHit(x, y, tol);
	}
	
	/**
	 * Checks whether the location can be provided by the network service.
	 * @return true if the location can be provided by the network service.
	 */
	public boolean isAllowNetworkLocation() {
		return gpsLayer.isAllowNetworkLocation2();
	}
	
	/**
	 * Specifies whether to accept network derived locations. If off, only GPS locations
	 * are used. Default is on, ie, 
	 * the locations from the network can be accepted.
	 * @param allow true if the MapView should accept network locations.
	 */
	public void setAllowNetworkLocation(boolean allow) {
		gpsLayer.setAllowNetworkLocation2(allow);
	}
	
	/**
	 * Indicates whether a half-transparent circle is displayed around the 
	 * tracked location symbol indicating the accuracy of the location.
	 * @return true if a half-transparent circle is displayed around the 
	 * tracked location symbol indicating the accuracy of the location.
	 */
	public boolean isAccuracyCircleOn() {
		return gpsLayer.isAccuracyCircleOn2();
	}
	
	/**
	 * Specifies whether to display a half-transparent circle around the location symbol
	 * indicating the accuracy of the location. Default value is true.
	 * @param show Specifies whether to show/not show a half-transparent circle 
	 * around the location symbol indicating the accuracy of the location.
	 */
	public void setAccuracyCircleOn(boolean show) {
		gpsLayer.setAccuracyCircleOn2(show);
	}

	/**
	 * A graphics layer that draws the device location symbol and the accuracy circle, and relays
	 * location callbacks to the user's listener.
	 */
	final class GpsLocationLayer  extends GraphicsLayer{
		MapView mapView;
		
		// Active at the location gets a fix
		Symbol activeSymbol;
		Symbol inactiveSymbol;
		boolean allowNetworkLocation = true;
		
		/**
		 * Zero for both intervals asks providers for updates as often as they produce them.
		 */
		private int minTime = 0; // in milliseconds
		private int minDistance = 0; // in meters
		private static final int MODE_GPS = 0;
		private static final int MODE_NETWORK = 1;
		/** Metres in one degree along the equator: 6378137 m × π / 180. */
		private static final double METERS_PER_DEGREE = 111319.49;
		
		Location lastLocation;
		Point locationPoint;
		float bearing = 0;
		private LocationManager locationManager = null;
		
		boolean bearingOn = true;
		boolean awaitingFirstFix = false;
		boolean started = false;
		boolean autoPan = true;
		boolean accuracyCircleOn = true;
		/**
		 * This mirrors the accuracy graphic's visibility, so setSymbolVisible only touches the
		 * graphic on a real change.
		 */
		private boolean symbolVisible = accuracyCircleOn;

		// geometry for the accuracy circle
		Geometry accuracyGeometry = null;
		private SpatialReference wgs84Reference = null;

		/**
		 * A graphic id of -1 means the graphic has not been added yet.
		 */
		private int accuracyGraphicId = -1;

		LocationListener userLocationListener = null;
		LocationUpdateListener locationListener = null;
		long pendingId = -1;
		int locationGraphicId = -1;
		
		public GpsLocationLayer(MapView view) {
			// The layer borrows the map surface's GPS layer handle, and passes 0 when the view has
			// no surface yet.
			super(view.mapSurface == null ? 0 : view.mapSurface.getGpsLayerHandle());
			mapView = view;
			// The layer stays hidden until start2().
			setVisible(false);
			if (locationManager == null) {
				locationManager = (LocationManager) mapView.getContext().getSystemService(Context.LOCATION_SERVICE);
			}
		}

		private Symbol ensureActiveSymbol() {
			if (activeSymbol == null) {
				int[] colors = new int[] { Color.rgb(255, 255, 255),
						Color.rgb(0, 0, 255), Color.rgb(0, 0, 205) };
				activeSymbol = createGradientSymbol(colors);
			}
			// The current bearing is applied on every call, so the returned symbol always shows
			// the latest heading.
			if(activeSymbol instanceof MarkerSymbol){
			  ((MarkerSymbol) activeSymbol).setAngle(bearing);
			}
			return activeSymbol;
		}
		
		private Symbol ensureInactiveSymbol() {
			if(inactiveSymbol== null) {
      int[] colors = new int[] { Color.rgb(255, 255, 255),
          Color.rgb(180, 180, 180), Color.rgb(130, 130, 130) };
			inactiveSymbol = createGradientSymbol(colors);
			}
			if(inactiveSymbol instanceof MarkerSymbol){
				((MarkerSymbol) inactiveSymbol).setAngle(bearing);
			}
			return inactiveSymbol;
		}

		/**
		 * This builds a 20x20 radial-gradient oval drawn 2 px down in a 20x22 bitmap. Its radius
		 * is 9 px (18 / 2) and its centre sits at 20% of the height, giving a highlight near the
		 * top.
		 */
		private static PictureMarkerSymbol createGradientSymbol(int[] colors) {
			GradientDrawable gr = new GradientDrawable(
					GradientDrawable.Orientation.TL_BR, colors);
			gr.setShape(GradientDrawable.OVAL);
			gr.setGradientRadius(18 / 2.0f);
			gr.setGradientType(GradientDrawable.RADIAL_GRADIENT);
			gr.setGradientCenter(0.5f, 0.2f);
			gr.setBounds(0, 2, 20, 22);
			Bitmap bitmap = Bitmap.createBitmap(gr.getBounds().width(),
					gr.getBounds().height() + 2, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			gr.draw(canvas);
			Drawable d = new BitmapDrawable(bitmap);
			return new PictureMarkerSymbol(d);
		}

		private void setSymbolVisible(boolean visible) {
			if(visible != symbolVisible){
				setGraphicVisible(accuracyGraphicId, visible);
				symbolVisible = visible;
			}
		}

		private static Bitmap drawableToBitmap(Drawable d) {
			if (d == null) {
				return null;
			}

			Bitmap bitmap = Bitmap.createBitmap(d.getBounds().width(), d
					.getBounds().height() + 2, Bitmap.Config.ARGB_8888);
			d.draw(new Canvas(bitmap));
			return bitmap;
		}

		public final void start2() {
			// This is set first, so the grey inactive symbol shows until a new fix arrives.
			awaitingFirstFix = true;
			try {
				if (locationGraphicId != -1) {
					updateGraphic(locationGraphicId,
							ensureInactiveSymbol());
				}
			} catch (Exception e) {
				Log.e("LocationService",
						"Could not update the inactive symbol", e);
			}

			// A previous point is redrawn with the inactive symbol. The accuracy graphic starts as
			// that point and is hidden until updateAccuracyCircle shows it.
			if (locationPoint != null) {
				try {
					if (accuracyGraphicId == -1) {
						SimpleFillSymbol fillSymbol = new SimpleFillSymbol(
								Color.argb(88, 139, 195, 226));
						fillSymbol.setOutline(new SimpleLineSymbol(Color
								.argb(255, 139, 195, 226), 1));
						accuracyGraphicId = addGraphic(new Graphic(locationPoint,
								fillSymbol));
					}
					if (locationGraphicId == -1) {
						locationGraphicId = addGraphic(new Graphic(locationPoint,
								ensureInactiveSymbol()));
					}
				} catch (Exception e) {
					Log.e("LocationService",
							"Could not add the inactive symbol", e);
				}
				setSymbolVisible(false);
			}

			if (locationListener == null) {
				locationListener = new LocationUpdateListener();
			}

			// Network is requested before GPS. GPS is always requested, and both use the same
			// listener.
			if (allowNetworkLocation) {
				requestLocationFromProvider(MODE_NETWORK);
			}
			requestLocationFromProvider(MODE_GPS);
			setVisible(true);

			started = true;
		}

		public  final void stop2() {
			// Visibility is left alone once the map view is recycled.
			if(!mapView.isRecycled()){
				setVisible(false);			
			}				
			// The listener is made by start2, so there is nothing to remove before it.
			if (locationListener != null) {
				locationManager.removeUpdates(locationListener);
			}
			started = false;
		}

		@Override
		public  final void recycle() {
			// This only stops location updates, and only when the service is running.
			if (started) {
				try {
					stop2();
				} catch (Exception e) {
					Log.e("ArcGIS", "Can not shutdown GPS", e);
				}
			}
		}

		final boolean isSymbolHit(float x, float y, int tol) {
			boolean found = false;
			if (locationPoint != null) {
				// Any graphic of this layer within tol counts as a hit, including the accuracy
				// circle.
				int[] ids = getGraphicIDs(x, y, tol);
				if (ids != null && ids.length > 0) {
					found = true;
				}
			}
			return found;
		}

		final void requestLocationFromProvider(int mode) {
			String provider = mode == MODE_NETWORK ? LocationManager.NETWORK_PROVIDER
					: LocationManager.GPS_PROVIDER;
			// The provider's last known location is applied immediately, so a point can exist
			// before the first update arrives.
			Location l = locationManager.getLastKnownLocation(provider);
			if (l != null) {
				updateLocation(l);
			}
			// Updates are only requested for providers the device has.
			if (locationManager.getAllProviders().contains(provider)) {
				locationManager.requestLocationUpdates(provider, minTime,
						minDistance, locationListener);
			}
		}

		public final Location getLastLocation() {
			// Callers get a copy, so changes they make do not affect lastLocation.
			return lastLocation == null ? null : new Location(lastLocation);
		}

		public final Point getLocationPoint() {
			return locationPoint;
		}

		public final boolean isAccuracyCircleOn2() {
			return accuracyCircleOn;
		}

		public final void setAccuracyCircleOn2(boolean show) {
			accuracyCircleOn = show;
			if(!show) {
				// The reference is dropped and is recreated when the circle is next built.
				wgs84Reference = null;				
			}
			// While waiting for the first fix, the change is applied later, when
			// updateAccuracyCircle next runs.
			if (!awaitingFirstFix) {
				setSymbolVisible(show);
			}
		}

		final void updateLocation(Location l) {
			// Locations are ignored until the map is loaded. Coordinates are longitude/latitude,
			// and they are projected unless the map has no spatial reference or is already 4326.
			if (mapView.isLoaded() && l != null) {
				lastLocation = l;
				Point pt = new Point(lastLocation.getLongitude(),
						lastLocation.getLatitude());
				if (mapView.getSpatialReference() != null
						&& 4326 != mapView.getSpatialReference().getID()) {
					pt = GeometryEngine.project(pt.getX(), pt.getY(), mapView.getSpatialReference());
				}
				locationPoint = pt;
			}
		}

		public final Symbol getActiveSymbol() {
			if (activeSymbol == null) {
				int[] colors = new int[] { Color.rgb(255, 255, 255),
						Color.rgb(0, 0, 255), Color.rgb(0, 0, 205) };
				activeSymbol = createGradientSymbol(colors);
			}
			if(activeSymbol instanceof MarkerSymbol){
			  ((MarkerSymbol) activeSymbol).setAngle(bearing);
			}
			return activeSymbol;
		}

		private boolean isBearingOn2() {
			return bearingOn;
		}

		private boolean isStarted2() {
			return started;
		}

		private boolean isAutoPan2() {
			return autoPan;
		}

		private GpsStatus getGpsStatus() {
			GpsStatus status = null;
			if (started) {
				List<String> providers = locationManager.getAllProviders();
				if (providers.contains(LocationManager.GPS_PROVIDER)) {
					if (locationManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						status = locationManager.getGpsStatus(null);
					}
				}
			}
			return status;
		}

		public final LocationListener getLocationListener2() {
			return userLocationListener;
		}

		private int getMinTime() {
			return minTime;
		}

		private void setMinTime(int minTime) {
			this.minTime = minTime;
		}

		private int getMinDistance() {
			return minDistance;
		}

		private void setMinDistance(int minDis) {
			this.minDistance = minDis;
		}

		public final void setLocationListener2(LocationListener l) {
			this.userLocationListener = l;
		}

		public final void setAutoPan2(boolean on) {
			this.autoPan = on;
		}

		public final void setBearingOn(boolean on) {
			this.bearingOn = on;
			if (!on) {
				// The symbol is only redrawn when a nonzero bearing is actually cleared.
				if (bearing != 0) {
					bearing = 0;
					updateGraphic(locationGraphicId, getActiveSymbol());
				}
			}
		}

		public final void setSymbol2(Symbol symbol) {
			activeSymbol = symbol;
			// Before a fix, the symbol is only stored and is used when the next location arrives.
			if (!awaitingFirstFix && locationPoint != null) {
				Graphic locationPtGraphic = new Graphic(locationPoint,
						getActiveSymbol());
				if (locationGraphicId == -1) {
					locationGraphicId = addGraphic(locationPtGraphic);
				} else {
					updateGraphic(locationGraphicId, locationPtGraphic);
				}
			}
		}

		private boolean isAllowNetworkLocation2() {
			return allowNetworkLocation;
		}

		public final void setAllowNetworkLocation2(boolean allow) {
			allowNetworkLocation = allow;
		}

		// Returns true when the location symbol touches or crosses the screen edge.
		final boolean isLocationVisibleOnScreen() {
			boolean isLocationVisible = false;
			int width = 0;
			int height = 0;

			Point ptScreenCoords = mapView.toScreenPoint(locationPoint);
			if (ptScreenCoords != null && !ptScreenCoords.isEmpty()) {

				Symbol activeSymbol = awaitingFirstFix ? ensureInactiveSymbol()
						: getActiveSymbol();
				if (activeSymbol instanceof MarkerSymbol) {
					MarkerSymbol markerSymbol = (MarkerSymbol) activeSymbol;
					width = (int) markerSymbol.getWidth();
					height = (int) markerSymbol.getHeight();
				} else {
					// Any non-marker symbol is treated as a TextSymbol, sized as text length ×
					// font size. For example, 4 characters at size 12 give 48×12.
					TextSymbol textSymbol = (TextSymbol) activeSymbol;
					int textLength = textSymbol.getText().length();
					width = (int) (textLength * textSymbol.getSize());
					height = (int) textSymbol.getSize();
				}

				// A 20 px symbol at x = 5 gives 5 - 10 = -5 <= 0, so the result is true.
				if ((ptScreenCoords.getX() - (width / 2.f)) <= 0
						|| ((ptScreenCoords.getX() + (width / 2.f)) >= mapView.width)
						|| (ptScreenCoords.getY() - (height / 2.f)) <= 0
						|| ((ptScreenCoords.getY() + (height / 2.f)) >= mapView.height)) {
					isLocationVisible = true;
				} else {
					isLocationVisible = false;
				}
			}

			return isLocationVisible;
		}

		final void updateAccuracyCircle() {
			if (accuracyCircleOn && lastLocation != null
					&& lastLocation.hasAccuracy()) {
				// The Location accuracy, in metres, is used as the buffer radius.
				float radius = lastLocation.getAccuracy();

				String accuracyString = "accuracy=" + radius;

				// Below 1 the existing circle is left as it is.
				if (radius < 1) {
					return;
				}

				if (wgs84Reference == null) {
					wgs84Reference = SpatialReference.create(4326);
				}

				// A projected point is buffered in the map's reference; a longitude/latitude point
				// by the radius in degrees along the equator.
				SpatialReference mapReference = mapView.getSpatialReference();
				Polygon circleGeom;
				if (mapReference != null && mapReference.getUnit().getUnitType() == UnitType.Linear) {
					circleGeom = GeometryEngine.buffer(locationPoint, mapReference, radius,
							Unit.create(LinearUnit.Code.METER));
				} else {
					circleGeom = GeometryEngine.buffer(locationPoint, wgs84Reference,
							radius / METERS_PER_DEGREE, wgs84Reference.getUnit());
				}

				String logString = 
								"accuracy circle: path count=%1$d, point count=%2$d, segment count=%3$d";
				logString = String.format(logString, circleGeom.getPathCount(),
						circleGeom.getPointCount(), circleGeom.getSegmentCount());

				// The first call adds the circle. Later calls make it visible again, since start2
				// may have hidden it, and replace its geometry.
				if (accuracyGraphicId == -1) {

					SimpleFillSymbol fillSymbol = new SimpleFillSymbol(
							Color.argb(88, 139, 195, 226));
					fillSymbol.setOutline(new SimpleLineSymbol(Color.argb(255, 139,
							195, 226), 1));
					accuracyGraphicId = addGraphic(new Graphic(circleGeom,
							fillSymbol));
				} else {
					setSymbolVisible(true);
					try {
						updateGraphic(accuracyGraphicId, circleGeom);
					} catch (Exception e) {
						Log.e("LocationService",
								"Could not update the accuracy circle symbol", e);
					}
				}
			}
		}

		/**
		 * Redraws the location symbol and the accuracy circle, for example after a zoom.
		 */
		final void refresh() {
			if (locationPoint != null && locationGraphicId != -1) {
				updateAccuracyCircle();
				updateGraphic(locationGraphicId, awaitingFirstFix ? ensureInactiveSymbol() : getActiveSymbol());
			}
		}

		final class LocationUpdateListener implements LocationListener {

			public final void onLocationChanged(Location l) {

				// The previous location is read before updateLocation overwrites it. No previous
				// location means this is the first fix.
				Location start = lastLocation;
				boolean firstFix = start == null;
				boolean moved = false;

				float oldBearing = bearing;

				if (start != null) {
					String logString = "Distance between old and new location=";
					logString = logString + start.distanceTo(l);
					String logString2 = "bearing between old and new location=";
					logString2 = logString2 + start.bearingTo(l);
					moved = start.distanceTo(l) > 0;
					if (bearingOn) {
						// Bearing runs from the previous location to the new one, and stays
						// unchanged when bearingOn is false.
						bearing = start.bearingTo(l);
					}
				}
				updateLocation(l);
				// With no usable point, the graphics, centring and the user listener are all
				// skipped.
				if (locationPoint == null || locationPoint.isEmpty()) {
					return;
				}

				try {
					updateAccuracyCircle();

					if (locationGraphicId == -1) {
						Graphic locationPtGraphic = new Graphic(locationPoint,
								getActiveSymbol());
						locationGraphicId = addGraphic(locationPtGraphic);
					} else {
						if (moved) {
							moveGraphic(locationGraphicId, locationPoint);

						}
						// The symbol is re-rendered on the first fix after start, replacing the
						// inactive symbol, and when the bearing is nonzero and has changed.
						if (awaitingFirstFix || (bearing != 0 && bearing != oldBearing)) {
							updateGraphic(locationGraphicId,
									getActiveSymbol());
						}

					}
				} catch (Exception e) {
					Log.e("LocationService",
							"Could not update the active symbol", e);
				}
				// The map is centred once on the first fix after start. Clearing awaitingFirstFix
				// makes later symbol and circle changes apply at once.
				if (awaitingFirstFix || firstFix) {
					if (autoPan) {
						mapView.centerAt(locationPoint, true);
					}
					awaitingFirstFix = false;
				}
				// The map recentres whenever the symbol touches or crosses the screen edge.
				if (autoPan && isLocationVisibleOnScreen()) {
					mapView.centerAt(locationPoint, true);
				}

				if (userLocationListener != null) {
					userLocationListener.onLocationChanged(lastLocation);
				}
			}

			public final void onProviderDisabled(String provider) {
				if (userLocationListener != null) {
					userLocationListener.onProviderDisabled(provider);
				}
			}

			public final void onProviderEnabled(String provider) {
				// Any provider other than GPS is treated as network. Re-requesting also applies
				// that provider's last known location.
				int mode = LocationManager.GPS_PROVIDER
						.equalsIgnoreCase(provider) ? MODE_GPS : MODE_NETWORK;
				requestLocationFromProvider(mode);
				if (userLocationListener != null) {
					userLocationListener.onProviderEnabled(provider);
				}
			}

			public final void onStatusChanged(String provider, int status,
					Bundle extras) {
				// Updates are re-requested when a provider becomes available again.
				if (status == LocationProvider.AVAILABLE) {
					int mode = LocationManager.GPS_PROVIDER
							.equalsIgnoreCase(provider) ? MODE_GPS : MODE_NETWORK;
					requestLocationFromProvider(mode);
				}
				if (userLocationListener != null) {
					userLocationListener.onStatusChanged(provider, status,
							extras);
				}
			}

		}
	}
	
	/**
	 * Errors are logged rather than thrown, so shutting down cannot fail here.
	 */
	final void shutdownGps() {
		if (gpsLayer != null) {
			try {
				gpsLayer.recycle();
			} catch (Exception e) {
				Log.e("ArcGIS", "Can not shutdown GPS", e);
			}
		}
	}

}
