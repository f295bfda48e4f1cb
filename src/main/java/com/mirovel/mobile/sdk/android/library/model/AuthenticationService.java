/*
 * Declares three asynchronous Retrofit calls that each report through a Callback<Response>. One is
 * a GET of a transaction's data by path id, with the client id as a query parameter; the other two
 * are form-encoded POSTs to the same answer path.
 */
package com.mirovel.mobile.sdk.android.library.model;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

interface AuthenticationService {
  @GET("/oauth/authenticate/transaction/{transaction_id}/data")
  void fetchAuthenticationMessage(@Path("transaction_id") String transactionId, @Query("client_id") String clientId, Callback<Response> callback);

  @POST("/oauth/authenticate/transaction/{transactionId}/answer")
  @FormUrlEncoded
  void answerAuthenticationRequest(@Path("transactionId") String transactionId, @Field("token") String token, @Field("authenticated") boolean authenticated, Callback<Response> callback);

  /**
   * Same path as the plain answer, adding a refreshToken form field next to token and
   * authenticated.
   */
  @POST("/oauth/authenticate/transaction/{transactionId}/answer")
  @FormUrlEncoded
  void answerAuthenticationRequestWithPin(
      @Path("transactionId") String transactionId,
      @Field("token") String token,
      @Field("refreshToken") String refreshToken,
      @Field("authenticated") boolean authenticated,
      Callback<Response> callback);
}
