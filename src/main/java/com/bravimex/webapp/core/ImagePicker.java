/*
 * Lets the user choose an image source and turns the result into a bitmap. Sources come from
 * installed apps that answer a media-store pick or an image-capture intent, plus network scanners
 * found by an AALSharedResHelper. They are shown either in a NativeListDialog or in a system
 * chooser. Camera shots are written to a single temp file in the app's external files directory,
 * which getImageFromResult later reads back. That method decodes the image at the coarsest sample
 * size that still meets minWidthQuality, then reads its rotation from EXIF or the media store and
 * turns the bitmap upright.
 */
package com.bravimex.webapp.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bravimex.apps.library.AALSharedResHelper;
import com.bravimex.apps.library.NativeListDialog;
import com.bravimex.apps.library.NativeListItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static; the only shared state is minWidthQuality and the fixed temp file path.
 */
public class ImagePicker {
    private static final String TEMP_IMAGE_NAME = "tempImage.jpg";
    private static final int DEFAULT_MIN_WIDTH_QUALITY = 400;
    /**
     * Public and mutable: callers may change the width that getImageResized aims for, and the new
     * value applies to every later decode.
     */
    public static int minWidthQuality = DEFAULT_MIN_WIDTH_QUALITY;

    private static final String TAG = "ImagePicker";


