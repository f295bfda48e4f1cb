/*
 * A plain mutable holder with one getter and one setter per field and no checks, so setters store
 * nulls, empty strings and negative numbers exactly as given. A field that is never set keeps the
 * Java default: null for strings, false for booleans and zero for ints. An unset timeout therefore
 * stays zero. The model is passed whole to MirovelSdk.createRestAdapter by both managers.
 * ClientManager reads the app secret and device name from it during registration.
 */
package com.mirovel.mobile.sdk.android.library.model;

/**
 * The app's settings for the SDK. getCertificatePinningKeyStore is the raw resource id of the
 * pinning keystore, and getKeyStoreHash its digest as CryptoUtil.digestHex gives it. The HTTP
 * client timeout is in milliseconds; zero or less takes the default.
 */
public final class MirovelClientConfigModel {

  private String baseUrl;
  private String resourceBaseUrl;
  private String appPlatform;
  private String appIdentifier;
  private String appVersion;
  /**
   * ClientManager signs the server's OCRA challenge with this value through OcraHelper.generate
   * while registering a client.
   */
  private String appSecret;
  /**
   * Sent as the device_name form field alongside the signed challenge answer during registration.
   */
  private String deviceName;
  private String appScheme;
  /**
   * Read through shouldGetIdToken rather than a getter named after the field.
   */
  private boolean getIdToken;
  private int maxPinFailures;
  /**
   * Read through shouldStoreCookies, and like every boolean here it is false until set.
   */
  private boolean storeCookies;
  private int httpClientTimeout;
  /**
   * An int resource id that stays zero until setCertificatePinningKeyStore is called.
   */
  private int certificatePinningKeyStore;
  private String keyStoreHash;

  public String getBaseUrl() {
    return baseUrl;
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public String getResourceBaseUrl() {
    return resourceBaseUrl;
  }

  public void setResourceBaseUrl(String resourceBaseUrl) {
    this.resourceBaseUrl = resourceBaseUrl;
  }

  public String getAppPlatform() {
    return appPlatform;
  }

  public void setAppPlatform(String appPlatform) {
    this.appPlatform = appPlatform;
  }

  public String getAppIdentifier() {
    return appIdentifier;
  }

  public void setAppIdentifier(String appIdentifier) {
    this.appIdentifier = appIdentifier;
  }

  public String getAppVersion() {
    return appVersion;
  }

  public void setAppVersion(String appVersion) {
    this.appVersion = appVersion;
  }

  public String getAppSecret() {
    return appSecret;
  }

  public void setAppSecret(String appSecret) {
    this.appSecret = appSecret;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }

  public String getAppScheme() {
    return appScheme;
  }

  public void setAppScheme(String appScheme) {
    this.appScheme = appScheme;
  }

  public boolean shouldGetIdToken() {
    return getIdToken;
  }

  public void setGetIdToken(boolean getIdToken) {
    this.getIdToken = getIdToken;
  }

  public int getMaxPinFailures() {
    return maxPinFailures;
  }

  public void setMaxPinFailures(int maxPinFailures) {
    this.maxPinFailures = maxPinFailures;
  }

  public boolean shouldStoreCookies() {
    return storeCookies;
  }

  public void setStoreCookies(boolean storeCookies) {
    this.storeCookies = storeCookies;
  }

  public int getHttpClientTimeout() {
    return httpClientTimeout;
  }

  public void setHttpClientTimeout(int httpClientTimeout) {
    this.httpClientTimeout = httpClientTimeout;
  }

  public int getCertificatePinningKeyStore() {
    return certificatePinningKeyStore;
  }

  public void setCertificatePinningKeyStore(int certificatePinningKeyStore) {
    this.certificatePinningKeyStore = certificatePinningKeyStore;
  }

  public String getKeyStoreHash() {
    return keyStoreHash;
  }

  public void setKeyStoreHash(String keyStoreHash) {
    this.keyStoreHash = keyStoreHash;
  }
}
