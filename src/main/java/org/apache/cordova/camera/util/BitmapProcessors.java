/*
 * Picks a processor implementation for an image by its MIME type. The entry method first reads the
 * image's bounds and type through BitmapUtil. It then looks the type up in a static map filled
 * once at class load, and falls back to the default processor for any type not in the map. Each
 * call builds a new processor holding the Cordova interface and the image info.
 */
package org.apache.cordova.camera.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaInterface;

public final class BitmapProcessors {
    private interface BitmapProcessorCreator {
        BitmapProcessor create(CordovaInterface cordova, BitmapInfo bitmapInfo);
    }

    private static BitmapProcessorCreator jpgBitmapProcessorCreator = new BitmapProcessorCreator() {

        @Override
        public BitmapProcessor create(CordovaInterface cordova, BitmapInfo bitmapInfo) {
            return new JpgBitmapProcessor(cordova, bitmapInfo);
        }
    };
    private static BitmapProcessorCreator pngBitmapProcessorCreator = new BitmapProcessorCreator() {
        @Override
        public BitmapProcessor create(CordovaInterface cordova, BitmapInfo bitmapInfo) {
            return new PngBitmapProcessor(cordova, bitmapInfo);
        }
    };
    private static BitmapProcessorCreator defaultBitmapProcessorCreator = new BitmapProcessorCreator() {
        @Override
        public BitmapProcessor create(CordovaInterface cordova, BitmapInfo bitmapInfo) {
            return new DefaultBitmapProcessor(cordova, bitmapInfo);
        }
    };
    /**
     * Static initializers run in textual order, so this must stay below the three creator fields;
     * if it moved above them, the map would be filled with null creators.
     */
    private static Map<String, BitmapProcessorCreator> creatorMap = buildCreatorMap();


    public static BitmapProcessor bitmapProcessor(CordovaInterface cordova, String bitmapUri) throws IOException {
        BitmapInfo bitmapInfo = BitmapUtil.getBitmapInfo(cordova, bitmapUri);
        BitmapProcessorCreator creator = getBitmapProcessorCreator(bitmapInfo.getMimeType());
        return creator.create(cordova, bitmapInfo);
    }

    private static BitmapProcessorCreator getBitmapProcessorCreator(String mimeType) {
        // The MIME type is null when the bounds decode cannot identify the image;
        // HashMap.get(null) then returns null and the default processor is chosen.
        BitmapProcessorCreator creator = creatorMap.get(mimeType);
        if (creator == null) {
            creator = defaultBitmapProcessorCreator;
        }
        return creator;
    }

    private static Map<String, BitmapProcessorCreator> buildCreatorMap() {
        Map<String, BitmapProcessorCreator> map = new HashMap<String, BitmapProcessorCreator>();

        // Both the standard and the nonstandard JPEG spelling map to the JPEG processor; keys
        // match exactly, so a type such as image/webp goes to the default.
        map.put("image/jpeg", jpgBitmapProcessorCreator);
        map.put("image/jpg", jpgBitmapProcessorCreator);
        map.put("image/png", pngBitmapProcessorCreator);

        return map;
    }
}
