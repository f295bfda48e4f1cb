package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.model.entity.ClientConfig;
import com.mirovel.mobile.sdk.android.library.model.entity.u2bb;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;

import unnamed.TokenBuilder;
import unnamed.u2bf;
import unnamed.u2cd;

/**
 * Fetches the client config, with the PIN rules, and keeps the last one fetched.
 */
public final class u2ca {

  private final ClientConfigApi api;
  private final u2cb clientProvider;
  private ClientConfig clientConfig;

  public u2ca(MirovelClientConfigModel configModel, u2cb clientProvider) {
    this.clientProvider = clientProvider;
    api = u2bf.createRestAdapter(configModel, u2cd.getClient()).create(ClientConfigApi.class);
  }

  public final void fetchClientConfig(final com.mirovel.mobile.sdk.android.library.handlers.u2cb clientConfigHandler) {
    u2bb client = clientProvider.getClient();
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
