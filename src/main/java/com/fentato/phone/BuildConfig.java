package com.fentato.phone;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fentato.phone";
  public static final String BUILD_TYPE = "release";
  /** Indirizzo del backend (URL base del server API). */
  public static final String API_BASE_URL = "http://127.0.0.1:8080/";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "0.1.9";
}
