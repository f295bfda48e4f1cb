/*
 * Builds one Retrofit service over the pinned HTTP client in the constructor, then on each fetch
 * takes the current client id and secret from ClientManager and sends them through TokenBuilder as
 * the Authorization header. The success callback stores the parsed config in a field before
 * calling the handler, so getClientConfig already returns the new value inside
 * clientConfigSuccess. A failed fetch leaves the earlier config in place. A registered client is a
 * precondition, since fetchClientConfig calls methods on whatever getClient returns.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.ClientConfigHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientConfig;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;

import unnamed.MirovelSdk;
import unnamed.PinnedClient;
import unnamed.TokenBuilder;

/**
 * Fetches the client config, with the PIN rules, and keeps the last one fetched.
 */
public final class ClientConfigManager {

  private final ClientConfigApi api;
  private final ClientManager clientProvider;
  /**
   * Null until the first successful fetch, and each later success overwrites it.
   */
  private ClientConfig clientConfig;

  public ClientConfigManager(MirovelClientConfigModel configModel, ClientManager clientProvider) {
    this.clientProvider = clientProvider;
    api = MirovelSdk.createRestAdapter(configModel, PinnedClient.getClient()).create(ClientConfigApi.class);
  }

  public final void fetchClientConfig(final ClientConfigHandler clientConfigHandler) {
    ClientCredentials client = clientProvider.getClient();
    String basicAuth = new TokenBuilder().setName(client.getClientId()).setValue(client.getClientSecret()).build();
    api.requestClientConfig(basicAuth, new Callback<ClientConfig>() {
      @Override
      public final void success(ClientConfig config, Response response) {
        clientConfig = config;
        clientConfigHandler.clientConfigSuccess();
      }

      @Override
      public final void failure(RetrofitError error) {
        clientConfigHandler.clientConfigError();
      }
    });
  }

  public final ClientConfig getClientConfig() {
    return clientConfig;
  }

  interface ClientConfigApi {
    @GET("/oauth/client/config")
    void requestClientConfig(@Header("Authorization") String basicAuth, Callback<ClientConfig> callback);
  }
}
