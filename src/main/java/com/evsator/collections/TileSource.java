package com.evsator.collections;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Reads tiles of an atlas zoom level kept in one tar archive ("wtar"): the file
 * <zoomRoot><name>-001.wtar holds the tile images as entries named ..._<x>_<y>.png or .jpg,
 * x and y being the pixel position of the tile in the level's map.
 */
public final class TileSource {

	private TileSource() {
	}

	/**
	 * The tile at pixel position x, y of a map width pixels wide, or null when the archive has
	 * no such tile.
	 */
	public static Image load(String zoomRoot, String name, int x, int y, int width)
			throws IOException {
		if (x < 0 || y < 0 || x >= width) return null;
		FileConnection fc = (FileConnection) Connector.open(zoomRoot + name + "-001.wtar", Connector.READ);
		try {
			if (!fc.exists()) return null;
			InputStream in = new ByteStream(fc.openInputStream(), 4096);
			try {
				return find(in, "_" + x + "_" + y + ".");
			}
			finally {
				in.close();
			}
		}
		finally {
			fc.close();
		}
	}

	/** Walks the tar headers (512-byte blocks: name at 0, octal size at 124) for the entry. */
	private static Image find(InputStream in, String suffix) throws IOException {
		byte[] header = new byte[512];
		while (readFully(in, header, 512)) {
			if (header[0] == 0) return null; // end of archive
			int end = 0;
			while (end < 100 && header[end] != 0) end++;
			String entry = new String(header, 0, end);
			long size = 0;
			for (int i = 124; i < 136 && header[i] >= '0' && header[i] <= '7'; i++) {
				size = size * 8 + (header[i] - '0');
			}
			long padded = (size + 511) / 512 * 512;
			int dot = entry.lastIndexOf('.');
			if (dot > 0 && entry.substring(0, dot + 1).endsWith(suffix)) {
				byte[] data = new byte[(int) size];
				if (!readFully(in, data, (int) size)) return null;
				return Image.createImage(data, 0, data.length);
			}
			skipFully(in, padded);
		}
		return null;
	}

	private static boolean readFully(InputStream in, byte[] b, int len) throws IOException {
		int off = 0;
		while (off < len) {
			int n = in.read(b, off, len - off);
			if (n < 0) return false;
			off += n;
		}
		return true;
	}

	private static void skipFully(InputStream in, long n) throws IOException {
		while (n > 0) {
			long s = in.skip(n);
			if (s <= 0) {
				if (in.read() < 0) return;
				s = 1;
			}
			n -= s;
		}
	}
}
