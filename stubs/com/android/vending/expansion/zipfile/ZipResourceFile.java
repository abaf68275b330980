/*
 * Stand-in for the Play APK expansion zip library's ZipResourceFile
 * (com.android.vending.expansion.zipfile), which no registry serves: a small replacement over
 * java.util.zip. Entries are read from one zip file; an asset file descriptor is given for a
 * STORED entry (its data is a plain slice of the zip file), null for a compressed or missing one.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
	private static final int LOCAL_HEADER_SIGNATURE = 0x04034b50;
	private static final int DATA_DESCRIPTOR_SIGNATURE = 0x08074b50;

	private final File mFile;
	private final Map<String, ZipEntry> mEntries = new LinkedHashMap<String, ZipEntry>();

	public ZipResourceFile(String zipFileName) throws IOException {
		mFile = new File(zipFileName);
		try (ZipFile zip = new ZipFile(mFile)) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				mEntries.put(entry.getName(), entry);
			}
		}
	}

	public ZipEntry[] getAllEntries() {
		return mEntries.values().toArray(new ZipEntry[0]);
	}

	public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
		try (RandomAccessFile raf = new RandomAccessFile(mFile, "r")) {
			// The local headers follow one another from the start of the file; each entry's data
			// comes right after its header, name and extra field.
			long pos = 0;
			while (readInt(raf) == LOCAL_HEADER_SIGNATURE) {
				raf.seek(pos + 6);
				int flags = readShort(raf);
				raf.seek(pos + 26);
				int nameLength = readShort(raf);
				int extraLength = readShort(raf);
				byte[] name = new byte[nameLength];
				raf.readFully(name);
				long dataOffset = pos + 30 + nameLength + extraLength;
				ZipEntry entry = mEntries.get(new String(name, StandardCharsets.UTF_8));
				if (entry == null) {
					return null;
				}
				if (entry.getName().equals(assetPath)) {
					if (entry.getMethod() != ZipEntry.STORED) {
						return null;
					}
					ParcelFileDescriptor pfd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
					return new AssetFileDescriptor(pfd, dataOffset, entry.getSize());
				}
				pos = dataOffset + entry.getCompressedSize();
				if ((flags & 8) != 0) {
					raf.seek(pos);
					pos += readInt(raf) == DATA_DESCRIPTOR_SIGNATURE ? 16 : 12;
				}
				raf.seek(pos);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static int readShort(RandomAccessFile raf) throws IOException {
		return raf.read() | raf.read() << 8;
	}

	private static int readInt(RandomAccessFile raf) throws IOException {
		return readShort(raf) | readShort(raf) << 16;
	}
}
