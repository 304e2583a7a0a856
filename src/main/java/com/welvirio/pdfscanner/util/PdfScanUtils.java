/*
 * Static helpers for a document scanner app. The main job is turning a folder of page JPEGs into
 * one PDF: each page is written as a single-page PDF in a temp folder, and then all of them are
 * merged. The page quality used there is read from the preference store, and showQualityDialog
 * writes it to the same key. The other helpers size files and folders for display, work out camera
 * and screen orientation, launch store, viewer, picker and share intents through FileProvider
 * URIs, and set up banner and interstitial ads. The path constants are shared by several methods,
 * and most methods catch their own exceptions and return a default value.
 */
package com.welvirio.pdfscanner.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.welvirio.pdfscanner.MainActivity;
import com.welvirio.pdfscanner.R;
import com.welvirio.pdfscanner.config.MyApplication;
import com.welvirio.pdfscanner.config.ScanSettings;
import com.welvirio.pdfscanner.data.PreferenceStore;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Only static members, so nothing is held per instance. The three path constants are built once,
 * when the class is first loaded, from the external storage root.
 */
@SuppressLint("DefaultLocale")
public class PdfScanUtils {
    /**
     * Top folder on external storage. Merged PDFs from exportPdf are written here as the document
     * name plus ".pdf".
     */
    public static final String rootDir = Environment.getExternalStorageDirectory().getPath() + "/PdfScanner/";
    /**
     * Holds one subfolder per document. exportPdf reads page images from documentsDir + dirName.
     */
    public static final String documentsDir = rootDir + "Documents/";
    /**
     * The dot prefix gives a hidden folder for the single-page PDFs exportPdf builds. It is
     * emptied at the start of every export.
     */
    public static final String tempDir = rootDir + ".temp/";
    /**
     * Mutable and used only by openDeveloperPage to build both store URLs.
     */
    public static String developerId = "ExampleDeveloper";

