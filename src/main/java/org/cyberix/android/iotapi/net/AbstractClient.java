/*
 * Builds a Retrofit service for the interface type a subclass passes in, pointed at the server URL
 * from IAuthIot. The constructor picks one of four OkHttp setups by that interface: login, token
 * refresh, token revoke, or a default for every other API. Default calls carry a Bearer access
 * token and add a language query parameter to GET requests. On HTTP 401 the default setup
 * synchronously refreshes the tokens through RefreshTokenClient, saves them and retries once.
 * Subclasses call through the protected client field, and JSON is parsed by a lenient Gson with a
 * custom UserInfo deserializer.
 */
package org.cyberix.android.iotapi.net;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.cyberix.android.iotapi.entity.account.AuthUserEntity;
import org.cyberix.android.iotapi.entity.account.HouseAccess;
import org.cyberix.android.iotapi.entity.account.UserInfo;
import org.cyberix.android.iotapi.interfaces.IAuthIot;
import org.cyberix.android.iotapi.net.utils.Utils;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import timber.log.Timber;

public abstract class AbstractClient<T> {
    private static final String TAG = "CyberixHttpClient";
    private static final String clientSecret = "password";
    /**
     * Set per instance from Utils when the client is built; the interceptors read tokens from it
     * on each request, so a token saved later applies without rebuilding the client.
     */
    private IAuthIot mAuthIOT = Utils.getAuthIOT();
    /**
     * Retrofit-generated implementation of T; subclasses forward their calls to it.
     */
    protected T client;

    public AbstractClient(Class<T> clazz) {
        Timber.tag(TAG).i("mAuthIOT " + mAuthIOT.getServerUrl());
        // Compares the exact class: IAuthUser gets Basic client credentials, IRefreshToken gets
        // Basic credentials with a 200-only check, IRevokeToken gets Bearer with a 400 check, and
        // any other interface gets the default Bearer client with refresh.
        OkHttpClient httpClient = IAuthUser.class.equals(clazz) ? getAuthHttpClient() :
                            IRefreshToken.class.equals(clazz) ? getRefreshHttpClient() :
                                IRevokeToken.class.equals(clazz) ? getRevokeHttpClient() : getDefaultHttpClient();

        // Lenient mode accepts JSON that strict Gson rejects. The hierarchy adapter also covers
        // subclasses of UserInfo. Complex map keys are written as arrays instead of their
        // toString.
        Gson gson = new GsonBuilder()
                .enableComplexMapKeySerialization()
                .registerTypeHierarchyAdapter(UserInfo.class, new UserInfoDeserializer())
                .setLenient()
                .create();
        // Converters are tried in order, so the scalars converter handles String and primitive
        // bodies before Gson sees them. The RxJava2 adapter lets service methods return
        // Observable, Single or Completable. Retrofit throws IllegalArgumentException if the base
        // URL has a path that does not end in a slash.
        Retrofit retrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(mAuthIOT.getServerUrl())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        // Retrofit accepts only interfaces here, so T must be a service interface.
        this.client = retrofit.create(clazz);
    }

