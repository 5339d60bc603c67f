/*
 * Converts between android.net.Uri and JSON for Gson. A Uri is written as its toString() text and
 * read back with Uri.parse, and a JSON null maps to a null Uri in both directions.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads and writes a Uri as its string.
 */
class UriTypeAdapter extends TypeAdapter<Uri> {
    UriTypeAdapter(UriTypeAdapterFactory factory) {
    }

    @Override
    public void write(JsonWriter out, Uri uri) throws IOException {
        if (uri == null) {
            out.nullValue();
        } else {
            out.value(uri.toString());
        }
    }

    @Override
    public Uri read(JsonReader in) throws IOException {
        // The null token has to be consumed with nextNull before returning, or the reader stays on
        // it.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return Uri.parse(in.nextString());
    }
}
