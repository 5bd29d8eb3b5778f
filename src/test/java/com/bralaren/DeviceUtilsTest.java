/*
 * Tests the DeviceUtils module under Robolectric by building it through DeviceUtilsPackage, as a
 * host app would, then calling each bridge method with JavaOnlyArray arguments and checking what
 * its promise resolves. Every promise overwrites the one shared answer field, so each assertion
 * reads it straight after the call and relies on the module resolving before returning.
 */
package com.bralaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    private DeviceUtils module;
    private Object answer;

    @Before
    public void setUp() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        module = (DeviceUtils) new DeviceUtilsPackage().createNativeModules(context).get(0);
    }

    /**
     * A rejection fails the test and prints every error argument; a resolution keeps only its
     * first argument.
     */
    private PromiseImpl promise() {
        return new PromiseImpl(a -> answer = a[0], e -> fail(Arrays.deepToString(e)));
    }

    private static JavaOnlyArray ints(int... values) {
        JavaOnlyArray array = new JavaOnlyArray();
        for (int value : values) array.pushInt(value);
        return array;
    }

    @Test
    public void names() {
        assertEquals("DeviceUtils", module.getName());
        module.getModuleName(promise());
        assertEquals("nfc_app", answer);
    }

    @Test
    public void getFlashInfo() {
        // The expected dataSize 272 equals 1 * 256 + 16 from the third and fourth values, and
        // keyMode 3 equals 259 masked to its low byte.
        module.getFlashInfo(ints(1, 2, 1, 16, 259), promise());
        assertEquals("{\"code\":1,\"cardStatus\":1,\"cardVersion\":2,\"dataSize\":272,\"keyMode\":3}", answer);
    }

    @Test
    public void setFlashInfo() {
        // The value 200 comes back as -56, its signed-byte form, in place of the first value, and
        // the other four come back unchanged.
        module.setFlashInfo(ints(1, 2, 0, 16, 3), "200", promise());
        ReadableMap accepted = (ReadableMap) answer;
        assertEquals(1, accepted.getInt("code"));
        assertEquals(ints(-56, 2, 0, 16, 3).toArrayList(), accepted.getArray("rawData").toArrayList());

        // 256, one past the byte range, is refused with code 0 and no rawData key.
        module.setFlashInfo(ints(1, 2, 0, 16, 3), "256", promise());
        ReadableMap refused = (ReadableMap) answer;
        assertEquals(0, refused.getInt("code"));
        assertFalse(refused.hasKey("rawData"));
    }

    @Test
    public void decrypUpgradeData() throws Exception {
        // Sixteen ASCII bytes make exactly one AES block, as NoPadding requires.
        byte[] plain = "upgrade block 01".getBytes();
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("nfc_app-stand-in".getBytes(), "AES"));
        JavaOnlyArray data = new JavaOnlyArray();
        // Cipher bytes are pushed unsigned, from 0 to 255, while the expected plaintext is pushed
        // as signed bytes; for ASCII text the two agree.
        for (byte b : aes.doFinal(plain)) data.pushInt(b & 0xff);
        module.decrypUpgradeData(data, promise());
        JavaOnlyArray expected = new JavaOnlyArray();
        for (byte b : plain) expected.pushInt(b);
        assertEquals(expected.toArrayList(), ((JavaOnlyArray) answer).toArrayList());
    }

    @Test
    public void encodeAndDecodeData() {
        // Three 7s and one 200 encode as count-value pairs 3,7 and 1,200, with 200 returned as
        // signed -56; size counts the output values.
        module.encodeData(ints(7, 7, 7, 200), promise());
        ReadableMap encoded = (ReadableMap) answer;
        assertEquals("4", encoded.getString("size"));
        assertEquals(ints(3, 7, 1, -56).toArrayList(), encoded.getArray("data").toArrayList());

        module.decodeData(ints(3, 7, 1, 200), promise());
        assertEquals(ints(7, 7, 7, -56).toArrayList(), ((ReadableMap) answer).getArray("data").toArrayList());
    }

    @Test
    public void bmp2Hex() {
        // After the BM signature, bytes 10 to 13 hold 15 as a little-endian offset, so the pixel
        // data starts at index 15: 255 and 1, returned signed as -1 and 1, with the 9 at index 14
        // skipped.
        module.bmp2Hex(ints('B', 'M', 0, 0, 0, 0, 0, 0, 0, 0, 15, 0, 0, 0, 9, 255, 1), promise());
        ReadableMap pixels = (ReadableMap) answer;
        assertEquals("2", pixels.getString("size"));
        assertEquals(ints(-1, 1).toArrayList(), pixels.getArray("data").toArrayList());

        module.bmp2Hex(ints('P', 'N', 0, 0, 0, 0, 0, 0, 0, 0, 15, 0, 0, 0, 9, 255, 1), promise());
        assertEquals("0", ((ReadableMap) answer).getString("size"));
        assertEquals(0, ((ReadableMap) answer).getArray("data").size());
    }

    @Test
    public void getHistoryData() {
        // With a password the history echoes the input unchanged, and 200 stays unsigned; an empty
        // password gets only code 0.
        module.getHistoryData(ints(1, 200), "password", promise());
        assertEquals("{\"code\":1,\"history\":[1,200]}", answer);
        module.getHistoryData(ints(1, 200), "", promise());
        assertEquals("{\"code\":0}", answer);
    }

    @Test
    public void getPathFromUri() {
        module.getPathFromUri("file:///sdcard/a/b.bmp", promise());
        assertEquals("/sdcard/a/b.bmp", answer);
        // Only the first %3A splits the volume from the path: primary maps under external storage,
        // and Download:a stays whole.
        module.getPathFromUri("content://com.android.externalstorage.documents/tree/primary%3ADownload%3Aa", promise());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Download:a").getAbsolutePath(), answer);
        module.getPathFromUri("content://com.android.externalstorage.documents/tree/ABCD-1234%3ADCIM", promise());
        assertEquals("/storage/ABCD-1234/DCIM", answer);
        module.getPathFromUri("content://media/external/images/1", promise());
        assertNull(answer);
    }
}
