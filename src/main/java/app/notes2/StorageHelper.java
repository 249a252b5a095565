/*
 * Builds the candidate backup locations. The primary external storage directory comes first, but
 * only when its state is mounted. After it come the readable directories directly under /storage,
 * except emulated and self. Each is wrapped in a StorageVolume whose toString is its path, so it
 * shows as-is in a list.
 */
package app.notes2;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the mounted storage volumes that a backup can be written to.
 */
public class StorageHelper {

	/**
	 * A storage volume; its label is its path.
	 */
	public static class StorageVolume {
		private final String path;

		public StorageVolume(String path) {
			this.path = path;
		}

		public String getPath() {
			return path;
		}

		@Override
		public String toString() {
			return path;
		}
	}

	/**
	 * The primary external storage when mounted, then every other readable volume under /storage.
	 */
	public List listVolumes() {
		List volumes = new ArrayList();
		File primary = Environment.getExternalStorageDirectory();
		if (primary != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			volumes.add(new StorageVolume(primary.getAbsolutePath()));
		}
		// listFiles returns null when /storage is missing or unreadable, and the list then holds
		// only the primary entry, or nothing.
		File[] others = new File("/storage").listFiles();
		if (others != null) {
			for (File dir : others) {
				if (dir.isDirectory() && dir.canRead() && !dir.getName().equals("emulated") && !dir.getName().equals("self")) {
					volumes.add(new StorageVolume(dir.getAbsolutePath()));
				}
			}
		}
		return volumes;
	}
}
