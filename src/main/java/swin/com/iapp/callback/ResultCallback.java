/*
 * A subclass fixes the concrete reply type as its type argument. convertResponse reads that type
 * back by reflection and parses the response body's character stream into it with a new Gson.
 */
package swin.com.iapp.callback;

import android.app.Activity;

import com.google.gson.Gson;
import com.lzy.okgo.callback.AbsCallback;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Turns the server's JSON reply into the type argument T with Gson. The Activity is kept for the
 * subclasses.
 */
public abstract class ResultCallback<T> extends AbsCallback<T> {

    protected final Activity activity;

    public ResultCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public T convertResponse(okhttp3.Response response) throws Throwable {
        // This needs a subclass that names T concretely, such as an anonymous new
        // ResultCallback<BaseResultEntity<List<X>>>(...){}; otherwise the cast fails or the parse
        // target is a bare type variable.
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        return new Gson().fromJson(response.body().charStream(), type);
    }
}
