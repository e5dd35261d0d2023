/*
 * Reads the whole reply body as a string and hands it, with the Java type T resolved from the
 * subclass's declaration, to jsonToObject.convert.
 */
package com.nortato.http.callback;

import android.content.Context;

import com.nortato.okhttp.callback.Callback;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Response;

/** Parses a JSON reply into T, the type argument the subclass gives. */
public abstract class BaseCallback<T> extends Callback<T> {

    protected final Context mContext;
    private final JsonToObject<T> jsonToObject;

    public BaseCallback(Context context, JsonToObject<T> jsonToObject) {
        this.mContext = context;
        this.jsonToObject = jsonToObject;
    }

    @Override
    public T parseNetworkResponse(Response response) throws Exception {
        // string() reads the whole body into memory and can be read only once per response.
        String body = response.body().string();
        return jsonToObject.convert(body, responseType());
    }

    @Override
    public void onResponse(T response) {
    }

    /**
     * Walks up the class chain and checks the first type argument of each generic superclass,
     * returning the first that is a class or parameterized type. E.g. a subclass of
     * BOCLFBaseCallback<VersionResp> gives VersionResp, while a subclass that passes on its own
     * type variable T is skipped. When nothing is found it falls back to Object.class.
     */
    private Type responseType() {
        Type type = getClass().getGenericSuperclass();
        Class<?> cls = getClass();
        while (cls != null) {
            if (type instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (arg instanceof Class || arg instanceof ParameterizedType) {
                    return arg;
                }
            }
            cls = cls.getSuperclass();
            type = cls == null ? null : cls.getGenericSuperclass();
        }
        return Object.class;
    }
}
