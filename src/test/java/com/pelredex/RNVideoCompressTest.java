/*
 * Runs the video module under Robolectric, obtained through its package, and reads each callback's
 * arguments as an error and result pair. Compress tests first write a real one-frame MP4 with
 * JCodec and register its metadata with the retriever shadow. Preview tests register a single
 * bitmap frame instead.
 */
package com.pelredex;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class RNVideoCompressTest {
  private RNVideoCompressManager module;
  private String input;

  @Before
  public void setUp() throws Exception {
    // Going through the package checks that it returns this module as its only entry, and each
    // test gets a new empty temp file as input.
    module = (RNVideoCompressManager) new RNVideoCompressPackage()
        .createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);
    input = File.createTempFile("video", ".mp4").getPath();
  }

  /**
   * Options are alternating keys and values. The callback's argument array completes the future,
   * and the 60-second wait turns a callback that never fires into a failure rather than a hang.
   */
  private Object[] answer(BiConsumer<JavaOnlyMap, Callback> call, Object... opt) throws Exception {
    CompletableFuture<Object[]> done = new CompletableFuture<>();
    call.accept(JavaOnlyMap.of(opt), done::complete);
    return done.get(60, TimeUnit.SECONDS);
  }

  /**
   * The file must be a real video so it can be decoded, but its size, bitrate and rotation are
   * known only from the metadata registered here. That metadata is keyed by the plain path while
   * the module is given a file URI.
   */
  private Object[] compress(Object... opt) throws Exception {
    SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(new File(input), 10);
    encoder.encodeNativeFrame(Picture.create(96, 64, ColorSpace.RGB));
    encoder.finish();
    addMetadata(input, METADATA_KEY_VIDEO_WIDTH, "96");
    addMetadata(input, METADATA_KEY_VIDEO_HEIGHT, "64");
    addMetadata(input, METADATA_KEY_BITRATE, "200000");
    addMetadata(input, METADATA_KEY_VIDEO_ROTATION, "0");
    return answer((o, cb) -> module.compressVideo("file://" + input, o, cb), opt);
  }

  private static void assertFrameSize(String path, int width, int height) throws Exception {
    Picture frame = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(path))).getNativeFrame();
    assertEquals(width, frame.getCroppedWidth());
    assertEquals(height, frame.getCroppedHeight());
  }

  @Test
  public void registersUnderItsName() {
    assertEquals("RNVideoCompress", module.getName());
  }

  @Test
  public void compressVideoScalesToOptionsRoundedToEven() throws Exception {
    String output = input + ".small.mp4";
    // The requested 49x33 is expected to come out as 48x32, each odd side lowered to the even
    // number below it, and the answer is the given output path.
    assertArrayEquals(new Object[] {null, output}, compress("width", "49", "height", "33", "output", output));
    assertFrameSize(output, 48, 32);
  }

  @Test
  public void compressVideoKeepsSourceSizeByDefault() throws Exception {
    // With no options, the output is expected beside the input with a .out.mp4 suffix and at the
    // 96x64 source size.
    assertArrayEquals(new Object[] {null, input + ".out.mp4"}, compress());
    assertFrameSize(input + ".out.mp4", 96, 64);
  }

  @Test
  public void compressVideoAnswersErrorWithoutMetadata() throws Exception {
    // Nothing is encoded or registered and the path has no URI prefix, so an error string and a
    // null result are expected.
    Object[] result = answer((opt, cb) -> module.compressVideo(input, opt, cb));
    assertTrue(((String) result[0]).startsWith("error"));
    assertNull(result[1]);
  }

  @Test
  public void previewSavesFrameAtSecond() throws Exception {
    Bitmap frame = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
    frame.eraseColor(Color.RED);
    // Frame times are in microseconds, so 2000000 is the 2-second mark that the option below asks
    // for.
    addFrame(input, 2000000L, frame);
    Object[] result = answer((opt, cb) -> module.preview(input, opt, cb), "second", "2");
    assertArrayEquals(new Object[] {null, input + ".out.png"}, result);
    BufferedImage png = ImageIO.read(new File(input + ".out.png"));
    assertEquals(20, png.getWidth());
    assertEquals(10, png.getHeight());
    // Color.RED is the same opaque ARGB int that getRGB returns, so the pixel must match exactly.
    assertEquals(Color.RED, png.getRGB(5, 5));
  }

  @Test
  public void previewAnswersErrorWithoutFrame() throws Exception {
    Object[] result = answer((opt, cb) -> module.preview(input, opt, cb), "second", "3");
    assertArrayEquals(new Object[] {"error", null}, result);
    // A second that is not a number is expected to give the same error.
    assertEquals("error", answer((opt, cb) -> module.preview(input, opt, cb), "second", "x")[0]);
  }
}
