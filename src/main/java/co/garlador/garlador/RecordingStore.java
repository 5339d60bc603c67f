/*
 * Persists recordings as JSON files, one per recording id, at the path
 * HandlerThreads.recordingFile gives for that key. Loading returns null for a missing or
 * unreadable file and otherwise reattaches the current screen capture method and initializes the
 * recording's overflow strategy. Deleting removes both the JSON file and the frames
 * RecordingSession keeps under the same key.
 */
package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

class RecordingStore {

    private final Context context;
    private final Gson serializer;

    public RecordingStore(Context context) {
        // Keeps the application context, so the store does not hold on to the context it was
        // given.
        this.context = context.getApplicationContext();
        serializer = ServiceLocator.getInstance().getGson();
    }

    public void saveRecording(Recording recording) {
        String json = serializer.toJson(recording);
        File file = HandlerThreads.recordingFile(context, recording.getRecordingId());

        OutputStreamWriter writer = null;
        try {
            writer = HandlerThreads.openWriter(file);
            writer.write(json);
            writer.flush();
        } catch (IOException e) {
            GarladorLog.warn("Failed to save state of recording '%s' to disk: %s", recording.getRecordingId(), GarladorLog.stackTraceOf(e));
        } finally {
            // Runs on success and failure alike, including when opening the writer failed.
            HandlerThreads.closeQuietly(writer);
        }
    }

    @Nullable
    public Recording loadRecordingByKey(String key) {
        File file = HandlerThreads.recordingFile(context, key);
        return readRecording(file);
    }

    @Nullable
    public Recording readRecording(File file) {
        InputStreamReader reader = null;
        try {
            // A missing file counts as no recording, not as an error.
            if (!file.exists()) {
                return null;
            }
            reader = HandlerThreads.openReader(file);
            JsonReader jsonReader = serializer.newJsonReader(reader);
            Recording recording = serializer.fromJson(jsonReader, Recording.class);
            recording.setScreenCapture(RecordingManager.getScreenCaptureMethod());
            // Hands the strategy its recording back; the frames themselves were restored with it.
            recording.getOverflowStrategy().initialize(recording);
            reader.close();
            jsonReader.close();
            return recording;
        } catch (Exception e) {
            GarladorLog.warn("Got exception when deserializing recording, ignoring: %s", e.toString());
            HandlerThreads.closeQuietly(reader);
            return null;
        }
    }

    public void deleteRecording(Recording recording) {
        deleteRecordingByKey(recording.getRecordingId());
    }

    public void deleteRecordingByKey(@NonNull String key) {
        File file = HandlerThreads.recordingFile(this.context, key);
        HandlerThreads.deleteFile(file);
        RecordingSession.deleteFrames(this.context, key);
    }
}
