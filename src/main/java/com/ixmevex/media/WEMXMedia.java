/*
 * Android media helpers. They save a video frame as a JPEG thumbnail under external storage,
 * compute an average colour for a video frame or an image by sparse pixel sampling, and resolve
 * public media folders. openVideo, getVideoFrameAverageColor and releaseVideo share one static
 * retriever, so the order is openVideo, then any number of frame queries, then releaseVideo;
 * opening again releases the previous retriever first. Image decoding first reads only the bounds
 * to choose a power-of-two subsampling factor.
 */
package com.ixmevex.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WEMXMedia {
    private static final boolean ISDEBUG = false;
	
	public static String createVideoBitmap(String fullFilePath) {
		// A height of 0 turns off scaling, so the frame is saved at full size under <external
		// storage>/weMX/temp/.
		return createVideoBitmapByHeight(fullFilePath, "/weMX/temp/", 0);
	}
	
	/**
	 * Returns "" when storage isn't mounted or the JPEG write fails, otherwise the saved path.
	 * dscDir is joined directly to the storage root, so it needs both a leading and a trailing
	 * slash.
	 */
	public static String createVideoBitmapByHeight(String fullFilePath, String dscDir, int dscHeight) {
        String imagePath = "";
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.e("WEMX", "Not exist Environment.MEDIA_MOUNTED");
        } else {
        	MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever(); 
    		mediaMetadataRetriever.setDataSource(fullFilePath);
            // With no time argument, the retriever picks a representative frame itself.
            Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime();
            // Only shrinks: frames no taller than dscHeight are kept as they are.
            if(dscHeight > 0 && bitmap.getHeight() > dscHeight)
                bitmap = scaleBitmap(bitmap, dscHeight);

            String save_path = Environment.getExternalStorageDirectory().toString() + dscDir; 
            File file_path = new File(save_path);
    		if (!file_path.exists()) {
    			// mkdirs() also creates missing parent levels.
    			file_path.mkdirs();
    		}
    		
    		// The name is taken after the last '/' and the extension is cut at the last '.', so
    		// /sdcard/a/clip.mp4 becomes save_path + clip.jpg. Same-named videos in different
    		// folders therefore write to the same JPEG, and a name with no dot makes substring
    		// throw.
    		String fileName = fullFilePath.substring(fullFilePath.lastIndexOf("/")+1);
            String fileNameWithoutExtension = fileName.substring(0, fileName.lastIndexOf("."));

            imagePath = save_path + fileNameWithoutExtension + ".jpg";

            try {
                FileOutputStream out = new FileOutputStream(imagePath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.close();
            } catch (IOException e) {
                Log.e("FileNotFoundException:", e.getMessage());
                // An empty path tells the caller that the save failed.
                imagePath = "";
            } finally {
                try {
                    // Runs on both the success path and the IOException path, so the retriever is
                    // always freed.
                    mediaMetadataRetriever.release();
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
            }
        }
		return imagePath;
	}
	
	static MediaMetadataRetriever sMediaMetadataRetriever = null;
	public static void openVideo(String fullFilePath) {
		if(sMediaMetadataRetriever != null)
			releaseVideo();
		sMediaMetadataRetriever = new MediaMetadataRetriever();
		String dataPath = fullFilePath;
		// Makes paths that look relative absolute, for example "sdcard/v.mp4" becomes
		// "/sdcard/v.mp4".
		if(dataPath.startsWith("/") == false) {
			dataPath = "/" + dataPath;
		}
		sMediaMetadataRetriever.setDataSource(dataPath);
	}
	
	public static void releaseVideo() {
		try {
			if(sMediaMetadataRetriever != null) {
				sMediaMetadataRetriever.release();
				sMediaMetadataRetriever = null;
			}
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Returns 0 when no video is open.
	 */
	public static int getVideoFrameAverageColor(int msec) {
		int nColor = 0x0;
		if(sMediaMetadataRetriever == null) {
			Log.d("WEMX", "Failed to getVideoFrameAverageColor() because openVideo() is not called.");
			return nColor;
		}
		// getFrameAtTime takes microseconds, so 1500 ms becomes 1,500,000. The 1000L makes the
		// multiplication long, so large msec values don't overflow int.
		long v = msec*1000L;
		Bitmap bmp = sMediaMetadataRetriever.getFrameAtTime(v);
		// getFrameAtTime can return null, and getAverageColor maps null to 0.
		nColor = getAverageColor(bmp);
		return nColor;
	}

    public static int getImageAverageColor(String fullFilePath, int reqWidth, int reqHeight) {
        int nColor = 0x0;
        // Prepends a leading slash, as openVideo does, so a relative-looking path becomes
        // absolute.
        if(!fullFilePath.startsWith("/"))
            fullFilePath = "/" + fullFilePath;
        // reqWidth and reqHeight only bound the subsampling; the decoded size can be larger.
        Bitmap bmp = decodeSampledBitmap(fullFilePath, reqWidth, reqHeight);
        if(bmp != null)
            nColor = getAverageColor(bmp);
        else
            Log.e("WEMX", "getImageAverageColor() Failed to decode image : " + fullFilePath);
        return nColor;
    }
	
	// Averages a grid of about 20x20 sampled pixels.
	public static int getAverageColor(Bitmap bmp)
    {
		// The step is the size divided by 20, but at least 1. For 1920x1080 the steps are 96 and
		// 54, giving 20 columns by 20 rows, or 400 samples; a 30-pixel-wide image uses every
		// column.
		final int horizontalSamples = 20;
		final int verticalSamples = 20;
		
		if(bmp == null)
			return 0;

		// The sums can't overflow: fewer than 40 steps per axis gives at most 1521 samples times
		// 255. Alpha is ignored, and Color.rgb returns an opaque colour.
		int R = 0; int G = 0; int B = 0;
		int height = bmp.getHeight();
		int width = bmp.getWidth();
        int n = 0;
		int heightGap = Math.max(1, height/horizontalSamples);
		int widthGap = Math.max(1, width/verticalSamples);

		for(int x = 0; x < width; x=x+widthGap)
		{
			for(int y = 0; y < height; y=y+heightGap)
			{
			    int color = bmp.getPixel(x, y);
				R += Color.red(color);
				G += Color.green(color);
				B += Color.blue(color);
                n++;
			}
		}
		// Integer division rounds each channel mean down.
		R /= n;
		G /= n;
		B /= n;

		int color = Color.rgb(R, G, B);

		return color;
    }
	
	private static Bitmap scaleBitmap(Bitmap bm, int viewHeight) { 
	    int bmWidth = bm.getWidth(); 
	    int bmHeight = bm.getHeight(); 
	    float bmWidth2 = bmWidth; 
	    float bmHeight2 = bmHeight; 

	    if(bmHeight > viewHeight) { 
	        // The new height is viewHeight and width keeps the ratio. 1920x1080 to 360 gives a
	        // factor of about 0.333, or 640x360; sizes are rounded, since the float factor can
	        // leave 359.99.
	        float percent = bmHeight / 100f; 
	        float scale = viewHeight / percent; 
	        bmWidth2 = bmWidth2 * (scale/100); 
	        bmHeight2 = bmHeight2 * (scale / 100); 
	    } 

	    bm = Bitmap.createScaledBitmap(bm, Math.round(bmWidth2), Math.round(bmHeight2), true); 
	    return bm; 
	}

    private static Bitmap decodeSampledBitmap(String filePath, int reqWidth, int reqHeight) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        // Returns null if the file can't be decoded, which getImageAverageColor checks for.
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Finds the largest power of two that keeps both half-dimensions above the request. For
     * 4000x3000 with a 500x500 request, the halves are 2000x1500 and the factor goes 1, 2, 4, then
     * stops because 2000/4 is not above 500; the image decodes at about 1000x750.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static String getMediaFolder(String type) {
        // type is an Environment.DIRECTORY_* constant, for example DIRECTORY_MOVIES.
        return Environment.getExternalStoragePublicDirectory(type).toString();
	}

    // release() declares IOException on newer API levels; pass it on unchecked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the checked exception pass on unwrapped. The RuntimeException
        // return type lets callers write throw sneakyThrow(e), so the compiler treats that branch
        // as ended.
        throw (T) thrown;
    }
}
