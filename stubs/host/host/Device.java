// Stand-in for the device the game runs on, under Robolectric: the SD card mounted on a folder,
// the manifest's permissions granted, the game's server names sent to the server stand-in
// through the JVM's proxy setting, the free memory and each process's memory figures taken from
// the JVM, and asset folders listed as Android lists them.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.res.AssetManager;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowEnvironment;

public class Device {
	public static void setUp(File sdcard, int serverPort) throws Exception {
		sdcard.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(serverPort));
	}

	@Implements(ActivityManager.class)
	public static class ShadowMemoryActivityManager extends ShadowActivityManager {
		@Implementation(minSdk = 34, methodName = "getMemoryInfo")
		protected void getMemoryInfoU(ActivityManager.MemoryInfo outInfo) {
			super.getMemoryInfoU(outInfo);
			Runtime runtime = Runtime.getRuntime();
			// Android gives system free memory; this gives JVM heap headroom, max minus used.
			outInfo.availMem = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
		}

		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
			Runtime runtime = Runtime.getRuntime();
			for (int i = 0; i < pids.length; i++) {
				infos[i] = new Debug.MemoryInfo();
				// Only this field is set, from JVM heap in kB; Android fills the rest too.
				infos[i].dalvikPrivateDirty = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
			}
			return infos;
		}
	}

	/** Lists an asset folder's own entries, as Android does, where Robolectric lists its whole tree. */
	@Implements(AssetManager.class)
	public static class ShadowAssetFolders extends ShadowArscAssetManager14 {
		@Implementation
		protected static String[] nativeList(long ptr, String path) throws IOException {
			String[] names = ShadowArscAssetManager10.nativeList(ptr, path);
			return names == null ? null : Arrays.stream(names).map(name -> name.split("/")[0]).distinct().toArray(String[]::new);
		}
	}
}
