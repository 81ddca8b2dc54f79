/*
 * Fetches map tiles for a tiled service in the background and hands their bytes to a native tile
 * layer. initLayer passes the spatial reference, full extent and TileInfo to nativeInitialize and
 * reports the result as a status change, so setTileInfo has to run before it. requestTile keys
 * each tile by URL hash, level, column and row, and keeps the tile's task in the shared pending
 * map while it runs. The result then goes through PendingTaskListener and TileResultCallback to
 * storeTile. Cancelling a tile or recycling the layer cancels the matching futures and clears
 * pending entries, and failed or cancelled tiles are stored as empty byte arrays.
 */
package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.EsriStatusException;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.executor.ThreadPoolManager;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.map.CallbackListener;

import java.io.InterruptedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;

public abstract class TiledServiceLayer extends TiledLayer {

/**
 * Holder for the tiling scheme that initLayer hands to nativeInitialize: origin, per-level scales
 * and resolutions, level count, DPI and tile size in pixels; the arrays are kept as passed.
 */
public static class TileInfo {
  Point origin;
  double[] scales;
  double[] resolutions;
  int levels;
  int dpi;
  int tileWidth;
  int tileHeight;

  /**
   * The with argument becomes tileWidth and height becomes tileHeight.
   */
  public TileInfo(Point origin, double[] scales, double[] resolutions, int levels,
      int dpi, int with, int height) {
    this.origin = origin;
    this.scales = scales;
    this.resolutions = resolutions;
    this.levels = levels;
    this.dpi = dpi;
    this.tileWidth = with;
    this.tileHeight = height;
  }

  public Point getOrigin() {
    return this.origin;
  }

  public double[] getScales() {
    return scales;
  }

  public double[] getResolutions() {
    return resolutions;
  }

  public int getDPI() {
    return dpi;
  }

  public int getLevels() {
    return levels;
  }

  public int getTileWidth() {
    return tileWidth;
  }

  public int getTileHeight() {
    return tileHeight;
  }
}

/**
 * Read directly by initLayer, which dereferences its origin, so it must be set through setTileInfo
 * before initialization once a spatial reference and a non-empty full extent exist.
 */
TileInfo tileInfo;
@Override
protected long create() {
  return nativeCreateLayer();
}

public TileInfo getTileInfo() {
  return this.tileInfo;
}

protected void setTileInfo(TileInfo ti) {
  this.tileInfo = ti;
}

/**
 * Only chooses which failure status initLayer reports.
 */
protected boolean isBingMap = false;

public TiledServiceLayer(String url) {
  super(url, true);
}

@Override
protected void initLayer() {

  SpatialReference sr = getDefaultSpatialReference();
  // Stays false when the spatial reference is null or the full extent is null or empty, so those
  // cases report a failure status without calling native code.
  boolean status = false;
  if (sr != null) {
    int srid = sr.getID();
    String srtext = sr.getText();
    Envelope env = getFullExtent();
    if (env != null && !env.isEmpty()) {
      status = nativeInitialize(getNativeHandle(), srid, srtext, tileInfo.origin
          .getX(), tileInfo.origin.getY(), env.getXMin(), env.getYMin(),
          env.getXMax(), env.getYMax(), tileInfo.getScales(), tileInfo
              .getResolutions(), tileInfo.getLevels(), tileInfo.getDPI(),
          tileInfo.getTileWidth(), tileInfo.getTileHeight());
    }
  }
  if (status) {
    changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
  } else {
    // Bing layers report the Bing failure code; all others report the ArcGIS tile failure code.
    if (isBingMap)
      changeStatus(OnStatusChangedListener.STATUS.fromInt(EsriStatusException.INIT_FAILED_BING_LAYER));
    else
      changeStatus(OnStatusChangedListener.STATUS.fromInt(EsriStatusException.INIT_FAILED_ARCGIS_TILE_LAYER));
  }
}

/**
 * Called on an executor thread; returned bytes are stored for the tile, while any throwable goes
 * to TileResultCallback.onError.
 */
protected abstract byte[] getTile(int level, int col, int row) throws Exception;

/**
 * Maps each key from buildTileKey to its task; an entry lives from just before submission until
 * the task completes, fails, is cancelled or is rejected.
 */
protected final ConcurrentHashMap<String, Future<?>> pending = new ConcurrentHashMap<String, Future<?>>();

protected void requestTile(final int level, final int col, final int row) {
  final String tileKey = buildTileKey(level, col, row);

  // A tile that already has an entry is not requested again.
  if (pending.containsKey(tileKey)) {
    return;
  }

  // The task is in pending before it can run, so its listener's removal comes after the put. If
  // the executor rejects the task, the tile is not fetched and its entry is removed again.
  FutureTask<Void> t = new FutureTask<Void>(new Runnable() {
      public void run() {
        // The listener removes the key from pending before delivering bytes, so a later
        // requestTile for the same tile can fetch again.
        PendingTaskListener<byte[]> taskListener = new PendingTaskListener<byte[]>(
            tileKey, new TileResultCallback<byte[]>(getUrlHashCode(), level, col, row));
        byte[] b = null;
        try {
          b = getTile(level, col, row);
          // state 1 marks a successfully fetched tile
          taskListener.onCompletion((short) 1, b);
        } catch (Throwable e) {
          // Catching Throwable also routes OutOfMemoryError here, which TileResultCallback answers
          // by requesting the tile again.
          taskListener.onError(e);
        }
      }
    }, null);
  pending.put(tileKey, t);
  try {
    ThreadPoolManager.defaultExecutor.execute(t);
  } catch (RejectedExecutionException e) {
    // The two-argument remove deletes the entry only if it still maps to this task, so a newer
    // task for the same key is left alone.
    pending.remove(tileKey, t);
  }
}


/**
 * Cancels the task with interruption, stores an empty byte array for the tile and drops its
 * pending entry, even when no task was found.
 */
protected void cancelRequest(int level, int col, int row) {
  String tileKey = buildTileKey(level, col, row);
  Future<?> t = pending.get(tileKey);
  try {
    if (t != null) {
      t.cancel(true);
    }
  } catch (NullPointerException npe) {
  }
  storeTile(level, col, row, new byte[0]);
  pending.remove(tileKey);
}

@Override
public void recycle() {
  // Pending fetches are cancelled and interrupted before the parent recycles the layer.
  cancelPendingTasks();
  super.recycle();
}

protected void cancelPendingTasks() {
  if (!pending.isEmpty()) {
    for (Map.Entry<String, Future<?>> ent : pending.entrySet()) {
      Future<?> t = ent.getValue();
      if (t != null)
        t.cancel(true);
    }
    // Cleared after cancelling, so listeners of cancelled tasks that still finish find nothing
    // left to remove.
    pending.clear();
    Log.i("ArcGIS.ThreadPool", "cancelPendingTasks...");
  }
}

/**
 * Connects a task to its callback. It always removes the key from pending first, then passes state
 * 1 results to onCallback and other states to onError with null.
 */
final class PendingTaskListener<V> implements TaskListener<V> {

