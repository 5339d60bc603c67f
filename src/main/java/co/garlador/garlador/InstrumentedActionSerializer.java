/*
 * Turns an InstrumentedAction into a flat JSON object: action, time taken and thread first, then
 * each non-null extra as a string property beside them.
 */
package co.garlador.garlador;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;

class InstrumentedActionSerializer implements JsonSerializer<InstrumentedAction> {
  @Override
  public JsonElement serialize(InstrumentedAction instrumentedAction, Type typeOfSrc, JsonSerializationContext context) {
    JsonObject object = new JsonObject();
    object.addProperty("action", instrumentedAction.action);
    object.addProperty("timeTakenMs", Double.valueOf(instrumentedAction.timeTakenMs));
    object.addProperty("thread", instrumentedAction.thread);
    // Extras go in after the fixed keys, so an extra named action, timeTakenMs or thread
    // overwrites that value.
    for (Map.Entry<String, Object> entry : instrumentedAction.extras.entrySet()) {
      Object value = entry.getValue();
      if (value != null) {
        object.addProperty(entry.getKey(), value.toString());
      }
    }

    return object;
  }
}
