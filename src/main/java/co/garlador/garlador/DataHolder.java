package co.garlador.garlador;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Json container object to extract the id field of the data field of a json response. Set by GSON.
 */
class DataHolder {

    /**
     * Maps the response's "data" object; it is null when that object is missing.
     */
    @SerializedName("data")
    @Nullable
    private IdHolder data;

    @Nullable
    public String getDataId() {
        return data != null ? data.id : null;
    }

}
