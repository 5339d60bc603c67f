package co.garlador.garlador;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Reads whichever key is present, "filePath" before "drawableResource", and returns null if
 * neither is there.
 */
class FrameOverlay$Serializer implements JsonDeserializer<FrameOverlay>, JsonSerializer<FrameOverlay> {

  @Override
  public FrameOverlay deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
    JsonObject obj = json.getAsJsonObject();

    JsonElement path = obj.get("filePath");
    if (path != null) {
      return FrameOverlay.ofAsset(path.getAsString());
    }

    JsonElement drawable = obj.get("drawableResource");
    if (drawable != null) {
      return FrameOverlay.ofDrawable(drawable.getAsInt());
    }

    return null;
  }

  @Override
  public JsonElement serialize(FrameOverlay overlay, Type typeOfSrc, JsonSerializationContext context) {
    // Each subtype is serialized under its concrete class; an unknown subtype gives null.
    if (overlay instanceof AssetFrameOverlay) {
      return context.serialize(overlay, AssetFrameOverlay.class);
    } else if (overlay instanceof DrawableFrameOverlay) {
      return context.serialize(overlay, DrawableFrameOverlay.class);
    }
    return null;
  }

}