    /**
     * Shared by callers that display page images. Loading, empty and failed states each get a
     * placeholder, images are cached both in memory and on disk, and EXIF rotation is honoured.
     * RGB_565 stores two bytes per pixel instead of four, with no alpha channel.
     */
    public static final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_stub)
            .showImageForEmptyUri(R.drawable.ic_empty)
            .showImageOnFail(R.drawable.ic_error)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565).build();

    /**
     * Makes ready what the helpers here rely on: the image loader that shows pages with
     * displayOptions.
     */
    public static void initialize(Context context) {
        // The guard makes repeated calls harmless, so every screen can call this before showing
        // images. The application context is passed rather than the caller's context.
        if (!ImageLoader.getInstance().isInited()) {
            MyApplication.initImageLoader(context.getApplicationContext());
        }
    }

    /**
     * Tries the store app's market scheme first for a fixed package id. If no activity can take
     * that, startActivity throws and the web URL is tried instead.
     */
    public static void openAppStore(Context context) {
        try {
            String storeUrl = "market://details?id=" + "com.example.pdfscannerpro";
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
        } catch (Exception e) {
            // Fallback for devices with no handler for the market scheme. If this fails too, the
            // error is only printed.
            try {
                String storeUrl = "https://play.google.com/store/apps/details?id=" + "com.example.pdfscannerpro";
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Builds rootDir/dirName.pdf from the page images in documentsDir/dirName. It returns false
     * when the folder is missing or empty, or when any step throws. A folder whose files all fail
     * the name pattern still returns true, with no merge done.
     */
    public static boolean exportPdf(Context context, String dirName) {
        boolean status = false;
        try {
            // Creating the three folders first lets the temp cleanup and the writes below find
            // their paths.
            createAppDirectories();

            // Clears out pages left by an earlier export, because the merge step below adds every
            // file found in tempDir.
            File[] list_file = new File(tempDir).listFiles();

            if (list_file != null && list_file.length > 0) {
                for (File aList_file : list_file) {
                    aList_file.delete();
                }
            }

            String fullPathDir = documentsDir + dirName;

            // list() gives null when the folder does not exist, and that case falls through to
            // return false.
            String[] list = new File(fullPathDir).list();

            List<String> pathList = new ArrayList<>();

            if (list != null && list.length > 0) {
                for (String aList : list) {
                    // Page names are 18 digits followed by "jpg". Because the dot is a regex
                    // wildcard, the 19th character can be anything.
                    if (aList.matches("[0-9]{18}.jpg")) {
                        pathList.add(aList);
                    }
                }

                // The same comparator orders the temp PDFs at the merge step, so the merged page
                // order follows this image order.
                Collections.sort(pathList, Comparators.pageSuffixAsc);

                for (int i = 0, size = pathList.size(); i < size; i++) {

                    Rectangle rectangle = PageSize.A4;
                    // The 15th character of the name, at index 14, picks the page size. For
                    // example, "123456789012341000.jpg" has '1' there and gets A4. Any digit
                    // outside 0 to 5 keeps the A4 default set above.
                    int pageTypeId = Integer.parseInt(pathList.get(i).substring(14, 15));

                    switch (pageTypeId) {
                        case 0:
                            rectangle = PageSize.LETTER;
                            break;
                        case 1:
                            rectangle = PageSize.A4;
                            break;
                        case 3:
                            rectangle = PageSize.A3;
                            break;
                        case 4:
                            rectangle = PageSize.A5;
                            break;
                        case 2:
                            rectangle = PageSize.LEGAL;
                            break;
                        case 5:
                            // Width and height in PDF points, as used by iText rectangles.
                            rectangle = new Rectangle(241, 156); // ID Card
                            break;
                        default:
                            break;
                    }

                    Document pdfDoc = new Document(rectangle);
                    PreferenceStore prefs = PreferenceStore.get(context);
                    // Margins are kept unless the preference is stored as false. With zero
                    // margins, the image below is fitted to the full page.
                    if (!prefs.readBoolean("page_have_margin", true)) {
                        pdfDoc.setMargins(0, 0, 0, 0);
                    }
                    String fullPathFile = fullPathDir + "/" + pathList.get(i);
                    String fullPathFileName = pathList.get(i);
                    // Swaps ".jpg" for ".pdf", so each temp PDF keeps the digits of its image.
                    // "123456789012341000.jpg" becomes tempDir + "123456789012341000.pdf".
                    fullPathFileName = fullPathFileName.substring(0, fullPathFileName.length() - 4) + ".pdf";
                    String pathPdfFile = tempDir + fullPathFileName;

                    Bitmap bitmap = BitmapFactory.decodeFile(fullPathFile);

                    // This is the value saved by showQualityDialog's seek bar.
                    int quality = prefs.readInt(ScanSettings.qualityPrefKey, ScanSettings.defaultQuality);

                    // Any stored value outside the allowed range is treated as maximum quality, so
                    // the original file is embedded unchanged.
                    if (quality > ScanSettings.maxQuality || quality < ScanSettings.minQuality) {
                        quality = ScanSettings.maxQuality;
                    }

                    Image pdfImg;
                    // At maximum quality, the JPEG file's own bytes go into the PDF. Otherwise the
                    // decoded bitmap is re-encoded as JPEG at the chosen quality, which usually
                    // shrinks the page.
                    if (quality == ScanSettings.maxQuality) {
                        pdfImg = Image.getInstance(fullPathFile);
                    } else {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                        pdfImg = Image.getInstance(stream.toByteArray());
                    }

                    if (pdfImg != null) {
                        // Scales the image down or up, keeping its aspect ratio, so it fits inside
                        // the page area left after the margins.
                        pdfImg.scaleToFit(pdfDoc.getPageSize().getWidth() - pdfDoc.leftMargin() - pdfDoc.rightMargin(),
                                pdfDoc.getPageSize().getHeight() - pdfDoc.topMargin() - pdfDoc.bottomMargin());
                        // The file is opened only once the image is ready, so a failed load
                        // leaves no stream open.
                        PdfWriter.getInstance(pdfDoc, new FileOutputStream(pathPdfFile));
                        pdfDoc.open();
                        pdfDoc.add(pdfImg);
                        pdfDoc.close();
                    }
                }
            } else {
                return false;
            }

            // Second phase: merges every single-page PDF now in tempDir into one file.
            String[] fileList = new File(tempDir).list();
            if (fileList != null && fileList.length > 0) {
                List<String> pdfList = new ArrayList<>();

                Collections.addAll(pdfList, fileList);
                Collections.sort(pdfList, Comparators.pageSuffixAsc);

                if (pdfList.size() > 0) {
                    PdfReader reader;
                    // The merged file goes to rootDir, next to the Documents folder rather than
                    // inside it, and overwrites any earlier export with the same name.
                    String exportFilePath = rootDir + dirName + ".pdf";
                    Document pdfDoc = new Document();
                    // PdfCopy copies each source page with its own size, so pages of mixed sizes
                    // keep the sizes chosen above. The plain new Document() size does not apply to
                    // copied pages.
                    PdfCopy pdf = new PdfCopy(pdfDoc, new FileOutputStream(exportFilePath));
                    pdfDoc.open();
                    for (int j = 0; j < pdfList.size(); j++) {
                        reader = new PdfReader(tempDir + pdfList.get(j));
                        pdf.addDocument(reader);
                        reader.close();
                    }

                    pdf.close();
                    pdfDoc.close();
                }
            }

            // Reached only when nothing above threw.
            status = true;

        } catch (Exception e) {
            // Any failure, such as an unreadable image or a write error, is reported to
            // Crashlytics and makes the method return false.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Computes the display orientation for the back camera.
     *
     * @param context app context.
     * @return orientation in degrees
     */
    @SuppressWarnings("deprecation")
    public static int getCameraDisplayOrientation(Context context) {
        int rotation = 0;
        Camera.CameraInfo info = null;
        // The loop stops at the first back-facing camera. With no back camera, info ends up
        // holding the last camera's data, and the front-camera branch below then handles it.
        int cameraCount = Camera.getNumberOfCameras();

        for (int i = 0; i < cameraCount; i++) {
            info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
        }

        // The cast means context must be an Activity, because only an Activity exposes a window
        // manager here.
        int deviceRotation = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();

        switch (deviceRotation) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
            default:
                rotation = 0;
        }

        int result = 0;
        // A front camera's preview is mirrored, so its angle is added and then negated. For
        // example, sensor 270 with device 90 gives (270+90)%360 = 0, and then (360-0)%360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + rotation) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else {
            // For a back camera, the device rotation is subtracted from the sensor angle, and +360
            // keeps the result non-negative. Sensor 90 with device 0 gives 90, and with device 90
            // it gives 0.
            result = (info.orientation - rotation + 360) % 360;
        }

        return result;
    }

    /**
     * format display size file.
     *
     * @param file file to measure
     * @return return formatted size
     */
    public static String formatFileSize(File file) {
        // A missing file yields "0MB", without the brackets every other result has.
        String fileSize = "0MB";
        try {
            if (file.exists()) {
                long length = file.length();
                // Values are rounded to two decimals. 1,536,000 bytes is 1.4648... MB, shown as
                // "(1.46 MB)". 2048 bytes gives "(2.0 KB)", and exactly 1024 bytes gives "(1024
                // B)" because both tests are strict.
                if (length > 1024 * 1024) {
                    double value = (double) length / (double) (1024 * 1024);
                    fileSize = "(" + ((double) Math.round(value * 100.00) / 100.00) + " MB)";
                } else if (length > 1024) {
                    double value = (double) length / (double) 1024;
                    fileSize = "(" + ((double) Math.round(value * 100.00) / 100.00) + " KB)";
                } else {
                    fileSize = "(" + length + " B)";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileSize;
    }

    /**
     * calculate size of the directory.
     *
     * @param dir dir file
     * @return return the directory's size
     */
    private static long getDirectorySize(File dir) {
        long size = 0;

        try {
            // listFiles returns null for an unreadable folder, so that folder adds 0 to the total.
            File[] files = dir.listFiles();

            if (files != null && files.length > 0) {
                for (File aFile : files) {
                    if (aFile.isFile()) {
                        size += aFile.length();
                    } else {
                        // Subfolders are summed depth-first, so the total covers the whole tree.
                        size += getDirectorySize(aFile);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return size;
    }

    /**
     * FormatSize of the directory.
     *
     * @param folder folder
     * @return folder's formatted size
     */
    public static String formatFolderSize(File folder) {
        String dirSize = "0MB";

        try {
            // A missing path, or one that is a file, gives "0MB". Otherwise the same bands and
            // rounding as formatFileSize apply to the summed size.
            if (folder.exists() && folder.isDirectory()) {
                long size = getDirectorySize(folder);
                if (size > 1024 * 1024) {
                    double value = (double) size / (double) (1024 * 1024);
                    dirSize = "(" + ((double) Math.round(value * 100.00) / 100.00) + " MB)";
                } else if (size > 1024) {
                    double value = (double) size / (double) 1024;
                    dirSize = "(" + ((double) Math.round(value * 100.00) / 100.00) + " KB)";
                } else {
                    dirSize = "(" + size + " B)";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dirSize;
    }

    /**
     * Image direction.
     *
     * @param context context.
     * @param uri     uri.
     * @return orientation of the image, or 0.
     */
    public static int getImageOrientation(Context context, Uri uri) {
        int rotate = 0;
        Cursor cursor = null;
        try {
            String[] columns = {MediaStore.Images.ImageColumns.ORIENTATION};
            // Only the orientation column is asked for, so column 0 holds it. A URI the resolver
            // cannot query throws, and 0 is returned.
            cursor = context.getContentResolver().query(uri, columns, null,
                    null, null);

            // The orientation is read only when exactly one row comes back; otherwise 0 is
            // returned. The cursor is closed on every path.
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                rotate = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rotate;
    }

    /**
     * Open the developer page in store.
     */
    public static void openDeveloperPage(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://apps/developer?id=" + developerId));
            context.startActivity(intent);
        } catch (Exception e) {
            // Web fallback for when no app handles the market scheme.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=" + developerId));
                context.startActivity(intent);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * create app content directory.
     */
    public static void createAppDirectories() {
        // mkdirs also creates missing parents. Each folder has its own try, so a failure on one
        // does not stop the others. Failures are silent, so callers cannot rely on the folders
        // existing afterwards.
        try {
            File rootDirFile = new File(rootDir);
            if (!rootDirFile.exists()) {
                rootDirFile.mkdirs();
            }
        } catch (Exception e) {
        }

        try {
            File documentsDirFile = new File(documentsDir);
            if (!documentsDirFile.exists()) {
                documentsDirFile.mkdirs();
            }
        } catch (Exception e) {
        }

        try {
            File tempDirFile = new File(tempDir);
            if (!tempDirFile.exists()) {
                tempDirFile.mkdirs();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Check orientation of the device screen.
     *
     * @return orientation.
     */
    public static boolean isPortrait(Context context) {
        try {
            // Every orientation other than landscape, including undefined, counts as portrait, and
            // an exception also gives true.
            return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * tablet check.
     *
     * @param context context
     * @return check result
     */
    public static boolean isTablet(Context context) {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Pixels divided by dots per inch gives inches. For example, 1200 by 1920 pixels at
            // 240 dpi is 5 by 8 inches, a diagonal of about 9.43, so it counts as a tablet. A
            // context that is not an Activity throws at the cast and gives false.
            float widthInInches = metrics.widthPixels / metrics.xdpi;
            float heightInInches = metrics.heightPixels / metrics.ydpi;
            double diagonalInInches = Math.sqrt(widthInInches * widthInInches + heightInInches * heightInInches);
            if (diagonalInInches >= 8) {
                // Tablet
                return true;
            } else {
                // Smartphone
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * set up ad banner.
     */
    public static void setupBannerAd(AppCompatActivity activity) {
        try {
            // Screens whose layout has no R.id.adView get null and are skipped. A view with that
            // id that is not an AdView throws at the cast, and the error is only printed.
            View adView = activity.findViewById(R.id.adView);
            if (adView != null) {
                AdView mAdView = (AdView) adView;
                mAdView.setAdListener(new AdBannerListener(activity, mAdView));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * set up the square ad banner in the screen's ads wrapper.
     */
    public static void setupSquareBannerAd(AppCompatActivity activity) {
        try {
            ViewGroup adsWrapper = activity.findViewById(R.id.adsWraper);
            if (adsWrapper != null) {
                // Each call creates a new AdView in code and adds it to the wrapper, so calling
                // this twice on one screen adds two.
                AdView mAdView = new AdView(activity);
                adsWrapper.addView(mAdView);
                mAdView.setAdListener(new AdBannerListener(activity, mAdView));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * create the Interstitial .
     *
     * @param activity activity.
     */
    public static InterstitialAd createInterstitialAd(AppCompatActivity activity) {
        //create and load the Interstitial
        try {
            final InterstitialAd ad = new InterstitialAd(activity);
            // The ad unit id comes from string resources.
            ad.setAdUnitId(activity.getResources().getString(R.string.interstitial_ad_unit_id));
            ad.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Starts loading the next ad before leaving the screen, so the returned object
                    // can be shown again. CLEAR_TOP then returns to an existing MainActivity and
                    // finishes the activities above it.
                    loadInterstitialAd(ad);
                    //jump back to the main activity
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
            });
            loadInterstitialAd(ad);
            return ad;
        } catch (Exception e) {
            e.printStackTrace();
            // Null is returned on any failure, so callers must check before showing the ad.
            return null;
        }
    }

    /**
     * view image.
     *
     * @param context context.
     * @param f       image file.
     */
    public static void viewImage(Context context, File f) {
        try {
            // The authority is the package name plus ".provider", which has to match the
            // FileProvider declared for the app, or this call throws.
            Uri imgUri = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".provider", f);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(imgUri);

            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Grants read and write access on the URI to each app that can view it, so whichever
            // one the user picks can open the file.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, imgUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            Intent openIntent = new Intent();
            openIntent.setAction(Intent.ACTION_VIEW);
            openIntent.setDataAndType(imgUri, "image/*");
            context.startActivity(openIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open PDF.
     *
     * @param f pdf file.
     */
    public static void openPdf(Context context, File f) {
        try {
            // A null or missing file does nothing, and no message is shown.
            if (f != null && f.exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Uri uri = FileProvider.getUriForFile(context,
                        context.getApplicationContext().getPackageName() + ".provider", f);
                intent.setDataAndType(uri, "application/pdf");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            // Reached when no PDF viewer is installed or the URI cannot be built. Both cases show
            // the same toast.
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(context, "Please install PDF Reader application!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pick image.
     */
    public static void pickImage(Context context, int requestCode) {
        try {
            // The picked image comes back in the calling Activity's onActivityResult under
            // requestCode. context must be an Activity.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            ((Activity) context).startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            try {
                // GET_CONTENT is tried when nothing handles ACTION_PICK. A failure here is
                // reported to Crashlytics.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                ((Activity) context).startActivityForResult(intent, requestCode);
            } catch (Exception e1) {
                FirebaseCrashlytics.getInstance().recordException(e1);
                e1.printStackTrace();
            }
        }
    }

    /**
     * rateApp.
     */
    public static void rateApp(Context context) {
        // Uses this app's own package, unlike openAppStore, which uses a fixed id.
        String appPackageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (Exception e) {
            try {
                String storeUrl = "https://play.google.com/store/apps/details?id=" + appPackageName;
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Scan media file method.
     *
     * @param context app context.
     * @param f       file to add to media library.
     */
    public static void scanMediaFile(Context context, File f) {
        try {
            // From KitKat on, only the given file is scanned. Older versions broadcast
            // media-mounted for the whole external storage root, which starts a full rescan.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent scanMediaIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanMediaIntent.setData(Uri.fromFile(f));
                context.sendBroadcast(scanMediaIntent);
            } else {
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null list still opens the chooser, with only subject and text and no attachments. The
     * caller must supply URIs that other apps can read.
     */
    public static void shareFiles(Context context, ArrayList<Uri> uriList) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));

            if (uriList != null) {
                intent.putExtra(Intent.EXTRA_STREAM, uriList);
            }

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name));
            context.startActivity(Intent.createChooser(intent, "Share"));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    public static void shareFile(Context context, File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            String type = "application/octet-stream";
            // The type is picked from the extension, and the match is case-sensitive, so
            // "notes.TXT" is sent as octet-stream.
            if (file.getName().endsWith(".gz")) {
                type = "application/x-gzip";
            } else if (file.getName().endsWith(".txt")) {
                type = "text/plain";
            }

            intent.setType(type);
            intent.putExtra(Intent.EXTRA_TEXT, file.getName());
            context.startActivity(Intent.createChooser(intent, "Share"));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    /**
     * Deletes depth-first, children before the folder itself, because a folder must be empty to be
     * deleted. The result reflects only the top item: false for null or a missing path, and false
     * when any child could not be removed.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        boolean result = false;
        if (fileOrDirectory == null) {
            return false;
        } else if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                File[] subFiles = fileOrDirectory.listFiles();
                if (subFiles != null && subFiles.length > 0) {
                    for (File subFile : subFiles) {
                        deleteRecursive(subFile);
                    }
                }
            }

            result = fileOrDirectory.delete();
        }

        return result;
    }

    /**
     * Checks the extension without regard to case, so "Scan.PDF" counts as a PDF.
     */
    public static boolean isPdfFile(File f) {
        return f.getAbsolutePath().toLowerCase().endsWith(".pdf");
    }

    /**
     * Only requests a new ad when none is loaded, so an ad that is ready is not replaced. The
     * listed test devices receive test ads.
     */
    private static void loadInterstitialAd(InterstitialAd ad) {
        if (!ad.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("TEST_DEVICE_ID_1")
                    .addTestDevice("TEST_DEVICE_ID_2")
                    .addTestDevice("TEST_DEVICE_ID_3")
                    .addTestDevice("TEST_DEVICE_ID_4")
                    .build();
            ad.loadAd(adRequest);
        }
    }

    /**
     * set up quality dialog.
     */
    public static void showQualityDialog(AppCompatActivity activity, DialogInterface.OnClickListener listener) {

        final PreferenceStore prefs = PreferenceStore.get(activity);

        // Passing null as the parent is how dialog content is usually inflated, since the dialog
        // supplies its own frame.
        View dialogView = activity.getLayoutInflater().inflate(R.layout.quality_pdf, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Set quality of PDF file");
        builder.setView(dialogView);

        final SeekBar qualitySb = dialogView.findViewById(R.id.quality_pdf_value_sb);
        final TextView qualityTv = dialogView.findViewById(R.id.current_quality_value_tv);

        CheckBox showDialogCb = dialogView.findViewById(R.id.quality_show_dialog_cb);
        showDialogCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the flag whenever the box changes, including the setChecked call below,
                // because this listener is attached first.
                prefs.writeBoolean(ScanSettings.qualityFlagKey, isChecked);
                if (isChecked) {
                    Toast.makeText(activity, "If you want to enable it,go Settings to change!", Toast.LENGTH_LONG).show();
                }
            }
        });

        // The default is false when nothing has been stored.
        showDialogCb.setChecked(prefs.readBoolean(ScanSettings.qualityFlagKey, false));


        qualitySb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int value = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                // Seek bar step i maps to quality = i*qualityStep + minQuality. The code below the
                // listener applies the inverse when the dialog opens. The value is saved only when
                // the touch ends, so a change made without a touch is not stored.
                value = i * ScanSettings.qualityStep + ScanSettings.minQuality;

                if (value == ScanSettings.maxQuality) {
                    qualityTv.setText(value + "% (No Compression)");
                } else if (value == ScanSettings.minQuality) {
                    qualityTv.setText(value + "% (Highest Compression)");
                } else if (value < ScanSettings.maxQuality / 2) {
                    qualityTv.setText(value + "% (High Compression)");
                } else {
                    qualityTv.setText(value + "% (Low Compression)");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                prefs.writeInt(ScanSettings.qualityPrefKey, value);
            }
        });

        int qualityValue = prefs.readInt(ScanSettings.qualityPrefKey, ScanSettings.defaultQuality);
        // This is the inverse of the mapping in onProgressChanged. Integer division drops any
        // stored value between steps to the step below.
        qualitySb.setProgress((qualityValue - ScanSettings.minQuality) / ScanSettings.qualityStep);
        // The label is set here as well, because setProgress does not call the listener when the
        // progress is already at that position.
        if (qualityValue == ScanSettings.maxQuality) {
            qualityTv.setText(qualityValue + "% (No Compression)");
        } else if (qualityValue == ScanSettings.minQuality) {
            qualityTv.setText(qualityValue + "% (Highest Compression)");
        } else if (qualityValue < ScanSettings.maxQuality / 2) {
            qualityTv.setText(qualityValue + "% (High Compression)");
        } else {
            qualityTv.setText(qualityValue + "% (Low Compression)");
        }

        // The caller's listener runs on the "OK" button. The quality is already saved by the time
        // the user presses it.
        builder.setNegativeButton("OK", listener);

        builder.create().show();
    }
}
