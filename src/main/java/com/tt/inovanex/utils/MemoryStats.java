/*
 * Reports heap and bitmap memory in megabytes for display or logging. Byte counts come from
 * Runtime or from the bitmap API that suits the running Android version, and toMb divides them by
 * 1024 twice.
 */
package com.tt.inovanex.utils;

import android.graphics.Bitmap;
import android.os.Build;

public class MemoryStats {

	public static String getHeapInfo() {
		StringBuffer s = new StringBuffer();
		// This is free space within the current heap only, before the heap grows toward maxMemory.
		s.append("Free en heap, sin expandir: " + toMb(Runtime.getRuntime().freeMemory()) + " MB").append("\n");
		s.append("Heap's current size: " + toMb(Runtime.getRuntime().totalMemory()) + " MB").append("\n");
		s.append("maxMemory: " + toMb(Runtime.getRuntime().maxMemory()) + " MB");
		return s.toString();
	}

	public static String toMbString(double memory) {
		// Two decimals in the default locale: 1,572,864 bytes is 1.5 MB, shown as "1.50".
		return String.format("%.2f", toMb(memory));
	}

	public static String toBitmapMemoryUsage(Bitmap bitmap) {
		return toMbString(getBitmapSize(bitmap));
	}

	public static double getBitmapUsageInMb(Bitmap bitmap) {
		return toMb(getBitmapSize(bitmap));
	}

	/**
	 * Below Honeycomb the size is row bytes times height, e.g. 400 bytes by 100 rows gives 40,000.
	 * From KitKat on, the allocation size is used, which can exceed the pixel data of a reused
	 * bitmap.
	 */
	public static int getBitmapSize(Bitmap bitmap) {
		int result = 0;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			result = bitmap.getRowBytes() * bitmap.getHeight();
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				result = bitmap.getByteCount();
			} else {
				result = bitmap.getAllocationByteCount();
			}
		}
		return result;
	}

	public static double toMb(double memory) {
		return memory / 1024 / 1024;
	}

	public static class HeapStatus {
		public long free;
		public long heapCurrentSize;
		public long maxHeapSize;

		/**
		 * Values are a snapshot taken at construction, and toString shows them as unrounded
		 * megabytes.
		 */
		public HeapStatus() {
			free = Runtime.getRuntime().freeMemory();
			heapCurrentSize = Runtime.getRuntime().totalMemory();
			maxHeapSize = Runtime.getRuntime().maxMemory();
		}

		@Override
		public String toString() {
			return "Free: " + Double.toString(toMb(free)) + " MB" + " | " + "Current heap size: "
					+ Double.toString(toMb(heapCurrentSize)) + " MB" + " | " + "Max heap size: "
					+ Double.toString(toMb(maxHeapSize)) + " MB";
		}

	}

}
