package co.garlador.garlador;

import java.lang.reflect.Type;

/**
 * Reads whichever key is present, "filePath" before "drawableResource", and returns null if
 * neither is there.
 */
class FrameOverlay$Serializer implements JsonDeserializerHook, JsonSerializerHook<FrameOverlay> {

  @Override
  public FrameOverlay deserialize(JsonElementNode json, Type typeOfT, DeserializationContext context) {
    JsonObjectNode obj = json.asObject();

    JsonElementNode path = obj.get("filePath");
    if (path != null) {
      return FrameOverlay.ofAsset(path.asString());
    }

    JsonElementNode drawable = obj.get("drawableResource");
    if (drawable != null) {
      return FrameOverlay.ofDrawable(drawable.asInt());
    }

    return null;
  }

  @Override
  public JsonElementNode serialize(FrameOverlay overlay, Type typeOfSrc, SerializationContext context) {
    // Each subtype is serialized under its concrete class; an unknown subtype gives null.
    if (overlay instanceof AssetFrameOverlay) {
      return context.serialize(overlay, AssetFrameOverlay.class);
    } else if (overlay instanceof DrawableFrameOverlay) {
      return context.serialize(overlay, DrawableFrameOverlay.class);
    }
    return null;
  }

}
