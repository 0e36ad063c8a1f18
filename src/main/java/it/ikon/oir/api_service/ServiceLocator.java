/*
 * Builds one Retrofit ApiService the first time getService runs and returns that same instance
 * afterwards. Because the method is synchronized, two threads cannot build it twice. It reads the
 * base URL from a string resource through OirApplication, so the application's onCreate must
 * already have run.
 */
package it.ikon.oir.api_service;

import androidx.core.content.ContextCompat;

import com.google.gson.GsonBuilder;

import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import io.reactivex.rxjava3.schedulers.Schedulers;

import it.ikon.oir.OirApplication;
import it.ikon.oir.R;
import it.ikon.oir.models.UnloadOperation;
import it.ikon.oir.utils.OperationJsonAdapter;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the back end's client once, against the server_url setting.
 */
public class ServiceLocator {

    private static ApiService service;

    public static synchronized ApiService getService() {
        if (service == null) {
            // Retrofit rejects a base URL whose path does not end in a slash, so server_url needs
            // one. Gson gets a custom adapter for UnloadOperation.
            service = new Retrofit.Builder()
                    .baseUrl(OirApplication.getInstance().getString(R.string.server_url))
                    // Android's own default, named so that callbacks reach the main thread on any host.
                    .callbackExecutor(ContextCompat.getMainExecutor(OirApplication.getInstance()))
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                            .registerTypeAdapter(UnloadOperation.class, new OperationJsonAdapter())
                            .create()))
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
                    .build()
                    .create(ApiService.class);
        }
        return service;
    }
}
