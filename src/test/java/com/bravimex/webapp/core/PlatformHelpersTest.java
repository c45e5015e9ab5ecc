/*
 * Checks static helpers that each wrap one platform constructor, builder or setter. Each one is
 * called and its result read back with the platform's own getters. The test runs under the
 * Robolectric runner without the app harness, so no activity is started.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.media.ExifInterface;
import android.media.MediaCodec;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.view.WindowManager;

import com.android.billingclient.api.zzj$$ExternalSyntheticApiModelOutline0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.HexFormat;

@RunWith(RobolectricTestRunner.class)
public class PlatformHelpersTest {

    @Test
    public void staticBuildersReturnTheObjectsTheyName() throws Exception {
        // The returned pattern is expected to carry 1 encrypt block and 9 skip blocks.
        MediaCodec.CryptoInfo.Pattern pattern = zzj$$ExternalSyntheticApiModelOutline0.m(1, 9);
        assertEquals(1, pattern.getEncryptBlocks());
        assertEquals(9, pattern.getSkipBlocks());
        // Each returned builder is given one value and built, and the getter must return that
        // value.
        assertEquals(NetworkEvent.NETWORK_TYPE_WIFI,
                zzj$$ExternalSyntheticApiModelOutline0.m().setNetworkType(NetworkEvent.NETWORK_TYPE_WIFI).build().getNetworkType());
        assertEquals(42, zzj$$ExternalSyntheticApiModelOutline0.m_2().setMediaDurationMillis(42).build().getMediaDurationMillis());
        assertEquals(PlaybackStateEvent.STATE_PLAYING,
                zzj$$ExternalSyntheticApiModelOutline0.m_3().setState(PlaybackStateEvent.STATE_PLAYING).build().getState());
        assertEquals(TrackChangeEvent.TRACK_TYPE_AUDIO,
                zzj$$ExternalSyntheticApiModelOutline0.m(TrackChangeEvent.TRACK_TYPE_AUDIO).build().getTrackType());
        ClassLoader parent = getClass().getClassLoader();
        // Both class-loader calls are expected to chain to the given parent. An empty string and
        // an empty buffer are enough, since only getParent is checked.
        assertSame(parent, zzj$$ExternalSyntheticApiModelOutline0.m("", parent).getParent());
        assertSame(parent, zzj$$ExternalSyntheticApiModelOutline0.m(ByteBuffer.allocate(0), parent).getParent());
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // The setter writes straight into the params object passed in.
        zzj$$ExternalSyntheticApiModelOutline0.m(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode);
        // The assertion expects ExifInterface built from these bytes to read
        // ORIENTATION_ROTATE_90. A result of 0, the default, would mean the tag was not found.
        byte[] jpegRotated90 = HexFormat.of().parseHex("ffd8ffe1002245786966000049492a0008000000010012010300010000000600000000000000ffd9");
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, ApiModelHelper.createExifInterface(new ByteArrayInputStream(jpegRotated90))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }
}
