/*
 * Bridges a React Native JavaScript layer to the native library "nfc_app". Each @ReactMethod
 * converts a JS array of numbers into a byte array, passes it to one of the static native
 * functions, and resolves the promise with the native result, either as is or repacked into JS
 * arrays and maps. Buffers are created per call and not shared, so the static context reference is
 * the only shared state. The library is loaded in the static initializer, before any native method
 * can run. A separate helper turns file URIs and document-tree content URIs into filesystem paths.
 */
package com.bralaren;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.io.File;
import java.io.IOError;
import java.util.List;
import java.util.Map;

public class DeviceUtils extends ReactContextBaseJavaModule {
    /**
     * Each constructor call overwrites this, so it holds the context of the module created most
     * recently.
     */
    public static  ReactApplicationContext reactContext;
    public   class CardInfo{
        public int cardStatus;
        public int cardVersion;
        public int dataSize;
        public int keyMode;
    }

    public DeviceUtils(ReactApplicationContext reactContext) {
        super(reactContext);
        DeviceUtils.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript finds this module under this name in NativeModules.
        return "DeviceUtils";
    }

    static {
        // Runs once, when the class is initialized. If the library cannot be found, loading the
        // class fails with UnsatisfiedLinkError and no method of this module can be used.
        System.loadLibrary("nfc_app");
    }

    public native static String getNames();
    public native static String getFlashBaseInfo(byte[] cardInfo);
    public native static String setFlashBaseInfo(byte[] cardInfo, String state);
    public native static String aesDecryp(byte[] cardInfo);
    public native static String Decode(byte[] bmpData, byte[] result);
    public native static String Encode(byte[] bmpData, byte[] result);
    public native static String bmp2hex(byte[] bmpData, byte[] result);
    public native static String getHistoryInfo(byte[] cardInfo, String authPassword);

    @ReactMethod
    public void getModuleName(Promise promise) {
        promise.resolve(getNames());
    }
    @ReactMethod
    public void getFlashInfo(ReadableArray quickId, Promise promise){
        byte[] baseInfo = new byte[quickId.size()];
        // Each JS number keeps only its low eight bits, so 200 becomes the byte -56 and 256
        // becomes 0.
        for(int i = 0; i< quickId.size(); i++) baseInfo[i] = (byte) (quickId.getInt(i) & 0xff);
        promise.resolve(getFlashBaseInfo(baseInfo));
    }

    @ReactMethod
    public void setFlashInfo(ReadableArray quickId, String flashInfo, Promise promise){
        byte[] baseInfo = new byte[quickId.size()];
        for(int i = 0; i< quickId.size(); i++) baseInfo[i] = (byte) (quickId.getInt(i) & 0xff);
        String result = setFlashBaseInfo(baseInfo, flashInfo);
        // The native result must be JSON text with an integer "code" field. A missing code gives a
        // null that fails when putInt unboxes it, and a value of another type fails the cast.
        Map resultObj = (Map) JSON.parse(result);
        WritableMap resultWriteObj = new WritableNativeMap();
        Integer code = (Integer) resultObj.get("code");
        resultWriteObj.putInt("code",code);
        resultWriteObj.putString("result",result);
        // On success the buffer that was passed to the native call is returned as rawData. Bytes
        // are sign-extended when pushed, so a value sent as 200 comes back as -56.
        if(code == 1){
            WritableArray resData = new WritableNativeArray();
            for(int i = 0; i < baseInfo.length; i++) resData.pushInt(baseInfo[i]);
            resultWriteObj.putArray("rawData",resData);
        }
        promise.resolve(resultWriteObj);
    }

    @ReactMethod
    public void decrypUpgradeData(ReadableArray rawData, Promise promise){
        byte[] upData = new byte[rawData.size()];
        for(int i = 0; i< rawData.size(); i++) upData[i] = (byte) (rawData.getInt(i) & 0xff);
        try{
            // decrypts upData in place
            aesDecryp(upData);
        } catch (IOError e) {
            Log.i("decrypUpgradeData", e.getMessage());
            promise.reject("decrypUpgradeData", e);
            return;
        }
        WritableArray resData = new WritableNativeArray();
        // Only IOError is caught, so other throwables propagate.
        for(int i = 0; i < upData.length; i++) resData.pushInt(upData[i]);
        promise.resolve(resData);
    }

    @ReactMethod
    public void decodeData(ReadableArray rawData, Promise promise) {
        Log.i("decodeData", "start");
        byte[] inputData = new byte[rawData.size()];
        // The native call writes into this fixed 2048-byte buffer and returns the byte count as a
        // decimal string. That count must be between 0 and 2048 for the copy loop below to stay in
        // bounds.
        byte[] outData = new byte[2048];
        // Only a default, since a rejected call returns before this value is read.
        String length = "0";
        for(int i = 0; i< rawData.size(); i++) inputData[i] = (byte) (rawData.getInt(i) & 0xff);
        try{
            Log.i("decodeData", "start decode");
            length = Decode(inputData, outData);
            Log.i("decodeData result", length);
        }catch (IOError e) {
            Log.i("decodeData", e.getMessage());
            promise.reject("decodeData", e);
            return;
        }
        WritableArray resData = new WritableNativeArray();
        WritableMap resultWriteObj = new WritableNativeMap();
        // Integer.parseInt runs on every pass. A non-numeric result throws NumberFormatException,
        // which is not caught here. Values are copied as signed bytes.
        for(int i = 0; i < Integer.parseInt(length); i++) resData.pushInt(outData[i]);
        resultWriteObj.putArray("data",resData);
        resultWriteObj.putString("size",length);
        promise.resolve(resultWriteObj);
    }

