package it.velreto.icolib;

import android.graphics.Bitmap;

/**
 * A bitmap known to the engine by its jid, which PlayCmdList (command 111) and IcoImage.setBitmap
 * look up.
 */
public class IcoBitmap {

    private final Bitmap bitmap;

    public IcoBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        IcoApp.iMain_AddJavaObj(this);
    }

    public Bitmap GetBitmap() {
        return bitmap;
    }
}
