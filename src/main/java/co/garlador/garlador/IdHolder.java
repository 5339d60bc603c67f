package co.garlador.garlador;

import android.support.annotation.Nullable;

/**
 * Holds only the "id" field of a JSON object.
 */
class IdHolder {
    @SerializedName("id")
    @Nullable
    String id;
}
