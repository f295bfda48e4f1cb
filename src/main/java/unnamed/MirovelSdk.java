/*
 * Holds one shared set of SDK services and builds Retrofit REST adapters for the SDK's calls. init
 * must run before any static getter, because each getter reads the single instance field, which
 * stays null until then. A second init call keeps the first instance and ignores its arguments. Of
 * the two adapter factories, one uses a given converter against the resource base URL. The other
 * targets the base URL and adds three app-identifying headers to each request, their names built
 * by decodeHeader from HEADER_DATA.
 */
package unnamed;

import android.content.Context;

import com.mirovel.mobile.sdk.android.library.model.AuthenticationRequestHandler;
import com.mirovel.mobile.sdk.android.library.model.AuthorizationFlow;
import com.mirovel.mobile.sdk.android.library.model.ClientConfigManager;
import com.mirovel.mobile.sdk.android.library.model.ClientManager;
import com.mirovel.mobile.sdk.android.library.model.EnrollmentClient;
import com.mirovel.mobile.sdk.android.library.model.JwtValidator;
import com.mirovel.mobile.sdk.android.library.model.MirovelClientConfigModel;
import com.mirovel.mobile.sdk.android.library.model.TokenRepository;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.Converter;

public final class MirovelSdk {

  /**
   * decodeHeader reads these bytes as steps: each byte after the chosen start adds to the running
   * character value.
   */
  private static final byte[] HEADER_DATA = {77, 83, -4, 22, -33, 44, 41, 1, 12, 12, 15, 5, -50, 30, 57,
      10, -57, 51, 25, 23, 11, 0, 16, 9, -33, 44, 41, 1, 12, 12, 15, 5, -50, 30, 57, 10, -57, 38, 37, 11,
      19, 16, -1, 7, 13, 6, 23, -33, 44, 41, 1, 12, 12, 15, 5, -50, 30, 57, 10, -57, 45, 38, -1, 29, -4,
      19, 13, 5};
  /**
   * headerSeed & 0x37 is the start offset of the second header name, so changing this value
   * changes that name; 92 & 0x37 gives 20.
   */
  private static int headerSeed = 92;

  /**
   * Set once by init; each getter dereferences it, so a call before init throws
   * NullPointerException.
   */
  private static MirovelSdk instance;
  private ClientManager clientManager;
  private TokenRepository tokenRepository;
  private EnrollmentClient enrollmentClient;
  private AuthenticationRequestHandler authenticationRequestHandler;
  private AuthorizationFlow authorizationFlow;
  private ClientConfigManager clientConfigManager;
  private JwtValidator jwtValidator;

  /**
   * This public constructor leaves every service field null; only the private constructor that
   * init uses fills them.
   */
  public MirovelSdk() {
  }

  /**
   * Takes its endpoint from getResourceBaseUrl, uses the given converter and BASIC logging, and
   * adds no headers.
   */
  public static RestAdapter createRestAdapter(MirovelClientConfigModel mirovelClientConfigModel,
      OkClient okClient, Converter converter) {
    return new RestAdapter.Builder()
        .setClient(okClient)
        .setEndpoint(mirovelClientConfigModel.getResourceBaseUrl())
        .setConverter(converter)
        .setLogLevel(RestAdapter.LogLevel.BASIC)
        .build();
  }

  /**
   * The config model is final so the anonymous interceptor can read it on each request; the
   * converter is Retrofit's default.
   */
  public static RestAdapter createRestAdapter(final MirovelClientConfigModel mirovelClientConfigModel,
      OkClient okClient) {
    return new RestAdapter.Builder()
        .setClient(okClient)
        .setEndpoint(mirovelClientConfigModel.getBaseUrl())
        .setLogLevel(RestAdapter.LogLevel.BASIC)
        .setRequestInterceptor(new RequestInterceptor() {
          // The values are read from the config model when each request is made, in the order
          // platform, identifier, version.
          @Override public void intercept(RequestFacade request) {
            request.addHeader(decodeHeader(HEADER_DATA[5] - 1, HEADER_DATA[21], HEADER_DATA[7]).intern(),
                mirovelClientConfigModel.getAppPlatform());
            int offset = headerSeed & 0x37;
            byte start = HEADER_DATA[21];
            request.addHeader(decodeHeader(offset, start, start + 3).intern(),
                mirovelClientConfigModel.getAppIdentifier());
            // The same byte is passed as the start offset, the first character and the length key.
            byte key = HEADER_DATA[21];
            request.addHeader(decodeHeader(key, key, key).intern(),
                mirovelClientConfigModel.getAppVersion());
          }
        })
        .build();
  }

  // Decodes an obfuscated header name from HEADER_DATA
  private static String decodeHeader(int offset, int start, int length) {
    byte[] data = HEADER_DATA;
    int position = 0;
    // The first character is 4 * start + 88, and the output holds length + 21 characters.
    int value = 4 * start + 88;
    offset += 4;
    length += 21;
    byte[] out = new byte[length];
    length--;
    while (true) {
      out[position] = (byte) value;
      if (position == length) {
        // new String(bytes, 0) takes each byte as a char with high byte 0, so negative bytes
        // become chars 128 to 255.
        return new String(out, 0);
      }
      int step = data[offset];
      position++;
      offset++;
      // Each next character is the previous one plus data[offset] minus 10.
      value = value + step - 10;
    }
  }

  /**
   * Services are built in dependency order: each constructor takes services made above it, so
   * moving a line up passes a null field.
   */
  private MirovelSdk(MirovelClientConfigModel mirovelClientConfigModel, Context context) {
    jwtValidator = new JwtValidator(mirovelClientConfigModel, context);
    clientManager = new ClientManager(jwtValidator, mirovelClientConfigModel, context);
    tokenRepository = new TokenRepository(mirovelClientConfigModel, jwtValidator, context);
    clientConfigManager = new ClientConfigManager(mirovelClientConfigModel, clientManager);
    authorizationFlow = new AuthorizationFlow(tokenRepository, clientManager, mirovelClientConfigModel,
        clientConfigManager);
    enrollmentClient = new EnrollmentClient(mirovelClientConfigModel, clientManager, tokenRepository,
        authorizationFlow, context);
    authenticationRequestHandler = new AuthenticationRequestHandler(mirovelClientConfigModel, tokenRepository, clientManager,
        enrollmentClient);
  }

  /**
   * Later calls leave the first instance and its config in place.
   */
  public static void init(MirovelClientConfigModel mirovelClientConfigModel, Context context) {
    if (instance == null) {
      instance = new MirovelSdk(mirovelClientConfigModel, context);
    }
  }

  public static ClientManager getClientManager() {
    return instance.clientManager;
  }

  public static TokenRepository getTokenRepository() {
    return instance.tokenRepository;
  }

  public static EnrollmentClient getEnrollmentClient() {
    return instance.enrollmentClient;
  }

  public static AuthenticationRequestHandler getAuthenticationRequestHandler() {
    return instance.authenticationRequestHandler;
  }

  public static AuthorizationFlow getAuthorizationFlow() {
    return instance.authorizationFlow;
  }

  public static ClientConfigManager getClientConfigManager() {
    return instance.clientConfigManager;
  }

  public static JwtValidator getJwtValidator() {
    return instance.jwtValidator;
  }
}
