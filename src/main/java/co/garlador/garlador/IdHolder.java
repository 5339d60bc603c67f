/*
 * Gson holder whose one nullable field takes the JSON "id" value.
 */
package co.garlador.garlador;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

class IdHolder {
    @SerializedName("id")
    @Nullable
    String id;
}
