package com.esri.core.io;

/**
 * An error that carries a code and a description.
 */
public interface EsriErrorCode {

	int getCode();

	String getDescription();
}
