/*
 * Loads images from a content Uri into memory, decodes them subsampled so the longer side lands
 * near 2048 pixels, and scales bitmaps to a fixed width or to fit a box. loadBitmap reads the
 * whole stream with readAllBytes and hands the bytes to decodeScaled, which decodes twice: once
 * for bounds only, then for pixels. Also sorts file names by the three characters before their
 * extension.
 */
package com.welvirio.pdfscanner.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    public static Bitmap loadBitmap(Context context, Uri uri) {

        ContentResolver res = context.getContentResolver();
        byte[] buffer = null;

        Bitmap bitmap = null;
        try {
            // readAllBytes closes the stream; any failure, including a Uri that cannot be opened,
            // is logged and leaves the result null.
            InputStream is = res.openInputStream(uri);
            buffer = readAllBytes(is);
            bitmap = decodeScaled(buffer);
        } catch (Exception err) {
            FirebaseCrashlytics.getInstance().recordException(err);
            err.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap decodeScaled(byte[] buffer) {
        // A null buffer returns null; when the bounds cannot be read they stay below 2048, scale
        // stays 1, and the second decode returns null.
        if (buffer != null) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(buffer, 0, buffer.length, opt);
            int width = opt.outWidth;
            int height = opt.outHeight;
            int scale = 1;

            // Subsample so that the longer side ends up near 2048 pixels
            if (width >= height) {

                if (width >= 2048) {
                    // For 5000 by 3000, 5000 / 2048 is about 2.44, rounded to 2, halving both
                    // sides to 2500 by 1500; a 3000-wide image rounds 1.46 down to 1 and is
                    // decoded full size.
                    scale = Math.round((float) width / 2048);
                }

            } else {
                if (height >= 2048) {
                    scale = Math.round((float) height / 2048);
                }

            }

            opt.inJustDecodeBounds = false;
            // The decoder rounds inSampleSize down to a power of two, so a computed 3 acts as 2.
            opt.inSampleSize = scale;
            return BitmapFactory.decodeByteArray(buffer, 0, buffer.length, opt);
        } else {
            return null;
        }

    }

    public static byte[] readAllBytes(InputStream inputStream)
            throws IOException {
        // The stream is copied 63 bytes at a time into memory, and both streams are closed here
        // once the copy completes, so callers must not reuse inputStream.
        byte[] buf = new byte[63];
        int readLen;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        while ((readLen = inputStream.read(buf)) != -1)
            outputStream.write(buf, 0, readLen);
        byte[] b = outputStream.toByteArray();
        outputStream.close();
        inputStream.close();
        return b;
    }

    public static Bitmap scaleToWidth(Bitmap source){
        int width = source.getWidth();
        int height = source.getHeight();
        int newWidth = 320;
        // Height uses the same factor to keep the aspect ratio: 640 by 480 becomes 320 by 240.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = scaleWidth ;
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);
        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(source, 0, 0, width, height,
                matrix, true);
        return resizedBitmap;
    }

    public static Bitmap scaleToFit(Bitmap source,int newWidth,int newHeight){
        int width = source.getWidth();
        int height = source.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight =  ((float) newHeight) / height;
        // Taking the smaller ratio keeps the whole image inside the box: 1000 by 500 into 500 by
        // 500 gives ratios 0.5 and 1.0, so 0.5 and a 500 by 250 result.
        if(scaleWidth>scaleHeight) {
          scaleWidth= scaleHeight;
        }
        ErrorLogger.log("sad", scaleWidth+"  " + ((float) newWidth) / width+ "   " +((float) newHeight) / height);
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleWidth);
        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(source, 0, 0, width, height,
                matrix, true);
        return resizedBitmap;
    }

    // Selection sort on the three characters that precede the four-character extension
    public static void sortByPageNumber(String[] files){
       int startSubArray=0;
       while(startSubArray<files.length-1){
           String min=files[startSubArray];
           int minIndex=startSubArray;
           startSubArray++;
           for(int i=startSubArray;i<files.length;i++){
              String current=files[i];
              // Each name needs at least seven characters or substring throws; "page_012.jpg"
              // yields "012". The comparison is by string, so keys order numerically only when all
              // have the same number of digits.
              String minN = min.substring(min.length() - 7, min.length() - 4);
              String currentN=current.substring(current.length() - 7, current.length() - 4);
              if(minN.compareTo(currentN)>0){
                  min=current;
                  minIndex=i;
              }
           }
           // startSubArray was already advanced, so the smallest key found is swapped into the
           // slot just before it.
           files[minIndex]=files[startSubArray-1];
           files[startSubArray-1]=min;
       }
    }
}
