/*
 * Picasso request handler that makes thumbnails for local video files. It claims requests whose
 * URI scheme is "video", and it builds the bitmap from the URI path.
 */
package me.nereo.multi_image_selector.adapter;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

public class VideoRequestHandler extends RequestHandler {
    public static final String SCHEME_VIDEO = "video";

    public VideoRequestHandler() {
        super();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        String scheme = data.uri.getScheme();
        // Calling equals on the constant means a URI with a null scheme returns false instead of
        // throwing.
        return (SCHEME_VIDEO.equals(scheme));
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(request.uri.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
        // The thumbnail is decoded from a local file, so the result is tagged as loaded from disk.
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
