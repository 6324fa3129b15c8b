package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import stub.ServerSetting;

/**
 * Stand-in for OkGo's POST request (com.lzy.okgo.request.PostRequest): a form POST through OkHttp 3
 * on its worker thread, the callback's conversion there, then onSuccess or onError on the main
 * thread.
 */
public class PostRequest<T> {

    private final String url;
    private final HttpParams params = new HttpParams();
    private Object tag;

    public PostRequest(String url) {
        this.url = url;
    }

    public PostRequest<T> tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public PostRequest<T> params(HttpParams httpParams) {
        params.urlParamsMap.putAll(httpParams.urlParamsMap);
        return this;
    }

    public void execute(final AbsCallback<T> callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.urlParamsMap.entrySet()) {
            form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        Request request = new Request.Builder().url(ServerSetting.resolve(url)).tag(tag).post(form.build()).build();
        final Handler main = new Handler(Looper.getMainLooper());
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(main, callback, null, e);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    deliver(main, callback, callback.convertResponse(response), null);
                } catch (Throwable e) {
                    deliver(main, callback, null, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * onError gets only a null body here; OkGo's Response also carries the exception, which this
     * stub drops.
     */
    private void deliver(Handler main, final AbsCallback<T> callback, T body, final Throwable error) {
        final Response<T> response = new Response<>(body);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(response);
                }
            }
        });
    }
}
