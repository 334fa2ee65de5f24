/*
 * Checks three helpers against hand-computed numbers: MemoryStats unit conversions and bitmap
 * sizes, ProgressHttpEntityWrapper progress when wrapped twice, and BlurBuilder's output size.
 */
package com.tt.inovanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.tt.inovanex.image_process.BlurBuilder;
import com.tt.inovanex.utils.MemoryStats;
import com.tt.inovanex.utils.ProgressHttpEntityWrapper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.ByteArrayEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void memoryStatsFigures() {
        // 1048576 bytes is 1024 times 1024, exactly one megabyte.
        assertEquals(1.0, MemoryStats.toMb(1048576), 0);
        Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        // ARGB_8888 uses 4 bytes per pixel, so 100 by 50 pixels is 5000 pixels times 4, or 20000
        // bytes.
        assertEquals(20000, MemoryStats.getBitmapSize(bitmap));
        assertEquals(20000 / 1048576.0, MemoryStats.getBitmapUsageInMb(bitmap), 1e-12);
        // About 0.019 MB; both sides format with the default locale, so a decimal comma does not
        // break the comparison.
        assertEquals(String.format("%.2f", 20000 / 1048576.0), MemoryStats.toBitmapMemoryUsage(bitmap));
        assertTrue(MemoryStats.getHeapInfo().startsWith("Free en heap, sin expandir: "));
        assertTrue(new MemoryStats.HeapStatus().maxHeapSize > 0);
    }

    @Test
    public void progressWrapperReportsThePercentageWrittenOnce() throws Exception {
        byte[] body = new byte[2048];
        // One non-zero byte lets the content check tell a real copy from a zero-filled buffer of
        // the right length.
        body[7] = 42;
        List<Float> progress = new ArrayList<>();
        ProgressHttpEntityWrapper.ProgressCallback callback = progress::add;
        // Wrapped twice: the inner wrapper reuses the counting stream, so bytes are not counted twice.
        ProgressHttpEntityWrapper entity = new ProgressHttpEntityWrapper(
                new ProgressHttpEntityWrapper(new ByteArrayEntity(body), callback), callback);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        assertArrayEquals(body, out.toByteArray());
        // Bytes counted by both wrappers would push the figures up to 200, so the last report must
        // be exactly 100 and none may go over it.
        assertEquals(100f, progress.get(progress.size() - 1), 0);
        for (float p : progress) {
            assertTrue(p <= 100f);
        }
    }

    @Test
    public void blurGivesASmallerNewBitmap() {
        Bitmap image = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        Bitmap blurred = BlurBuilder.blur(RuntimeEnvironment.getApplication(), image);
        // A 1000 by 500 image comes out at 400 by 200, a scale of 0.4 on each side, while the
        // input bitmap keeps its size.
        assertEquals(400, blurred.getWidth());
        assertEquals(200, blurred.getHeight());
        assertEquals(1000, image.getWidth());
    }
}
