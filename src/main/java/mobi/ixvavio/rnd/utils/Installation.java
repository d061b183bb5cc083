package mobi.ixvavio.rnd.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import android.content.Context;

/**
 * An id for this installation of the app: a random UUID written to a private file on first use
 * and read back afterwards, so it lasts until the app is uninstalled or its data is cleared.
 */
public class Installation {

	private static final String INSTALLATION = "INSTALLATION";
	private static String sID = null;

	public static synchronized String id(Context context) {
		if (sID == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists()) {
					writeInstallationFile(installation);
				}
				sID = readInstallationFile(installation);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		try {
			byte[] bytes = new byte[(int) f.length()];
			f.readFully(bytes);
			return new String(bytes, "UTF-8");
		} finally {
			f.close();
		}
	}

	private static void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		try {
			out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
