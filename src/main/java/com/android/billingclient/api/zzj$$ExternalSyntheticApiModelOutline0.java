package com.android.billingclient.api;

import android.media.MediaCodec;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.view.WindowManager;

import dalvik.system.DelegateLastClassLoader;
import dalvik.system.InMemoryDexClassLoader;

import java.nio.ByteBuffer;

/**
 * Static helpers that construct or configure objects from newer platform APIs.
 */
public final class zzj$$ExternalSyntheticApiModelOutline0 {

  /**
   * Creates a CryptoInfo.Pattern instance.
   *
   * @return CryptoInfo.Pattern instance.
   */
  public static MediaCodec.CryptoInfo.Pattern m(int encryptedBlocks, int clearBlocks) {
    // Arguments are counts of 16-byte blocks, for example (1, 9) for one encrypted block followed
    // by nine clear ones.
    return new MediaCodec.CryptoInfo.Pattern(encryptedBlocks, clearBlocks);
  }

  /**
   * Creates a NetworkEvent.Builder instance.
   *
   * @return NetworkEvent.Builder instance.
   */
  public static NetworkEvent.Builder m() {
    // The builders here need API 31 or later, so call them only after an SDK check.
    return new NetworkEvent.Builder();
  }

  /**
   * Creates a PlaybackMetrics.Builder instance.
   *
   * @return PlaybackMetrics.Builder instance.
   */
  public static PlaybackMetrics.Builder m_2() {
    return new PlaybackMetrics.Builder();
  }

  /**
   * Creates a PlaybackStateEvent.Builder instance.
   *
   * @return PlaybackStateEvent.Builder instance.
   */
  public static PlaybackStateEvent.Builder m_3() {
    return new PlaybackStateEvent.Builder();
  }

  /**
   * Creates a TrackChangeEvent.Builder instance.
   *
   * @return TrackChangeEvent.Builder instance.
   */
  public static TrackChangeEvent.Builder m(int type) {
    return new TrackChangeEvent.Builder(type);
  }

  /**
   * Returns a new {@link DelegateLastClassLoader}.
   *
   * @param dexPath The list of dex/resource paths.
   * @param parent  The parent class loader.
   * @return New DelegateLastClassLoader instance.
   */
  public static DelegateLastClassLoader m(
      String dexPath, ClassLoader parent) {
    // Classes found in dexPath are resolved before the parent's, the reverse of the usual
    // parent-first order. A class present in both therefore comes from dexPath. This loader needs
    // API 27 or later.
    return new DelegateLastClassLoader(dexPath, parent);
  }

  /**
   * Returns a new {@link InMemoryDexClassLoader}.
   *
   * @param dexBuffer The {@link ByteBuffer} containing the contents of a dex file to load.
   * @param parent    The parent {@link ClassLoader}.
   * @return New InMemoryDexClassLoader instance.
   */
  public static InMemoryDexClassLoader m(
      ByteBuffer dexBuffer, ClassLoader parent) {
    // The dex is read from the buffer's current position up to its limit. This loader needs API 26
    // or later.
    return new InMemoryDexClassLoader(dexBuffer, parent);
  }

  public static void m_4() {}

  public static void m(WindowManager.LayoutParams params, int mode) {
    // This writes straight into the caller's params. It takes effect only once those params are
    // applied to a window. The field exists from API 28.
    params.layoutInDisplayCutoutMode = mode;
  }

  public static void m$1() {}

  public static void m$2() {}
}