    @ReactMethod
    public void encodeData(ReadableArray rawData, Promise promise) {
        Log.i("encodeData", "start");
        byte[] inputData = new byte[rawData.size()];
        // Same output contract as decodeData: a 2048-byte buffer, with the count returned as a
        // decimal string.
        byte[] outData = new byte[2048];
        String length = "0";
        for(int i = 0; i < rawData.size(); i++) inputData[i] = (byte) (rawData.getInt(i) & 0xff);
        try{
            Log.i("encodeData", "start encode");
            length = Encode(inputData, outData);
            Log.i("encodeData result", length);
        }catch (IOError e) {
            Log.i("encodeData", e.getMessage());
            promise.reject("encodeData", e);
            return;
        }
        WritableArray resData = new WritableNativeArray();
        WritableMap resultWriteObj = new WritableNativeMap();
        for(int i = 0; i < Integer.parseInt(length); i++) resData.pushInt(outData[i]);
        resultWriteObj.putArray("data",resData);
        resultWriteObj.putString("size",length);

        promise.resolve(resultWriteObj);
    }

    @ReactMethod
    public void bmp2Hex(ReadableArray rawData, Promise promise) {
        Log.i("bmp2Hex", "start");
        byte[] inputData = new byte[rawData.size()];
        // This call gets a larger 5120-byte buffer, and the returned count must stay within it.
        byte[] outData = new byte[5120];
        String length = "0";
        for(int i = 0; i <  rawData.size(); i++) inputData[i] = (byte) (rawData.getInt(i) & 0xff);
        try{
            Log.i("bmp2Hex", "start encode");
            length = bmp2hex(inputData, outData);
            Log.i("bmp2Hex result", length);
        }catch (IOError e) {
            Log.i("bmp2Hex", e.getMessage());
            promise.reject("bmp2Hex", e);
            return;
        }
        WritableArray resData = new WritableNativeArray();
        WritableMap resultWriteObj = new WritableNativeMap();
        for(int i = 0; i < Integer.parseInt(length); i++) resData.pushInt(outData[i]);
        resultWriteObj.putArray("data",resData);
        resultWriteObj.putString("size",length);

        promise.resolve(resultWriteObj);
    }

    @ReactMethod
    public void getHistoryData(ReadableArray history, String authKey, Promise promise){
        byte[] baseInfo = new byte[history.size()];
        for(int i = 0; i< history.size(); i++) baseInfo[i] = (byte) (history.getInt(i) & 0xff);
        // The auth key is passed through unchanged, and the native string resolves as it is. This
        // method never rejects its promise.
        promise.resolve(getHistoryInfo(baseInfo, authKey));
    }

    @ReactMethod
    public void getPathFromUri(String str_uri, Promise promise){
        // Resolves null when the URI matches neither of the forms that uriToPath handles.
        promise.resolve(uriToPath(Uri.parse(str_uri)));
    }
    /*====== private ======*/
    private byte[] toByteArray(int[] array) {
        // Values above 127 wrap to negative bytes, as in the bridge methods.
        byte[] bRet = new byte[array.length];

        for(int i = 0; i < array.length; i++)
            bRet[i] = (byte) (array[i] & 0xff);
        return bRet;
    }

    private int[] toIntArray(byte[] array) {
        // Sign-extends each byte, so the byte -56 becomes the int -56, not 200.
        int[] iRet = new int[array.length];
        for(int i = 0; i < array.length; i++)
            iRet[i] = array[i];
        return iRet;
    }

    private static String uriToPath(Uri uri) {
        String path = null;
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            // For file URIs the decoded path is returned unchanged.
            path = file.getPath();
        } else if ("content".equals(uri.getScheme())) {
            // document tree URIs: "tree/<volume>:<relative path>"
            List<String> pathSegments = uri.getPathSegments();
            // getPathSegments returns decoded segments, so "tree/primary%3ADownload%2Fx" yields
            // ["tree", "primary:Download/x"]. An empty path makes get(0) throw.
            if (pathSegments.get(0).equalsIgnoreCase("tree")) {
                // With a limit of 2 the split happens only at the first colon, so
                // "primary:Download/x" gives the volume "primary" and the rest "Download/x". A
                // segment with no colon leaves a single element, and parts[1] then throws.
                String[] parts = pathSegments.get(1).split(":", 2);
                if (parts[0].equalsIgnoreCase("primary")) {
                    // The primary volume resolves under the external storage directory, for
                    // example ending in "/Download/x".
                    path = new File(Environment.getExternalStorageDirectory(), parts[1]).getAbsolutePath();
                } else {
                    // Any other volume ID maps to /storage/<id>/<rest>, so "1234-ABCD:Music" gives
                    // "/storage/1234-ABCD/Music".
                    path = "/storage/" + parts[0] + "/" + parts[1];
                }
            }
        }
        // Content URIs that are not tree URIs, and all other schemes, return null.
        return path;
    }
}
