/*
 * Pairs an android.media.Image with properties computed once in the constructor; zzb returns those
 * cached properties, zza returns the image itself, and zzc closes the image, after which it must
 * not be used.
 */
package com.google.android.odml.image;

import android.media.Image;
import android.os.Build;

final class zzi implements zzg {
    private final Image zza;
    private final ImageProperties zzb;

    public zzi(Image image) {
        this.zza = image;
        zzh builder = new zzb();
        builder.zzb(3);
        int mediaImageFormat = image.getFormat();
        // Formats 42 and 41 get values 1 and 2 only on API 23 and up; otherwise 35 maps to 7, 256
        // to 9, and anything else to 0.
        if (Build.VERSION.SDK_INT >= 23) {
            if (mediaImageFormat == 42) {
                builder.zza(1);
                this.zzb = builder.zzc();
                return;
            } else if (mediaImageFormat == 41) {
                builder.zza(2);
                this.zzb = builder.zzc();
                return;
            }
        }
        int i = 7;
        if (mediaImageFormat != 35) {
            i = mediaImageFormat != 256 ? 0 : 9;
        }
        builder.zza(i);
        this.zzb = builder.zzc();
    }

    @Override
    public final void zzc() {
        this.zza.close();
    }

    @Override
    public final ImageProperties zzb() {
        return this.zzb;
    }

    public final Image zza() {
        return this.zza;
    }
}
