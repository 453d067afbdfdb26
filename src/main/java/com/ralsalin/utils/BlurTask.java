package com.ralsalin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Blurs a bitmap off the main thread as soon as it is created, then calls the listener on the
 * main thread; getBlurred returns the result. Three box-blur passes in each direction, plain
 * Java, approximate a gaussian blur of the given radius.
 */
public class BlurTask {

    private static final int PASSES = 3;

    private final Listener listener;
    private final Bitmap source;
    private final int radius;
    private Bitmap blurred;

    public BlurTask(Context context, Listener listener, Bitmap source, int radius) {
        this.listener = listener;
        this.source = source;
        this.radius = radius;

        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return blur();
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                blurred = result;
                BlurTask.this.listener.onBlurOperationFinished();
            }
        }.execute();
    }

    public Bitmap getBlurred() {
        return blurred;
    }

    private Bitmap blur() {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        int[] temp = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < PASSES; i++) {
            // Each pass writes its result transposed, so two passes blur both directions and
            // leave the pixels in their original order.
            boxBlurTransposed(pixels, temp, width, height, radius);
            boxBlurTransposed(temp, pixels, height, width, radius);
        }

        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static void boxBlurTransposed(int[] in, int[] out, int width, int height, int radius) {
        int div = radius * 2 + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int c = in[row + Math.min(Math.max(i, 0), width - 1)];
                a += c >>> 24;
                r += (c >> 16) & 0xff;
                g += (c >> 8) & 0xff;
                b += c & 0xff;
            }
            for (int x = 0; x < width; x++) {
                out[x * height + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                int cOut = in[row + Math.max(x - radius, 0)];
                int cIn = in[row + Math.min(x + radius + 1, width - 1)];
                a += (cIn >>> 24) - (cOut >>> 24);
                r += ((cIn >> 16) & 0xff) - ((cOut >> 16) & 0xff);
                g += ((cIn >> 8) & 0xff) - ((cOut >> 8) & 0xff);
                b += (cIn & 0xff) - (cOut & 0xff);
            }
        }
    }

    public interface Listener {
        void onBlurOperationFinished();
    }
}
