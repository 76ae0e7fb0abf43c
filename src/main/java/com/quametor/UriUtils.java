/*
 * Resolves an image content URI to a file system path by reading the MediaStore DATA column. It
 * returns an empty string when no row matches or when any step throws.
 */
package com.quametor;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public final class UriUtils {

    public static String getPathFromUri(Context context, Uri uri) {
        String result = "";
        // Above API 18 a URI may come from the document picker, whose IDs must be mapped back to a
        // MediaStore row. Older releases only get the direct query in the else branch.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            boolean isDocumentUri = DocumentsContract.isDocumentUri(context, uri);
            try {
                if (isDocumentUri) {
                    final String docId = DocumentsContract.getDocumentId(uri);
                    // Example: the document ID image:42 splits into image and 42, and 42 is looked
                    // up as _id in the external images table. An ID without a colon throws on
                    // split[1], and the result stays empty.
                    final String[] split = docId.split(":");

                    final String[] projection = {MediaStore.Images.Media.DATA};
                    final Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, 
                                                                             "_id=?", new String[]{split[1]}, null);
                    final int column_index = cursor.getColumnIndex(projection[0]);
                    // When no row matches, the result stays empty instead of the method failing.
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(column_index);
                    }
                    cursor.close();
                } else {
                    final String[] projection = {MediaStore.Images.Media.DATA};
                    // Plain content URIs are queried directly. getColumnIndexOrThrow throws when
                    // the provider has no DATA column, and the catch then leaves the result empty.
                    final Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
                    final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    result = cursor.getString(column_index);
                    cursor.close();
                }
            } catch (Exception ex) {
            }
        } else {
            try {
                final String[] projection = {MediaStore.Images.Media.DATA};
                final Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
                final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                result = cursor.getString(column_index);
                cursor.close();
            } catch (Exception ex) {
            }
        }
        return result;
    }
}