  public PendingTaskListener(String tileKey, CallbackListener<V> l) {
    this.tileKey = tileKey;
    this.callback = l;
  }

  private final String tileKey;
  private final CallbackListener<V> callback;

  public final void onError(Throwable e) {
    pending.remove(tileKey);
    callback.onError(e);
  }

  public final void onCompletion(short state, V result) {
    pending.remove(tileKey);
    // Keys begin with the URL hash that was current at request time, so results whose key no
    // longer starts with the current hash are dropped; for example, key 42,3.5.7 is ignored when
    // the hash is now 99.
    if (!tileKey.startsWith(String.valueOf(getUrlHashCode()))) {
      return;
    }
    if (state == 1) {
      callback.onCallback(result);
    } else {
      callback.onError(null);
    }
  }
}

/**
 * Stores tile bytes in the native layer for one fixed level, column and row.
 */
final class TileResultCallback<T> implements CallbackListener<T> {

  public TileResultCallback(int urlHashCode, int level, int col, int row) {
    super();
    this.urlHashCode = urlHashCode;
    this.level = level;
    this.row = row;
    this.col = col;
  }

  private int urlHashCode;
  private final int level;
  private final int col;
  private final int row;

  public final void onError(Throwable e) {
    // Interruption, such as from cancel(true), stores an empty tile without logging.
    if (e instanceof InterruptedException
        || e instanceof InterruptedIOException) {
      storeTile(level, col, row, new byte[0]);
    } else if (e instanceof OutOfMemoryError) {
      Log.e("ArcGIS.TileCache", "XXX out of memory:" + level + ","
          + col + "," + row, e);
      // Out of memory is logged and the same tile is requested again through requestTile.
      retryRequest();
    } else {
      storeTile(level, col, row, new byte[0]);
      Log.e("ArcGIS.TileCache", "Exception occur:" + level + "," + col
          + "," + row, e);
    }
  }

  private void retryRequest() {
    // An interrupted thread means the task was cancelled, so no retry is made.
    if (Thread.currentThread().isInterrupted()) {
      return;
    }
    requestTile(level, col, row);
  }

  public final void onCallback(T result) {
    // Bytes from a cancelled, interrupted task are discarded.
    if (Thread.currentThread().isInterrupted()) {
      return;
    }
    // A null result stores nothing and leaves the tile without data.
    if (result != null) {
      try {
        // The cast relies on T being byte[], which holds for the instance built in requestTile.
        byte[] b = (byte[]) result;
        storeTile(level, col, row, b);
      } catch (OutOfMemoryError e) {
        // this might occur on a poor device with limited memory.
        retryRequest();
      }
    }
  }

}

private String buildTileKey(int level, int col, int row) {
  // The key format is hash,level.col.row; for example, hash 42, level 3, column 5 and row 7 give
  // 42,3.5.7.
  StringBuilder sb = new StringBuilder(getUrlHashCode() + "")
      .append(",").append(level).append(".").append(col).append(".")
      .append(row);
  return sb.toString();
}

native long nativeCreateLayer();

final void storeTile(int level, int col, int row, byte[] data) {
  // Skipped while no native layer exists; data must not be null because its length is read.
  if (nativeHandle != 0)
    nativeSetTile(getNativeHandle(), level, col, row, data, data.length);
}

final void setCachePath(String path) {
  if (nativeHandle != 0)
    nativeSetCachePath(nativeHandle, path);

}

native void nativeSetCachePath(long handle, String path);

native boolean nativeInitialize(long handle, int srid, String srtext,
    double origin_x, double origin_y, double envXMin, double envYMin,
    double envXMax, double envYMax, double[] scales, double[] resolutions,
    int levels, int dpi, int tileWidth, int tileHeight);

native void nativeSetTile(long handle, int level, int col, int row,
    byte[] data, int size);


}
