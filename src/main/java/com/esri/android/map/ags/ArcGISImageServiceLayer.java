package com.esri.android.map.ags;

import android.util.Log;

import com.esri.android.map.DynamicLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.EsriStatusException;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.attachment.ExportImageParams;
import com.esri.core.internal.executor.attachment.ExportImageTask;
import com.esri.core.internal.executor.attachment.ImageServiceInfoTask;
import com.esri.core.internal.metadata.ImageServiceInfo;
import com.esri.core.internal.executor.ThreadPoolManager;
import com.esri.core.internal.http.auth.AuthBase;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.MosaicRule;
import com.esri.core.map.RasterFunction;

import java.util.concurrent.RejectedExecutionException;

public class ArcGISImageServiceLayer extends DynamicLayer {
  private String name = null;

  /**
   * Filled by initLayer; like the other metadata fields, it keeps its default value until
   * initialization succeeds.
   */
  private double pixelSizeX;

  private double pixelSizeY;

  private ImageServiceParameters.PIXEL_TYPE pixelType;

  private int bandCount;

  private String copyrightText;

  /**
   * Built from the caller's options in the constructor; getOptions returns this same object, so
   * edits made through it reach later exports.
   */
  private final ImageServiceParameters serviceParameters;

  public ArcGISImageServiceLayer(String url, ImageServiceParameters options) {
    this(url, options, null, null);
  }

  /**
   * 
   * @param url
   * @param options
   * @param initialExtent
   * @deprecated
   */
  @Deprecated
  public ArcGISImageServiceLayer(String url, ImageServiceParameters options,
      Envelope initialExtent) {
    this(url, options, null, initialExtent);
  }

  private ArcGISImageServiceLayer(String url, ImageServiceParameters options,
      UserCredentials credential, Envelope initialExtent) {
    super(url);
    this.serviceParameters = new ImageServiceParameters(options);
    AuthBase.registerCredentials(url, credential);
    // The extent is used as given; initLayer does not project it.
    setInitialExtent(initialExtent);

    try {
      // If the executor rejects the task, initLayer never runs and no status change is reported.
      ThreadPoolManager.secondaryExecutor.submit(new Runnable() {

        public void run() {
          initLayer();
        }
      });
    } catch (RejectedExecutionException e) {
    }
  }

  public ArcGISImageServiceLayer(String url, ImageServiceParameters options,
      UserCredentials credential) {
    this(url, options, credential, null);
  }

  @Override
  protected void initLayer() {
    if (nativeHandle == 0) {
      // The native handle is created on the executor thread; a 0 result reports INIT_FAILED and
      // fetches nothing.
      nativeHandle = create();
    }
    if (nativeHandle != 0) {
      try {
        ImageServiceInfoTask serviceTask = new ImageServiceInfoTask(getUrl());
        ImageServiceInfo mapServiceInfo = serviceTask.execute();
        this.name = mapServiceInfo.getName();
        this.pixelSizeX = mapServiceInfo.getPixelSizeX();
        this.pixelSizeY = mapServiceInfo.getPixelSizeY();
        this.pixelType = mapServiceInfo.getPixelType();
        this.bandCount = mapServiceInfo.getBandCount();
        this.copyrightText = mapServiceInfo.getCopyrightText();
        MapGeometry fullExtent = mapServiceInfo.getExtent();
        // A missing extent gives a null spatial reference and a null full extent, and both are
        // passed on.
        SpatialReference spaTemp = fullExtent != null ? fullExtent
            .getSpatialReference() : null;
        // The cast needs the extent geometry to be an Envelope; any other type throws, and the
        // catch below reports it as a generic failure.
        Envelope env = fullExtent != null ? (Envelope) fullExtent.getGeometry()
            : null;
        setFullExtent(env);
        setDefaultSpatialReference(spaTemp);
        super.initLayer();
      } catch (Exception e) {
        Log.e("ArcGIS", "url =" + getUrl(), e);
        // Security errors carry their own status code; every other exception reports the fixed
        // code -1002.
        if (e instanceof EsriSecurityException) {
          changeStatus(OnStatusChangedListener.STATUS.fromInt(((EsriSecurityException) e).getCode()));
        } else {
          changeStatus(OnStatusChangedListener.STATUS.fromInt(-1002));
        }
      }
    } else {
      changeStatus(OnStatusChangedListener.STATUS.fromInt(EsriStatusException.INIT_FAILED));
      Log.e("ArcGIS", "initialize fail : " + OnStatusChangedListener.STATUS.fromInt(EsriStatusException.INIT_FAILED));
    }
  }

  @Override
  protected byte[] getImage(int width, int height, Envelope bbox)
      throws Exception {
    byte[] imageData = null;
    ExportImageParams exportImageTaskParams = new ExportImageParams(getUrl());
    ExportImageTask task = new ExportImageTask(exportImageTaskParams);
    // The bounding box and the output image both use the layer's current spatial reference.
    exportImageTaskParams.setBbox(bbox);
    exportImageTaskParams.setBboxSR(getSpatialReference());
    exportImageTaskParams.setWidth(width);
    exportImageTaskParams.setHeight(height);
    // The shared parameter object is passed here, so setter calls made before this point apply to
    // the request.
    exportImageTaskParams.setImageServiceParameters(serviceParameters);
    exportImageTaskParams.setImageSR(getSpatialReference());
    // Blocking request that runs on the caller's thread.
    imageData = task.execute();
    return imageData;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setBandIds(int[] bandIds) {
    // Only updates the shared parameters, so the change applies from the next getImage call.
    serviceParameters.setBandIds(bandIds);
  }

  public int[] getBandIds() {
    return serviceParameters.getBandIds();
  }

  public void setCompressionQuality(int cq) {
    serviceParameters.setCompressionQuality(cq);
  }

  public int getCompressionQuality() {
    return serviceParameters.getCompressionQuality();
  }

  public void setImageFormat(ImageServiceParameters.IMAGE_FORMAT f) {
    serviceParameters.setFormat(f);
  }

  public ImageServiceParameters.IMAGE_FORMAT getImageFormat() {
    return serviceParameters.getFormat();
  }

  public void setInterpolation(ImageServiceParameters.RSP interpolation) {
    serviceParameters.setInterpolation(interpolation);
  }

  public ImageServiceParameters.RSP getInterpolation() {
    return serviceParameters.getInterpolation();
  }

  public void setMosaicRule(MosaicRule mosaicRule) {
    serviceParameters.setMosaicRule(mosaicRule);
  }

  public MosaicRule getMosaicRule() {
    return serviceParameters.getMosaicRule();
  }

  public void setRenderingRule(RasterFunction renderingRule) {
    serviceParameters.setRenderingRule(renderingRule);
  }

  public RasterFunction getRenderingRule() {
    return serviceParameters.getRenderingRule();
  }

  public double getPixelSizeX() {
    return pixelSizeX;
  }

  public double getPixelSizeY() {
    return pixelSizeY;
  }

  public ImageServiceParameters.PIXEL_TYPE getPixelType() {
    return pixelType;
  }

  public int getBandCount() {
    return bandCount;
  }

  public String getCopyrightText() {
    return copyrightText;
  }

  public ImageServiceParameters getOptions() {
    return serviceParameters;
  }
}
