package com.esri.core.internal.http.auth;

import org.codehaus.jackson.JsonFactory;

/**
 * Holds the shared JsonFactory, the one JsonRequest uses.
 */
final class JsonSupport {

  static final JsonFactory jsonFactory = JsonRequest.jsonFactory;

  private JsonSupport() {
  }
}
