package net.dalrilin.notification.utils;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit instance that every screen and the background check share. The system property
 * "net.dalrilin.notification.url" points it at another server than Config.URL_MAIN_WEB.
 */
public class NetworkClient {
    private static Retrofit retrofit;

    public static Retrofit getRetrofitGson() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("net.dalrilin.notification.url", Config.URL_MAIN_WEB))
                    .addConverterFactory(GsonConverterFactory.create())
                    // Callbacks touch views and show toasts, so they run on the main thread.
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .build();
        }
        return retrofit;
    }
}
