/*
 * Reads a whole asset file into a string; each getInstance makes a new reader over the given
 * context.
 */
package com.mellatra.core.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads files from the assets.
 */
public class AssetUtils {
	private final Context context;

	private AssetUtils(Context context) {
		this.context = context;
	}

	public static AssetUtils getInstance(Context context) {
		return new AssetUtils(context);
	}

	public String getString(String name) throws IOException {
		// Throws IOException when no asset has that name, before anything needs closing.
		InputStream in = context.getAssets().open(name);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			// Decoded only after all bytes are read, so a UTF-8 character split across two reads
			// stays whole.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
