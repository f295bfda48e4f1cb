/*
 * Holds the shared test server and its pinning key store, made on the first startSdk and reused by
 * every later test in the run. Before each test it empties both singletons' instance fields by
 * reflection, then initializes the pinned client and then the SDK from one config. It also resets
 * Example's pin, newPin and confirm values and its dialogs.
 */
package com.mirovel.mobile.sdk.android.library.model;

import static org.junit.Assert.assertEquals;
import standin.SignInServer;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;

import java.lang.reflect.Field;
import java.util.Collections;

import org.robolectric.RuntimeEnvironment;

import unnamed.MirovelSdk;
import unnamed.PinnedClient;

/**
 * Starts the SDK as the example app does, against one stand-in server for the whole run.
 */
final class StandIn {

  static SignInServer server;
  static byte[] keyStore;

  /**
   * A fresh SDK: the process-wide holders are emptied first, since each test has new storage.
   */
  static void startSdk() throws Exception {
    // Only the first call creates the server, so anything it records, such as enrolled clients,
    // carries over into later tests.
    if (server == null) {
      server = new SignInServer(Example.APP_SECRET, Example.SCOPES);
      keyStore = server.pinningKeyStore();
    }
    empty(PinnedClient.class);
    empty(MirovelSdk.class);
    Context context = RuntimeEnvironment.getApplication();
    MirovelClientConfigModel config = Example.config(server, keyStore);
    PinnedClient.init(Example.keyStoreResources(context, keyStore), config);
    MirovelSdk.init(config, context);
    Example.pin = "1234";
    Example.newPin = "1234";
    Example.confirm = true;
    Example.handInDialogs();
  }

  static void empty(Class<?> holder) throws ReflectiveOperationException {
    Field instance = holder.getDeclaredField("instance");
    instance.setAccessible(true);
    // The null target works because the field is static. getDeclaredField throws when the class
    // has no field named instance.
    instance.set(null, null);
  }

  static void signIn(String... scopes) throws Exception {
    assertEquals(Collections.singletonList("authorizationSuccess"), Example.calls(calls -> MirovelSdk.getAuthorizationFlow()
        .authorize(scopes, Example.recorder(MirovelAuthorizationHandler.class, calls), Example.browser(keyStore))));
  }
}
