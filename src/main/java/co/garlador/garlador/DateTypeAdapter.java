/*
 * A Gson adapter that turns dates into IsoDateFormat strings and back, with JSON null mapping to a
 * null Date both ways.
 */
package co.garlador.garlador;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

/**
 * Reads and writes dates in the IsoDateFormat form.
 */
class DateTypeAdapter extends TypeAdapter<Date> {
    DateTypeAdapter(DateTypeAdapterFactory factory) {
    }

    @Override
    public void write(JsonWriter out, Date date) throws IOException {
        if (date == null) {
            out.nullValue();
        } else {
            // A new IsoDateFormat is made on each call, so no formatter instance is shared between
            // threads.
            out.value(new IsoDateFormat().format(date));
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        // The null token must be consumed with nextNull, or the reader would be left at the wrong
        // position.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String text = in.nextString();
        try {
            return new IsoDateFormat().parse(text);
        } catch (ParseException e) {
            // The ParseException is wrapped with the offending text so Gson reports it as
            // malformed JSON.
            throw new JsonSyntaxException(text, e);
        }
    }
}
