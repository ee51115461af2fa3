/*
 * Lazily builds and caches two Retrofit clients against Plotline's endpoint that differ only in
 * their OkHttp timeouts. One uses five seconds each for connect, write and read; the other uses 30
 * seconds to connect and 120 to write and read, and the screenshot and page requests use it. Each
 * is built on its first request and reused afterwards, so the endpoint is read only when that
 * instance is built.
 */
package so.plotline.insights.Network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import so.plotline.insights.Plotline;

public class ApiClient {
    public static Retrofit shortTimeoutRetrofit;
    public static Retrofit longTimeoutRetrofit;

    public static Retrofit getShortTimeoutRetrofit(){
        if(shortTimeoutRetrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build();
            // Scalars is registered ahead of Gson because Retrofit asks converters in order, so
            // String bodies and replies are handled as raw text. Gson would send a String body as
            // a quoted JSON string.
            shortTimeoutRetrofit = new Retrofit.Builder()
                    .client(client)
                    .baseUrl(Plotline.getInstance().getEndpoint())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        return shortTimeoutRetrofit;
    }

    public static Retrofit getLongTimeoutRetrofit(){
        if(longTimeoutRetrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();
            longTimeoutRetrofit = new Retrofit.Builder()
                    .client(client)
                    .baseUrl(Plotline.getInstance().getEndpoint())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        return longTimeoutRetrofit;
    }
}