    /**
     * Walks each found share whose host address equals hostaddress exactly and returns the first
     * scanner there with a matching id. Returns null when scanHelper is null or nothing matches.
     * The picker's selection handler uses it to turn a scanner tag back into its scanner object.
     */
    public static AALSharedResHelper.LauncherSharedResourceScanner getScannerByHostAndId(AALSharedResHelper scanHelper, String hostaddress, String scannerId) {
        if (scanHelper != null) {
            for (int k = 0; k < scanHelper.getFoundShares().size(); k++) {
                AALSharedResHelper.LauncherSharedResource sharedResource = scanHelper.getFoundShares().get(k);
                if (sharedResource.getHostAddress().contentEquals(hostaddress)) {
                    if (sharedResource.getScanners().size() > 0) {
                        for (int j = 0; j < sharedResource.getScanners().size(); j++) {
                            AALSharedResHelper.LauncherSharedResourceScanner scanner = sharedResource.getScanners().get(j);
                            if (scanner.getScannerId().contentEquals(scannerId)) {
                                return scanner;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }


    public static void pickImageSourceUsingNativeList(AppCompatActivity activity, AALSharedResHelper scanHelper, int requestCode) {
        Log.d("IMAGE PICKER", "LAUNCH IMAGE PICKER");
        final ArrayList<NativeListItem> list = new ArrayList<>();
        PackageManager pm = activity.getPackageManager();
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Used only to ask which camera apps exist; the intent that is actually launched is
        // rebuilt when an entry is chosen.
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra("return-data", true);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(activity)));


        int flags = PackageManager.MATCH_DEFAULT_ONLY;
        List<ResolveInfo> pickActivities = pm.queryIntentActivities(pickIntent, flags);
        // On Android 6.0 and later the query runs again with MATCH_ALL and replaces the
        // default-only result, so apps that are not default handlers also appear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PackageManager.MATCH_ALL;
            pickActivities = pm.queryIntentActivities(pickIntent, flags);
        }
        for (int i = 0; i < pickActivities.size(); i++) {
            ResolveInfo ri = pickActivities.get(i);
            list.add(new NativeListItem(ri.loadIcon(pm), ri.loadLabel(pm).toString(), null, null, null, null, null, "pick@@@" + ri.activityInfo.packageName + "@@@" + ri.activityInfo.name));
        }


        List<ResolveInfo> captureActivities = pm.queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PackageManager.MATCH_ALL;
            captureActivities = pm.queryIntentActivities(captureIntent, flags);
        }
        for (int i = 0; i < captureActivities.size(); i++) {
            ResolveInfo ri = captureActivities.get(i);
            list.add(new NativeListItem(ri.loadIcon(pm), ri.loadLabel(pm).toString(), null, null, null, null, null, "capture@@@" + ri.activityInfo.packageName + "@@@" + ri.activityInfo.name));
        }

        if (scanHelper != null) {
            for (int i = 0; i < scanHelper.getFoundShares().size(); i++) {
                AALSharedResHelper.LauncherSharedResource sharedRes = scanHelper.getFoundShares().get(i);
                if (sharedRes.getScanners().size() > 0) {
                    for (int j = 0; j < sharedRes.getScanners().size(); j++) {
                        AALSharedResHelper.LauncherSharedResourceScanner scanner = sharedRes.getScanners().get(j);
                        // A scanner with neither a flatbed nor a feeder gets no entry.
                        if (scanner.getHasFlatbed() || scanner.getHasFeeder()) {
                            list.add(new NativeListItem(R.drawable.image_scanner, scanner.getScannerName(), null, null, sharedRes.getHostName(), null, null, "scanner@@@" + sharedRes.getHostAddress() + "@@@" + scanner.getScannerId()));
                        }
                    }
                }
            }
        }

        NativeListDialog nld = NativeListDialog.newInstance("Pick Image", "Dismiss", false, "#009688", false);
        nld.setList(list);
        nld.setOnDialogOptionSelectedListener(item -> {
            if (item != null) {
                String info = item.getTag();
                String[] comps = info.split("@@@");
                // A tag that does not split into exactly three parts is only logged, and nothing
                // is launched.
                if (comps.length == 3) {
                    String type = comps[0];
                    String pkgName = comps[1];
                    String className = comps[2];
                    Log.d("IMAGEPICKER", type);
                    if (type.contentEquals("pick")) {
                        Intent pickIntentApp = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        pickIntentApp.setComponent(new ComponentName(pkgName, className));
                        activity.startActivityForResult(pickIntentApp, requestCode);
                    }
                    if (type.contentEquals("capture")) {
                        Intent captureIntentApp = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        captureIntentApp.putExtra("return-data", true);
                        // From Android 7.0 a file URI cannot be handed to another app, so the temp
                        // file is shared through the FileProvider authority instead. setFlags
                        // replaces any earlier flags with the read grant.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            captureIntentApp.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            File photoFile = getTempFile(activity);
                            if (photoFile != null) {
                                Uri photoURI = FileProvider.getUriForFile(activity,
                                        activity.getString(R.string.wac_file_provider),
                                        photoFile);
                                captureIntentApp.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            } else {
                                Log.d("IMAGE PICKER", "PHOTO FILE IS NULL");
                            }
                        } else {
                            captureIntentApp.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(activity)));
                        }
                        // Pinning the component launches exactly the app the user picked, without
                        // a chooser.
                        captureIntentApp.setComponent(new ComponentName(pkgName, className));
                        activity.startActivityForResult(captureIntentApp, requestCode);
                    }
                    if (type.contentEquals("scanner")) {
                        // For scanners the tag holds the host address and the scanner id
                        AALSharedResHelper.LauncherSharedResourceScanner scanner = getScannerByHostAndId(scanHelper, pkgName, className);
                        if (scanner != null) {
                            // Result code 1336 reports a started scan, 1337 delivers the scanned data
                            if (scanner.getHasFeeder() && scanner.getHasFlatbed()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage("Please select your scan source.");
                                builder.setTitle(scanner.getScannerName());
                                builder.setPositiveButton("Feeder", (dialog, which) -> {
                                    ((WebAppActivity) activity).getwAI().onActivityResult(requestCode, 1336, null);
                                    // The callback wraps the data the scan returns in a fresh
                                    // Intent under "data-from-server".
                                    scanHelper.scanDocument(scanner, "feeder", data -> {
                                        Intent scanDocIntent = new Intent();
                                        scanDocIntent.putExtra("data-from-server", data);
                                        ((WebAppActivity) activity).getwAI().onActivityResult(requestCode, 1337, scanDocIntent);
                                    });
                                    dialog.dismiss();
                                });
                                builder.setNegativeButton("Flatbed", (dialog, which) -> {
                                    ((WebAppActivity) activity).getwAI().onActivityResult(requestCode, 1336, null);
                                    scanHelper.scanDocument(scanner, "flatbed", data -> {
                                        Intent scanDocIntent = new Intent();
                                        scanDocIntent.putExtra("data-from-server", data);
                                        ((WebAppActivity) activity).getwAI().onActivityResult(requestCode, 1337, scanDocIntent);
                                    });
                                    dialog.dismiss();
                                });
                                final AlertDialog alert = builder.create();
                                alert.setCancelable(true);
                                alert.setCanceledOnTouchOutside(true);
                                // If showing the alert throws, the exception is printed and no
                                // scan starts.
                                try {
                                    alert.show();
                                } catch (Exception exp) {
                                    exp.printStackTrace();
                                }
                            } else {
                                ((WebAppActivity) activity).getwAI().onActivityResult(requestCode, 1336, null);
                                scanHelper.scanDocument(scanner, "default", data -> {
                                    Intent scanDocIntent = new Intent();
                                    scanDocIntent.putExtra("data-from-server", data);
                                    ((WebAppActivity) activity).getwAI().onActivityResult(requestCode, 1337, scanDocIntent);
                                });
                            }
                        }
                    } else {
                        Log.d("IMAGEPICKER", "no scanner?!?!?!");
                    }
                } else {
                    Log.d("IMAGEPICKER", info);
                }
            }
        });
        nld.show(activity.getSupportFragmentManager(), "dialog");

    }

    /**
     * Builds a system chooser holding one package-targeted copy of the pick intent and of the
     * capture intent for each resolving app, followed by the caller's sources. The last list entry
     * becomes the chooser's main target and the rest go into EXTRA_INITIAL_INTENTS. For example,
     * with two gallery apps, one camera app and no sources, the camera intent is the main target
     * and the two gallery intents are extras. Returns null when no intent at all is available.
     */
    public static Intent getPickImageIntent(Context context, List<Intent> sources) {
        Intent chooserIntent = null;

        List<Intent> intentList = new ArrayList<>();

        Intent pickIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        Intent captureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra("return-data", true);
        // The camera app writes the photo into the FileProvider URI of the temp file, so it needs
        // the write grant.
        captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getString(R.string.wac_file_provider), getTempFile(context)));
        intentList = addIntentsToList(context, intentList, pickIntent);
        intentList = addIntentsToList(context, intentList, captureIntent);


        if (sources != null && sources.size() > 0) {
            for (int i = 0; i < sources.size(); i++) {
                intentList.add(sources.get(i));
            }
        }
        if (intentList.size() > 0) {
            // remove takes the last entry out of the list, so it is not offered twice.
            chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1), "Import Image");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
        }
        return chooserIntent;
    }

    /**
     * Appends to list in place and returns that same list. Each copy keeps the action, data and
     * extras of intent but is limited to a single package.
     */
    private static List<Intent> addIntentsToList(Context context, List<Intent> list, Intent intent) {
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetedIntent = new Intent(intent);
            targetedIntent.setPackage(packageName);
            list.add(targetedIntent);
            Log.d(TAG, "Intent: " + intent.getAction() + " package: " + packageName);
        }
        return list;
    }

    /**
     * Get the image from the intent data
     *
     * @param context
     * @param resultCode
     * @param imageReturnedIntent
     * @return Bitmap
     */
    public static Bitmap getImageFromResult(Context context, int resultCode,
                                            Intent imageReturnedIntent) {
        Log.d(TAG, "getImageFromResult, resultCode: " + resultCode);
        Bitmap bm = null;
        File imageFile = getTempFile(context);
        // Any result code other than RESULT_OK returns null.
        if (resultCode == Activity.RESULT_OK) {
            Uri selectedImage;
            boolean isCamera = true;
            // The result counts as a camera shot unless the returned intent carries a data URI
            // that does not contain the temp file path. A null intent or missing data therefore
            // means the temp file is read, while a media-store content URI from a gallery app sets
            // isCamera to false.
            if (imageReturnedIntent != null &&
                    imageReturnedIntent.getData() != null &&
                    !imageReturnedIntent.getData().toString().contains(imageFile.toString())) {
                isCamera = false;
            }
            if (isCamera) {
                selectedImage = Uri.fromFile(imageFile);
            } else {
                selectedImage = imageReturnedIntent.getData();
            }
            Log.d(TAG, "selectedImage: " + selectedImage);
            // Decoding comes first, so the rotation is applied to the already downsampled bitmap.
            bm = getImageResized(context, selectedImage);
            // Camera rotation is read through the file URI of the temp file, gallery rotation
            // through the returned URI.
            int rotation = getRotation(context, selectedImage, isCamera);
            bm = rotate(bm, rotation);
        }
        return bm;
    }

    /**
     * Get a file to write camera request result into
     *
     * @param context
     * @return File
     */
    private static File getTempFile(Context context) {
        // The name is fixed, so each capture overwrites the previous temp image and the writer and
        // reader always agree on the path. mkdirs makes sure the directory exists before a camera
        // app writes there.
        File imageFile = new File(context.getExternalFilesDir(null), TEMP_IMAGE_NAME);
        imageFile.getParentFile().mkdirs();
        return imageFile;
    }

    /**
     * Decode and sample down a bitmap from the given image.
     *
     * @param context
     * @param selectedImage The image to decode
     * @param sampleSize    The sample size used for resizing the image to avoid out of memory
     *                      issues
     * @return The resized bitmap
     */
    private static Bitmap decodeBitmap(Context context, Uri selectedImage, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize makes the decoder skip pixels, shrinking width and height by roughly that
        // factor.
        options.inSampleSize = sampleSize;
        AssetFileDescriptor fileDescriptor = null;
        try {
            // Returns null when the URI cannot be opened; otherwise the descriptor is closed right
            // after decoding.
            fileDescriptor = context.getContentResolver().openAssetFileDescriptor(selectedImage, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        Bitmap bm = BitmapFactory.decodeFileDescriptor(
                fileDescriptor.getFileDescriptor(), null, options);
        try {
            fileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, options.inSampleSize + " sample method bitmap ... " +
                bm.getWidth() + " " + bm.getHeight());
        return bm;
    }

    /**
     * Decode the image with decreasing sample sizes until it is at least minWidthQuality wide
     *
     * @param context
     * @param selectedImage The image to resize
     * @return Bitmap
     */
    private static Bitmap getImageResized(Context context, Uri selectedImage) {
        Bitmap bm = null;
        // Tries the coarsest sample first and stops at the first decode at least minWidthQuality
        // wide, or after sample size 1. For example, a 1500-pixel-wide image decoded at sample
        // size 5 stays under 400, so sample size 3 is tried, and its width of 500 or more ends the
        // loop. A source narrower than minWidthQuality ends up decoded at full size, after four
        // decodes.
        int[] sampleSizes = new int[]{5, 3, 2, 1};
        int i = 0;
        do {
            bm = decodeBitmap(context, selectedImage, sampleSizes[i]);
            // A failed decode aborts the whole resize with null.
            if (bm == null) return null;
            Log.d(TAG, "resizer: new bitmap width = " + bm.getWidth());
            i++;
        } while (bm.getWidth() < minWidthQuality && i < sampleSizes.length);
        return bm;
    }

    /**
     * Get the rotation of an image from the camera or the gallery
     *
     * @param context
     * @param imageUri
     * @param isCamera
     * @return int
     */
    private static int getRotation(Context context, Uri imageUri, boolean isCamera) {
        // Any exception while reading falls back to 0, meaning no rotation.
        int rotation;
        try {
            if (isCamera) {
                rotation = getRotationFromCamera(context, imageUri);
            } else {
                rotation = getRotationFromGallery(context, imageUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
            rotation = 0;
        }
        Log.d(TAG, "Image rotation: " + rotation);
        return rotation;
    }

    /**
     * Get the rotation of a camera image from its EXIF data.
     *
     * @param context
     * @param imageUri
     * @return int
     */
    private static int getRotationFromCamera(Context context, Uri imageUri) {

        int rotate = 0;
        try {

            context.getContentResolver().notifyChange(imageUri, null);
            // Before Android 7.0 the EXIF data is read from imageUri.getPath(), which is a file
            // path for the file URI that getImageFromResult passes for camera shots.
            ExifInterface exif;

            // From API 24 the EXIF data is read from the content stream instead of a file path
            exif = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? ApiModelHelper.createExifInterface(context.getContentResolver().openInputStream(imageUri)) : new ExifInterface(imageUri.getPath());

            // A missing orientation tag reads as ORIENTATION_NORMAL. That value, and any value
            // other than the three rotations (such as the mirrored ones), leaves rotate at 0.
            // ORIENTATION_ROTATE_90, for instance, yields 90.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Get the gallery image rotation from the media store orientation column
     *
     * @param context
     * @param imageUri
     * @return int
     */
    public static int getRotationFromGallery(Context context, Uri imageUri) {
        // Asks the media store for the image's orientation column, which already holds degrees. No
        // row, a failed query or any exception leaves the result at 0, and the cursor is closed in
        // finally in every case.
        String[] columns = {MediaStore.Images.Media.ORIENTATION};
        int result = 0;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(imageUri, columns, null, null,
                    null);
            if (null != cursor && cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex(columns[0]));
            }
        } catch (Exception e) {

        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Rotate an image if required
     *
     * @param bmp
     * @param rotation
     * @return Bitmap
     */
    private static Bitmap rotate(Bitmap bmp, int rotation) {
        // Rotation 0 returns the same bitmap object. Any other value makes a new filtered bitmap,
        // and 90 or 270 swap width and height, so an 800x600 image becomes 600x800.
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        } else {
            return bmp;
        }
    }


}
