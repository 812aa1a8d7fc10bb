/*
 * Pairs an android.media.Image with properties computed once in the constructor; zzb returns those
 * cached properties, zza returns the image itself, and zzc closes the image, after which it must
 * not be used.
 */
package com.google.android.odml.image;

import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Build;

final class zzi implements zzg {
    private final Image image;
    private final ImageProperties properties;

    public zzi(Image image) {
        this.image = image;
        zzh builder = new zzb();
        builder.zzb(MlImage.STORAGE_TYPE_MEDIA_IMAGE);
        int mediaImageFormat = image.getFormat();
        // FLEX_RGBA_8888 and FLEX_RGB_888 map to RGBA and RGB only on API 23 and up; otherwise
        // YUV_420_888 and JPEG keep their names, and anything else is UNKNOWN.
        if (Build.VERSION.SDK_INT >= 23) {
            if (mediaImageFormat == ImageFormat.FLEX_RGBA_8888) {
                builder.zza(MlImage.IMAGE_FORMAT_RGBA);
                this.properties = builder.zzc();
                return;
            } else if (mediaImageFormat == ImageFormat.FLEX_RGB_888) {
                builder.zza(MlImage.IMAGE_FORMAT_RGB);
                this.properties = builder.zzc();
                return;
            }
        }
        int format = MlImage.IMAGE_FORMAT_YUV_420_888;
        if (mediaImageFormat != ImageFormat.YUV_420_888) {
            format = mediaImageFormat != ImageFormat.JPEG ? MlImage.IMAGE_FORMAT_UNKNOWN : MlImage.IMAGE_FORMAT_JPEG;
        }
        builder.zza(format);
        this.properties = builder.zzc();
    }

    @Override
    public final void zzc() {
        this.image.close();
    }

    @Override
    public final ImageProperties zzb() {
        return this.properties;
    }

    public final Image zza() {
        return this.image;
    }
}
