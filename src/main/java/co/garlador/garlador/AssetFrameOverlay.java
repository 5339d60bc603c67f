package co.garlador.garlador;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;

/**
 * An overlay image read from the app's assets.
 */
class AssetFrameOverlay extends FrameOverlay {

  // The name FrameOverlay.Serializer reads back.
  @SerializedName("filePath")
  final String asset;

  AssetFrameOverlay(String asset) {
    this.asset = asset;
  }

  @Override
  InputStream open(Context context) throws IOException {
    // The name is a path relative to the app's assets. The caller closes the stream.
    return context.getAssets().open(asset);
  }

  @Override
  String getSource() {
    // The asset path is also what is serialized under "filePath".
    return asset;
  }
}
