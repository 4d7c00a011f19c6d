/*
 * Stand-in for SiliCompressor, which no registry here serves: the members RNVideoCompressManager
 * calls, re-encoding every frame, scaled, to H.264 with JCodec. The bitrate is left to a device's
 * encoder and not applied here.
 */
package com.iceteck.silicompressorr;

import android.content.Context;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.LanczosResampler;

import java.io.File;

public class SiliCompressor {
  /**
   * Each call builds a new instance and ignores the context, unlike the library, which keeps one
   * shared instance built from the context.
   */
  public static SiliCompressor with(Context context) {
    return new SiliCompressor();
  }

  public String compressVideo(String videoFilePath, String destinationDir, int outWidth,
      int outHeight, int bitrate) throws Exception {
    File out = File.createTempFile("VIDEO_", ".mp4", new File(destinationDir));
    SeekableByteChannel in = NIOUtils.readableChannel(new File(videoFilePath));
    try {
      FrameGrab grab = FrameGrab.createFrameGrab(in);
      DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
      int fps = (int) Math.max(1, Math.round(meta.getTotalFrames() / meta.getTotalDuration()));
      SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(out, fps);
      LanczosResampler resampler = null;
      for (Picture frame; (frame = grab.getNativeFrame()) != null; ) {
        frame = frame.cropped();
        if (resampler == null) {
          resampler = new LanczosResampler(frame.getSize(), new Size(outWidth, outHeight));
        }
        Picture scaled = Picture.create(outWidth, outHeight, frame.getColor());
        resampler.resample(frame, scaled);
        Picture rgb = Picture.create(outWidth, outHeight, ColorSpace.RGB);
        ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(scaled, rgb);
        encoder.encodeNativeFrame(rgb);
      }
      encoder.finish();
    } finally {
      in.close();
    }
    return out.getPath();
  }
}
