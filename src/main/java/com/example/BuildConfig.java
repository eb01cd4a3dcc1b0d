package com.example;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.aistudio.soluhogar.khyz";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String EMAIL_SERVICE_TOKEN = "EMAIL_SERVICE_TOKEN_DEFAULT_VALUE";
  public static final String EMAIL_WEBHOOK_URL = "EMAIL_WEBHOOK_URL_DEFAULT_VALUE";
  public static final String FACEBOOK_APP_ID = "";
  public static final String GOOGLE_WEB_CLIENT_ID = "";
  public static final String MEDIA_UPLOAD_TOKEN = "MEDIA_UPLOAD_TOKEN_DEFAULT_VALUE";
  public static final String MEDIA_UPLOAD_URL = "MEDIA_UPLOAD_URL_DEFAULT_VALUE";
  public static final String PAYMENT_GATEWAY_URL = "PAYMENT_GATEWAY_URL_DEFAULT_VALUE";
  public static final String STRIPE_PUBLISHABLE_KEY = "STRIPE_PUBLISHABLE_KEY_DEFAULT_VALUE";
}
