/*
 * Stand-in for EasyImage 1.x (photo picker library, not available here): opens a chooser over the
 * gallery and the camera, and turns the result into a JPEG/image file in the cache directory.
 */
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

public class EasyImage {

    public enum ImageSource { GALLERY, DOCUMENTS, CAMERA }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagesPicked(List<File> imageFiles, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    /** Fits in the lower 16 bits FragmentActivity allows, and is far from the app's own codes. */
    private static final int REQUEST_PICK = 0x3A11 & 0xFFFF;
    private static final String PREFS = "pl.aprilapps.easyphotopicker";
    private static final String KEY_TYPE = "type";

    private EasyImage() {
    }

    /**
     * Opens a chooser for a gallery image, with the camera offered as an extra choice. The type is
     * stored so handleActivityResult can hand it back, even after the process was restarted.
     */
    public static void openChooserWithGallery(Activity activity, String chooserTitle, int type) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putInt(KEY_TYPE, type).apply();

        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        gallery.addCategory(Intent.CATEGORY_OPENABLE);
        // Without EXTRA_OUTPUT the camera returns a thumbnail Bitmap in the "data" extra.
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Intent chooser = Intent.createChooser(gallery, chooserTitle);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        activity.startActivityForResult(chooser, REQUEST_PICK);
    }

    /** Handles only the picker's own request code; every other result is ignored. */
    @SuppressWarnings("deprecation") // Bundle.get: the thumbnail is read untyped and checked
    public static void handleActivityResult(int requestCode, int resultCode, Intent data,
                                            Activity activity, Callbacks callbacks) {
        if (requestCode != REQUEST_PICK) {
            return;
        }
        int type = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_TYPE, 0);

        if (resultCode == Activity.RESULT_CANCELED) {
            callbacks.onCanceled(ImageSource.GALLERY, type);
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        Uri uri = data != null ? data.getData() : null;
        Bundle extras = data != null ? data.getExtras() : null;
        Object thumbnail = extras != null ? extras.get("data") : null;
        ImageSource source = uri != null ? ImageSource.GALLERY : ImageSource.CAMERA;
        try {
            File file;
            if (uri != null) {
                file = copyToCache(activity, uri);
            } else if (thumbnail instanceof Bitmap) {
                file = writeToCache(activity, (Bitmap) thumbnail);
            } else {
                throw new IOException("The picker returned no image");
            }
            callbacks.onImagesPicked(Collections.singletonList(file), source, type);
        } catch (IOException | SecurityException e) {
            callbacks.onImagePickerError(e, source, type);
        }
    }

    private static File newCacheFile(Context context, String extension) throws IOException {
        File dir = new File(context.getCacheDir(), "EasyImage");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return File.createTempFile("IMG_" + System.currentTimeMillis() + "_", "." + extension, dir);
    }

    private static File copyToCache(Context context, Uri uri) throws IOException {
        String extension = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(context.getContentResolver().getType(uri));
        File file = newCacheFile(context, extension != null ? extension : "jpg");
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            file.delete();
            throw new FileNotFoundException("Cannot open " + uri);
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        return file;
    }

    private static File writeToCache(Context context, Bitmap bitmap) throws IOException {
        File file = newCacheFile(context, "jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Cannot encode the camera image");
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        return file;
    }
}
