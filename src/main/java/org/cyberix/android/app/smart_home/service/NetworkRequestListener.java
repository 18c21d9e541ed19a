/*
 * Reports that a network request finished, or that it failed with an error message string.
 */
package org.cyberix.android.app.smart_home.service;

public interface NetworkRequestListener {
  void onCompleted();

  void onError(String e);
}
