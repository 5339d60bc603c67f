package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes a strategy as {"name", "data"} and rebuilds it from that shape with the context given
 * here.
 */
class BaseOverflowStrategy$Serializer implements JsonDeserializer<BaseOverflowStrategy>, JsonSerializer<BaseOverflowStrategy> {
  private final Context context;

  public BaseOverflowStrategy$Serializer(Context context) {
    this.context = context;
  }

  @Override
  public JsonElement serialize(BaseOverflowStrategy strategy, Type typeOfSrc, JsonSerializationContext context) {
    JsonObject obj = new JsonObject();
    obj.addProperty("name", strategy.getName());
    obj.add("data", strategy.toJsonData(context));
    return obj;
  }

  @Override
  public BaseOverflowStrategy deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
    JsonObject obj = json.getAsJsonObject();
    // A name that matches neither LATEST nor HIGHLIGHT, including a misspelt one, falls through to
    // timelapse.
    String name = obj.get("name").getAsString();
    BaseOverflowStrategy strategy;
    JsonObject data = obj.getAsJsonObject("data");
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
