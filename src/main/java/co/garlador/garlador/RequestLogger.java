/*
 * Times each OkHttp call from just before chain.proceed until it returns, logging the method and
 * url going out and the code, url and duration coming back.
 */
package co.garlador.garlador;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request and its response code and duration.
 */
class RequestLogger implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.nanoTime();
        GarladorLog.debug("--> %s %s", request.method(), request.url());
        // If proceed throws, the exception passes through and no response line is logged.
        Response response = chain.proceed(request);
        // Integer division truncates, so 2,499,999 ns logs as 2 ms.
        GarladorLog.debug("<-- %d %s (%d ms)", response.code(), request.url(), (System.nanoTime() - start) / 1000000);
        return response;
    }
}
