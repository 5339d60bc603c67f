/*
 * Gives Gson a DateTypeAdapter, built with this factory, for java.util.Date.
 */
package co.garlador.garlador;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.util.Date;

class DateTypeAdapterFactory implements TypeAdapterFactory {
  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    Class<? super T> rawType = type.getRawType();
    // Only an exact Date match is handled; subclasses get null, so Gson tries its other factories.
    if (rawType != Date.class) {
      return null;
    }

    return (TypeAdapter<T>) new DateTypeAdapter(this);
  }
}
