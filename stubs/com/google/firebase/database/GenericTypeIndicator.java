// Stand-in for Firebase Realtime Database's GenericTypeIndicator: a subclass names the generic type that getValue converts to.
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class GenericTypeIndicator<T> {
    Type type() {
        Type t = getClass().getGenericSuperclass();
        if (!(t instanceof ParameterizedType)) throw new DatabaseException("Not a direct subclass of GenericTypeIndicator: " + t);
        return ((ParameterizedType) t).getActualTypeArguments()[0];
    }
}
