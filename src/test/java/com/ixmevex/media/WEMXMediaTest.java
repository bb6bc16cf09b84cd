/*
 * Checks WEMXMedia's video and image helpers with Robolectric's retriever and storage shadows.
 * Thumbnails are written as JPEG and scaled to a height with the aspect ratio kept. Average colors
 * come from a video frame or a sampled image. Media folders map to the shared public folders.
 */
package com.ixmevex.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class WEMXMediaTest {

    /**
     * A solid ARGB_8888 bitmap of the given size, used either as a video frame or saved as an
     * image.
     */
    private static Bitmap frame(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void videoThumbnailIsScaledToTheAskedHeight() {
        // External storage is not mounted yet, so the call returns an empty path.
        assertEquals("", WEMXMedia.createVideoBitmapByHeight("/videos/clip.mp4", "/thumbs/", 360));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Height 360 keeps the 16:9 ratio of the 1920x1080 frame: 1920 * 360 / 1080 = 640 wide.
        ShadowMediaMetadataRetriever.addFrame("/videos/clip.mp4", 1, frame(1920, 1080, Color.RED));
        String path = WEMXMedia.createVideoBitmapByHeight("/videos/clip.mp4", "/thumbs/", 360);
        // The file is named after the video with a .jpg extension and ends up in the given folder.
        assertTrue(path.endsWith("/thumbs/clip.jpg"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size, filling outWidth and outHeight without building
        // a bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        assertEquals(640, options.outWidth);
        assertEquals(360, options.outHeight);

        // The default call makes its folder, parents included.
        assertTrue(WEMXMedia.createVideoBitmap("/videos/clip.mp4").endsWith("/weMX/temp/clip.jpg"));
    }

    @Test
    public void averageColorsOfAFrameAndAnImage() throws Exception {
        // With no video opened, the average is 0.
        assertEquals(0, WEMXMedia.getVideoFrameAverageColor(0));
        Bitmap half = frame(40, 40, Color.BLUE);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 40; y++) {
                half.setPixel(x, y, Color.RED);
            }
        }
        // The frame is registered at 2500000 µs and getVideoFrameAverageColor(2500) finds it, so
        // that argument is in milliseconds.
        ShadowMediaMetadataRetriever.addFrame("/videos/clip.mp4", 2500000, half);
        WEMXMedia.openVideo("videos/clip.mp4");
        // Half red and half blue average to 255 / 2 per channel, truncated to 127, giving rgb(127,
        // 0, 127).
        assertEquals(Color.rgb(127, 0, 127), WEMXMedia.getVideoFrameAverageColor(2500));
        WEMXMedia.releaseVideo();

        File image = File.createTempFile("image", ".png");
        FileOutputStream out = new FileOutputStream(image);
        frame(64, 32, Color.GREEN).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // A solid image averages to its own color whatever the 16 by 16 sampling size.
        assertEquals(Color.GREEN, WEMXMedia.getImageAverageColor(image.getPath(), 16, 16));
    }

    @Test
    public void mediaFolderIsTheSharedFolderOfItsType() {
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString(),
                WEMXMedia.getMediaFolder(Environment.DIRECTORY_MOVIES));
    }
}
