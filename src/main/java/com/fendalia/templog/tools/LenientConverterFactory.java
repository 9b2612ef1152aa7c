/*
 * Used by the screens' Retrofit builders around Gson's converter. Each response converter it
 * returns reads the whole body as text, checks it, and only then hands a rebuilt body to the
 * wrapped converter.
 */
package com.fendalia.templog.tools;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Wraps another converter factory: a response body that is empty or not valid JSON converts to
 * null instead of failing the call.
 */
public class LenientConverterFactory extends Converter.Factory {
    private final Converter.Factory delegate;

    public LenientConverterFactory(Converter.Factory delegate) {
        this.delegate = delegate;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        Converter<ResponseBody, ?> converter = delegate.responseBodyConverter(type, annotations, retrofit);
        // Null tells Retrofit this factory cannot handle the type, so it tries the next factory
        // instead of wrapping nothing.
        if (converter == null) {
            return null;
        }
        return body -> {
            // string() consumes the body, so a new body is built from the same text for the
            // delegate below.
            String text = body.string();
            if (text.trim().isEmpty()) {
                return null;
            }
            try {
                return converter.convert(ResponseBody.create(body.contentType(), text));
            } catch (JsonParseException | IOException e) {
                // Gson syntax errors are JsonParseException subclasses; swallowing them makes the
                // call succeed with a null body, which the callers check for.
                return null;
            }
        };
    }
}