    /**
     * Adds Basic client credentials to login-related requests, except those where users/firebase
     * appears in Request.toString(), which includes the URL; those go out without an Authorization
     * header.
     */
    private OkHttpClient getAuthHttpClient() {
        return getBaseHttpClientBuilder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    Timber.tag("AuthHttpClient").i("intercept: %s", request.toString());
                    Request.Builder newRequest = request.newBuilder();
                    if (!request.toString().contains("users/firebase")) {
                        newRequest.header("Authorization", getBasicString());
                    }

                    return chain.proceed(newRequest.build());
                }).build();
    }

    /**
     * Used for every API other than login, refresh and revoke: 401 triggers a refresh and one
     * retry, 403 and 404 become IOExceptions, and other codes pass through.
     */
    private OkHttpClient getDefaultHttpClient() {
        return getBaseHttpClientBuilder()
                .addInterceptor(chain -> {
                    Request request = chain.request();


                    Request.Builder newRequest = request.newBuilder();
                    // Reads the token from mAuthIOT on each request, so a token saved by a refresh
                    // on another call is picked up.
                    newRequest.header("Authorization", getBearerString(mAuthIOT.getAuthToken()));
                    HttpUrl newUrl;
                    HttpUrl.Builder urlBuilder = request.url().newBuilder();
                    // Only GET gains language=<default locale language>; for example, a GET to
                    // devices becomes devices?language=en on an English locale. Other methods keep
                    // their URL as it was.
                    if ("GET".equals(request.method())) {
                         newUrl = urlBuilder
                                .addQueryParameter("language", Locale.getDefault().getLanguage())
                                .build();
                    } else {
                        newUrl = urlBuilder.build();
                    }

                    // Calling url() on the builder keeps the adjusted URL in newRequest, so the
                    // retry after a refresh reuses it.
                    Response response = chain.proceed(newRequest.url(newUrl).build());
                    // The refresh runs inline on the OkHttp call thread; blockingSingle waits for
                    // it and rethrows its error, so a failed refresh fails the original call.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == response.code()) {
                        String refreshToken = mAuthIOT.getRefreshToken();
                        Timber.tag(TAG).i("refreshing access_token");

                        // With no refresh token, recovery is impossible: the response is closed
                        // and the IOException message is IotError.REFRESH followed by ": 401".
                        if (refreshToken.isEmpty()) {
                            Timber.tag(TAG).i("Unauthorized error");
                            response.close();
                            throw new IOException(IotError.REFRESH + ": " + response.code());
                        }

                        // send request with latest refresh_token to refresh access_token
                        AuthUserEntity authEnt = new RefreshTokenClient().refreshToken(refreshToken)
                                .blockingSingle();

                        // save the new tokens
                        Timber.tag(TAG).i("newAuth new access_token received");
                        // Saving both tokens here means later requests read the new access token
                        // from mAuthIOT; the retry below sets it directly on the header.
                        mAuthIOT.setRefreshToken(authEnt.refresh_token);
                        mAuthIOT.setNewAuthToken(authEnt.access_token);

                        // Close to release connection (must be done before further request)
                        response.close();

                        // retry request with updated access_token
                        newRequest.header("Authorization", getBearerString(authEnt.access_token));
                        // Only one retry is made: if this attempt also returns 401, that response
                        // reaches the caller as is, with no second refresh.
                        response = chain.proceed(newRequest.build());
                    } else if (HttpURLConnection.HTTP_FORBIDDEN == response.code()) {
                        // Without a body the exception message is just "403"; with a body it is
                        // the body text.
                        String messageStr = String.valueOf(HttpURLConnection.HTTP_FORBIDDEN);
                        if (response.body() != null) {
                            messageStr = response.body().string();
                            Timber.tag(TAG).i("HTTP_FORBIDDEN message.. " + messageStr + " ");
                            if (messageStr.contains("User has no rights to house")) {
                                Timber.tag(TAG).i("clear current house");
                            }
                        }
                        throw new IOException(messageStr);
                    } else if (HttpURLConnection.HTTP_NOT_FOUND == response.code()) {
                        // A 404 becomes an IOException carrying the body text, or the HTTP status
                        // message when there is no body.
                        if (response.body() != null) {
                            throw new IOException(response.body().string());
                        } else {
                            throw new IOException(response.message());
                        }
                    }
                    // Every other status, including 5xx, goes to Retrofit unchanged for the caller
                    // to handle.
                    return response;
                }).build();
    }

    /**
     * Returns an OkHttp client specially customized for refresh_token requests.
     */
    private OkHttpClient getRefreshHttpClient() {
        // Even 201 or 204 counts as failure here: anything but 200 closes the response and throws
        // an IOException whose message is IotError.REFRESH_TRYING, a colon and the code.
        return getBaseHttpClientBuilder()
                .addInterceptor(chain -> {
                    Request.Builder newRequest = chain.request().newBuilder();
                    newRequest.header("Authorization", getBasicString());
                    Response response = chain.proceed(newRequest.build());

                    if (HttpURLConnection.HTTP_OK != response.code()) {
                        response.close();
                        throw new IOException(IotError.REFRESH_TRYING + ": " + response.code());
                    }
                    return response;
                }).build();
    }

    /**
     * Sends the current Bearer token; only 400 becomes an IOException with the message "400", and
     * every other code passes through.
     */
    private OkHttpClient getRevokeHttpClient() {
        return getBaseHttpClientBuilder()
                .addInterceptor(chain -> {
                    Request.Builder newRequest = chain.request().newBuilder();

                    newRequest.header("Authorization", getBearerString(mAuthIOT.getAuthToken()));
                    Response response = chain.proceed(newRequest.build());

                    if (HttpURLConnection.HTTP_BAD_REQUEST == response.code()) {
                        response.close();
                        throw new IOException(String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST));
                    }
                    return response;
                }).build();
    }

    /**
     * Shared base for all four setups: 20-second connect and read timeouts plus a logging
     * interceptor at level NONE, so it logs nothing. Each setup then adds its own interceptor
     * after it.
     */
    private static OkHttpClient.Builder getBaseHttpClientBuilder() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        return getUnsafeOkHttpClient()
                .connectTimeout(20000, TimeUnit.MILLISECONDS)
                .readTimeout(20000, TimeUnit.MILLISECONDS)
                .addInterceptor(logging);

    }

    /**
     * Joins the client id and the class's fixed secret with a colon and Base64-encodes the result
     * with NO_WRAP, so no newline ends up in the header value. The method is static, so it reads
     * Utils.getAuthIOT() on each call instead of the instance field.
     */
    private static String getBasicString() {
        Timber.tag(TAG).i("clientId %s", Utils.getAuthIOT().getClientId());
        String authString = Utils.getAuthIOT().getClientId() + ":" + clientSecret;
        byte[] authEncBytes = Base64.encode(authString.getBytes(), Base64.NO_WRAP);
        return "Basic " + new String(authEncBytes);
    }

    private static String getBearerString(String accessToken) {
        return "Bearer " + accessToken;
    }

    // Base builder with the platform's default certificate and host name checks
    static OkHttpClient.Builder getUnsafeOkHttpClient() {
        // Returns a new builder on each call, so the clients built from it share no interceptors
        // or settings.
        return new OkHttpClient.Builder()
                .connectTimeout(20000, TimeUnit.MILLISECONDS)
                .readTimeout(20000, TimeUnit.MILLISECONDS);
    }

    /**
     * Builds UserInfo, looping over all house IDs to extract the house accesses
     * of owners and editors.
     */
    static class UserInfoDeserializer implements JsonDeserializer<UserInfo> {
        /**
         * Requires id, name, houseIds, role and access to be present. JsonObject.get returns null
         * for a missing key, so the lookups below then throw NullPointerException. Only platforms
         * is optional.
         */
        @Override
        public UserInfo deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
                throws JsonParseException {
            final JsonObject jsonObject = json.getAsJsonObject();
            final UserInfo info = new UserInfo();
            info.id = getValueString(jsonObject, "id");
            info.name = getValueString(jsonObject, "name");
            info.username = getValueString(jsonObject, "name");
            info.surname = getValueString(jsonObject, "name");
            info.phone = getValueString(jsonObject, "name");
            info.patronymic = getValueString(jsonObject, "name");
            info.email = getValueString(jsonObject, "name");

            // Arrays.asList returns a fixed-size list backed by the array, so adding or removing
            // house ids later throws.
            info.houseIds = Arrays.asList(context.deserialize(jsonObject.get("houseIds").getAsJsonArray(), String[].class));
            info.role = UserInfo.Role.valueOfIgnoreCase(jsonObject.get("role").getAsString());
            info.houseAccesses = new ArrayList<>();
            // Each house id must have an entry under access. Only the exact, case-sensitive levels
            // OWNER and EDITOR create a HouseAccess. For example, ids a and b with levels OWNER
            // and any other level yield a single access, for a.
            for (final String houseId : info.houseIds) {
                // A house id with no entry under access makes get return null, and getAsJsonObject
                // then throws NullPointerException.
                final JsonObject accessObject = jsonObject.get("access").getAsJsonObject().get(houseId).getAsJsonObject();
                final String title = getValueString(accessObject, "title");
                final String level = getValueString(accessObject, "level");
                if ("OWNER".equals(level) || "EDITOR".equals(level)) {
                    info.houseAccesses.add(new HouseAccess(houseId, title));
                }
            }

            info.platforms = new ArrayList<>();
            // If platforms is missing or JSON null, the empty list set just above is kept.
            if (jsonObject.has("platforms") && jsonObject.get("platforms") != null
                    && !jsonObject.get("platforms").isJsonNull()) {

                info.platforms = Arrays.asList(context.deserialize(jsonObject.get("platforms").getAsJsonArray(), String[].class));
            }

            return info;
        }

        /**
         * Maps a JSON null to an empty string. A missing key is not covered: get returns null, so
         * isJsonNull throws NullPointerException.
         */
        private String getValueString(JsonObject json, String key) {
            if (json.get(key).isJsonNull()) {
                return "";
            } else {
                return json.get(key).getAsString();
            }
        }
    }
}
