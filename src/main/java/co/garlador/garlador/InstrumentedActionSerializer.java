package co.garlador.garlador;

import java.lang.reflect.Type;
import java.util.Map;

class InstrumentedActionSerializer implements JsonSerializerHook<InstrumentedAction> {
  @Override
  public JsonElementNode serialize(InstrumentedAction instrumentedAction, Type typeOfSrc, SerializationContext context) {
    JsonObjectNode object = new JsonObjectNode();
    object.put("action", instrumentedAction.action);
    // Boxed as a Double so the JSON holds a number.
    object.put("timeTakenMs", Double.valueOf(instrumentedAction.timeTakenMs));
    object.put("thread", instrumentedAction.thread);
    for (Map.Entry<String, Object> entry : instrumentedAction.extras.entrySet()) {
      Object value = entry.getValue();
      // Extras with null values are left out, and the rest are written as strings using toString.
      if (value != null) {
        object.put(entry.getKey(), value.toString());
      }
    }

    return object;
  }
}
