package co.garlador.garlador;

import android.content.Context;

import java.lang.reflect.Type;

/**
 * Writes a strategy as {"name", "data"} and rebuilds it from that shape with the context given
 * here.
 */
class BaseOverflowStrategy$Serializer implements JsonDeserializerHook, JsonSerializerHook<BaseOverflowStrategy> {
  private final Context context;

  public BaseOverflowStrategy$Serializer(Context context) {
    this.context = context;
  }

  @Override
  public JsonElementNode serialize(BaseOverflowStrategy strategy, Type typeOfSrc, SerializationContext context) {
    JsonObjectNode obj = new JsonObjectNode();
    obj.put("name", strategy.getName());
    obj.put("data", strategy.toJsonData(context));
    return obj;
  }

  @Override
  public BaseOverflowStrategy deserialize(JsonElementNode json, Type typeOfT, DeserializationContext context) {
    JsonObjectNode obj = json.asObject();
    // A name that matches neither LATEST nor HIGHLIGHT, including a misspelt one, falls through to
    // timelapse.
    String name = obj.get("name").asString();
    BaseOverflowStrategy strategy;
    JsonObjectNode data = obj.getObject("data");
    if (name.equals(OverflowStrategy.LATEST.toString())) {
      strategy = new LatestOverflowStrategy(this.context);
    } else if (name.equals(OverflowStrategy.HIGHLIGHT.toString())) {
      strategy = new HighlightOverflowStrategy(this.context);
    } else {
      strategy = new TimelapseOverflowStrategy(this.context);
    }
    // Missing "data" is handed on as is; each strategy decides how to treat it.
    strategy.fromJsonData(data);
    return strategy;
  }
}
