package com.tt.inovanex.image_process;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurBuilder {
    private static final float BLUR_RADIUS = 7.5f;
    private static final float BITMAP_SCALE = 0.4f;

    /**
     * Returns a new bitmap that is smaller than the input and does not touch it. For example,
     * 1000x500 becomes 400x200.
     */
    public static Bitmap blur(Context context, Bitmap image) {
        int width = Math.round(image.getWidth() * BITMAP_SCALE);
        int height = Math.round(image.getHeight() * BITMAP_SCALE);

        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        // createBitmap copies the scaled input, so the output has the same size and config that
        // the output Allocation needs.
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        //Create renderscript
        RenderScript rs = RenderScript.create(context);

        //Create blur script instance
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

        //Create the input Allocation
        Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);

        //Create output Allocation
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);

        // Set the blur radius
        theIntrinsic.setRadius(BLUR_RADIUS);

        // Set the Input
        theIntrinsic.setInput(tmpIn);

        // process to outAllocation
        theIntrinsic.forEach(tmpOut);

        // Copy script result to bitmap
        tmpOut.copyTo(outputBitmap);

        // Free the RenderScript objects of this call
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rs.destroy();

        return outputBitmap;
    }
}
