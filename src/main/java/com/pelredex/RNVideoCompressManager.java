/*
 * React Native module that compresses a video or saves one frame of it as a PNG. Each call runs on
 * a new background thread and answers through a callback as (error, path). compressVideo reads the
 * source size and bitrate with MediaMetadataRetriever and lets string options override them. It
 * rounds the size down to even numbers, has SiliCompressor write into the output path's directory,
 * then renames the result to the requested output. preview grabs the frame at a given second and
 * writes it as a PNG.
 */
package com.pelredex;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.iceteck.silicompressorr.SiliCompressor;

import java.io.File;
import java.io.FileOutputStream;

@ReactModule(name = RNVideoCompressManager.NAME)
public class RNVideoCompressManager extends ReactContextBaseJavaModule {
  private ReactApplicationContext context;

  public static final String NAME = "RNVideoCompress";

  public RNVideoCompressManager(ReactApplicationContext reactContext) {
      super(reactContext);
      context = reactContext;
  }

  @ReactMethod
  public void compressVideo(final String filePath,final ReadableMap opt,final Callback callback) {
    // A fresh thread lets the bridge call return at once; the callback is invoked exactly once,
    // from this thread.
    Thread t = new Thread(new Runnable() {
      public void run() {
        String filepath = filePath
            .replace("file://", "");

        try {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(filepath);

        // If a metadata key is absent, parseInt fails and the catch below reports the error
        // through the callback.
        int originWidth=Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int originHeight=Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int originBitrate=Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
        int orientation=Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        retriever.release();

        Log.i(NAME, "originWidth" + originWidth);
        Log.i(NAME, "originHeight" + originHeight);
        Log.i(NAME, "originBitrate" + originBitrate);
        Log.i(NAME, "orientation" + orientation);

        int bitrate = originBitrate;
        int width = originWidth;
        int height = originHeight;
        String outputExtension = ".out.mp4";
        String output = filepath+outputExtension;

        // Options arrive as strings, so {width: "641"} parses to 641; a non-numeric value throws
        // and reaches the catch.
        if (opt.hasKey("width")) {
          width = Integer.parseInt(opt.getString("width"));
        }

        if (opt.hasKey("height")) {
          height = Integer.parseInt(opt.getString("height"));
        }

        if (opt.hasKey("bitrate")) {
          bitrate = Integer.parseInt(opt.getString("bitrate"));
        }

        if (opt.hasKey("output")) {
          output = opt.getString("output");
        }

        // Odd sizes are rounded down to even, so 641 by 361 becomes 640 by 360.
        if(height%2 != 0){
          height = height-1;
        }
        if(width%2 != 0){
          width = width-1;
        }

          // Strips the last segment after the final slash, so "/sdcard/v/a.mp4" gives
          // "/sdcard/v/"; a path without a slash gives an empty string.
          String outputDir=output.replaceAll("[^\\/]+$", "");

          Log.i(NAME, ":"+outputDir);
          Log.i(NAME, ":"+filepath);
          Log.i(NAME, ":"+output);
          Log.i(NAME, ":width"+width);
          Log.i(NAME, ":height"+height);

          String compressPath = SiliCompressor.with(context).compressVideo(filepath, outputDir,
                  width, height, bitrate);

          File wrkfile = new File(compressPath);
          // Moves the compressor's generated file to the requested output name, which is the path
          // reported back.
          wrkfile.renameTo(new File(output));

          Log.i(NAME, ":"+compressPath);
          Log.i(NAME, ":"+output);

          // A null first argument signals success to the JavaScript side.
          callback.invoke(null,output);
        } catch (Exception ex) {
          Log.i(NAME, ":error"+ex.getMessage());
          // The error text carries the exception message prefixed with "error".
          String error="error"+ex.getMessage();
          callback.invoke(error,null);
        }
      }
    });
    t.start();
  }



  @ReactMethod
  public void preview(final String filePath,final ReadableMap opt,final Callback callback) {

    Thread t = new Thread(new Runnable() {
      public void run() {
        String filepath = filePath
            .replace("file://", "");

        String outputExtension = ".out.png";
        String output = filepath+outputExtension;
        // Zero asks for the frame at the very start.
        int second=0;

        try {
        if (opt.hasKey("output")) {
          output = opt.getString("output");
        }

        // A second of 3 becomes 3,000,000 microseconds in the frame lookup below.
        if (opt.hasKey("second")) {
          second = Integer.parseInt(opt.getString("second"));
        }

          MediaMetadataRetriever retriever = new MediaMetadataRetriever();
          retriever.setDataSource(filepath);

          // getFrameAtTime expects the time in microseconds
          Bitmap image = retriever.getFrameAtTime(1000000L * second);

          retriever.release();

          // Try-with-resources closes the stream even if compress throws; PNG is lossless, so the
          // quality value of 100 has no effect.
          try (FileOutputStream out = new FileOutputStream(output)) {
          image.compress(Bitmap.CompressFormat.PNG, 100, out);
          out.flush();
          }

          callback.invoke(null,output);
        }  catch (Exception ex) {
          Log.i(NAME, ":"+ex.getMessage());
          // Here only the bare string "error" is sent, and the message goes to the log alone.
          callback.invoke("error",null);
        }
      }
    });
    t.start();
  }

    @Override
    public String getName() {
        // JavaScript finds this module under this name.
        return NAME;
    }
}
