package co.garlador.garlador;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes frames as image files named by their index in one directory.
 */
class FrameFileStorage {

  final File directory;

  FrameFileStorage(File directory) {
    this.directory = directory;
  }

  public void write(FrameSink sink, int index) {
    // Called on every write so the directory exists even if it was removed between frames. If this
    // fails, the problem only shows up as a failed save below.
    directory.mkdirs();
    File file = new File(directory, Integer.toString(index));
    boolean saved;
    if (sink.bitmap != null) {
      saved = ServiceLocator.getInstance().getFrameDecoder().saveBitmap(sink.bitmap, file);
      // The bitmap is recycled whether or not the save worked, so the sink's bitmap must not be
      // drawn or saved again.
      sink.bitmap.recycle();
    } else {
      // Reached only when no bitmap is set. The pixels are read back bottom row first, as
      // FrameSink describes.
      saved = JNI.saveFrameFlip(sink.pixels, file.getPath(), sink.width, true);
    }
    if (!saved) {
      GarladorLog.warn("Failed to save frame %d to %s", index, file.getPath());
    }
  }

  /**
   * The frame files in index order. Other files in the directory, such as the last frame with its
   * overlay ("-1"), are left out.
   */
  List<File> files() {
    List<Integer> indices = new ArrayList<>();
    // Null when the directory is missing or unreadable, which gives an empty list.
    String[] names = directory.list();
    if (names != null) {
      for (String name : names) {
        // Only names made of digits count, so "-1" is skipped. A digit name too long for an int
        // makes valueOf throw NumberFormatException.
        if (name.matches("\\d+")) {
          indices.add(Integer.valueOf(name));
        }
      }
    }
    // Sorted as numbers, so "10" comes after "9", unlike name order.
    Collections.sort(indices);
    List<File> output = new ArrayList<>();
    for (int index : indices) {
      output.add(new File(directory, Integer.toString(index)));
    }
    return output;
  }
}
