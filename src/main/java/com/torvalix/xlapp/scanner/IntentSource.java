/*
 * Four named constants for where a scanner intent came from, including NONE.
 */
package com.torvalix.xlapp.scanner;

public enum IntentSource {
  NATIVE_APP_INTENT,
  PRODUCT_SEARCH_LINK,
  ZXING_LINK,
  NONE,
}
