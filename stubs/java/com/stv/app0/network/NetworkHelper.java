package com.stv.app0.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Stand-in (stubs/, see the README) for the network library's request helper that
 * network.repository.VpnServerListRepositiory calls. It runs the Retrofit call and tells the
 * listener on the main thread: onSuccess with the body of a successful answer; otherwise onError
 * with the error body parsed into the given error type, or, when there is no body to parse (no
 * answer, an empty or unreadable body), an error-type object whose "message" is the failure's
 * message.
 */
public class NetworkHelper {

    private static final int REQUEST_TYPE = 0;

    public static <T> void executeRequest(Context context, Call<T> call, OnNetworkListener listener,
                                          Class<?> errorType) {
        Handler main = new Handler(Looper.getMainLooper());
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful()) {
                    T body = response.body();
                    main.post(() -> listener.onSuccess(REQUEST_TYPE, body));
                } else {
                    Object error = parseError(response.errorBody(), errorType,
                            "HTTP " + response.code() + " " + response.message());
                    main.post(() -> listener.onError(REQUEST_TYPE, error));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                Object error = withMessage(errorType, t.getMessage());
                main.post(() -> listener.onError(REQUEST_TYPE, error));
            }
        });
    }

    private static Object parseError(ResponseBody body, Class<?> errorType, String fallback) {
        try {
            String text = body == null ? "" : body.string();
            Object error = text.trim().isEmpty() ? null : new Gson().fromJson(text, errorType);
            return error != null ? error : withMessage(errorType, fallback);
        } catch (Exception e) {
            return withMessage(errorType, fallback);
        }
    }

    private static Object withMessage(Class<?> errorType, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("message", message);
        return new Gson().fromJson(json, errorType);
    }
}
