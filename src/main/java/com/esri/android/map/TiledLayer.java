/*
 * Gives a tiled map layer brightness, contrast and gamma settings, tile clearing and its current
 * level of detail, each handled by a native method called with the layer's nativeHandle. Every
 * public method first checks that the handle is non-zero. Without it, getters return NaN, setters
 * and clearTiles do nothing, and getCurrentLevel returns -1, which it also returns when no map
 * surface is attached.
 */
package com.esri.android.map;

public abstract class TiledLayer
extends Layer {
    /**
     * The secure-protocol flag goes to the Layer constructor before the URL is set.
     */
    public TiledLayer(String dlliURL, boolean allowSecureProtocol) {
        super(allowSecureProtocol);
        this.setUrl(dlliURL);
    }

    public float getBrightness() {
        if (this.nativeHandle != 0) {
            return this.nativeGetBrightness(this.nativeHandle);
        }
        return Float.NaN;
    }

    public void setBrightness(float brightness) {
        if (this.nativeHandle != 0) {
            this.nativeSetBrightness(this.nativeHandle, brightness);
        }
    }

    public float getContrast() {
        if (this.nativeHandle != 0) {
            return this.nativeGetContrast(this.nativeHandle);
        }
        return Float.NaN;
    }

    public void setContrast(float contrast) {
        if (this.nativeHandle != 0) {
            this.nativeSetContrast(this.nativeHandle, contrast);
        }
    }

    public float getGamma() {
        if (this.nativeHandle != 0) {
            return this.nativeGetGamma(this.nativeHandle);
        }
        return Float.NaN;
    }

    public void setGamma(float gamma) {
        if (this.nativeHandle != 0) {
            this.nativeSetGamma(this.nativeHandle, gamma);
        }
    }

    public void clearTiles() {
        if (this.nativeHandle != 0) {
            this.clearTiles(this.nativeHandle);
        }
    }

    public int getCurrentLevel() {
        if (this.nativeHandle != 0 && this.mapSurface != null) {
            // The level is computed natively from the map surface's current resolution.
            return this.nativeComputeLOD(this.nativeHandle, this.mapSurface.getResolution());
        }
        return -1;
    }

    native void clearTiles(long handle);

    native void nativeSetBrightness(long handle, float brightness);

    native float nativeGetBrightness(long handle);

    native void nativeSetContrast(long handle, float contrast);

    native float nativeGetContrast(long handle);

    native void nativeSetGamma(long handle, float gamma);

    native float nativeGetGamma(long handle);

    native int nativeComputeLOD(long handle, double resolution);
}
