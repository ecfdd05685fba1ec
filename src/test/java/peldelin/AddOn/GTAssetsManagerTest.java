package peldelin.AddOn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import host.Engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class GTAssetsManagerTest extends GameTestBase {
	/**
	 * Arguments alternate entry name and text, so an odd count throws. A name ending in / with
	 * empty text gives a directory entry, as maps/ does below.
	 */
	private static byte[] zip(String... namesAndTexts) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
			}
		}
		return bytes.toByteArray();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private int occurrences(String call) {
		return Collections.frequency(Engine.calls, call);
	}

	@Test
	public void copyPutsTheAssetTreeOnTheSdCardThenTellsTheEngineOnce() throws Exception {
		engine(() -> GTActivity.copyFileFromAssets("data", "game"));
		ProgressDialog bar = GTActivity.pLoadingBar;
		assertEquals("Waiting...", shadowOf(bar).getTitle());
		awaitEngine("GTActivity.callCopyCompleteFunction()");
		// Waits a further 100 ms after the callback, so a duplicate callback or a late dismiss
		// would show up.
		runUntil(() -> false, 100);
		assertEquals("placeholder game data\n", read(new File(sdcard, "game/data/readme.txt")));
		assertEquals("map 1\n", read(new File(sdcard, "game/data/maps/map1.txt")));
		assertFalse(bar.isShowing());
		assertEquals(1, occurrences("GTActivity.callCopyCompleteFunction()"));
	}

	/**
	 * The total handed to startDownloadFile is the sum of both zip sizes, and both packs are saved
	 * under sdcard/packs.
	 */
	private File startDownload(byte[] first, byte[] second) throws Exception {
		File packs = new File(sdcard, "packs");
		engine(() -> {
			GTActivity.addDownloadFile("http://upgrade.example/a.zip", packs + "/a.zip");
			GTActivity.addDownloadFile("http://upgrade.example/b.zip", packs + "/b.zip");
			GTActivity.startDownloadFile(first.length + second.length);
		});
		return packs;
	}

	@Test
	public void twoPacksAreFetchedAndTheLastIsUnpackedInPlace() throws Exception {
		byte[] first = zip("one.txt", "1");
		byte[] second = zip("maps/", "", "maps/two.txt", "22", "three.txt", "333");
		serve("a.zip", first);
		serve("b.zip", second);
		File packs = startDownload(first, second);
		awaitEngine("GTActivity.callDownLoadCompleteFunction()");
		runUntil(() -> false, 200);
		ProgressDialog bar = (ProgressDialog) latestDialog();
		assertEquals("Updating the game resources...", shadowOf(bar).getTitle());
		assertEquals("22", read(new File(packs, "maps/two.txt")));
		assertEquals("333", read(new File(packs, "three.txt")));
		assertFalse(new File(packs, "b.zip").exists());
		assertArrayEquals(first, Files.readAllBytes(new File(packs, "a.zip").toPath()));
		assertFalse(bar.isShowing());
		assertEquals(1, occurrences("GTActivity.callDownLoadCompleteFunction()"));
	}

	@Test
	public void retryAfterAFailedPackFetchesThemAllAgain() throws Exception {
		byte[] first = zip("one.txt", "1");
		byte[] second = zip("two.txt", "22");
		serve("a.zip", first);
		File packs = startDownload(first, second);
		AlertDialog error = awaitAlert("Error");
		assertEquals(1, count("server <- GET http://upgrade.example/a.zip"));
		serve("b.zip", second);
		click(error, AlertDialog.BUTTON_POSITIVE);
		awaitEngine("GTActivity.callDownLoadCompleteFunction()");
		assertEquals(2, count("server <- GET http://upgrade.example/a.zip"));
		assertEquals("22", read(new File(packs, "two.txt")));
	}

	@Test
	public void aCutPackShowsTheErrorAndIsNotReportedDone() throws Exception {
		byte[] first = zip("one.txt", "1");
		// Cut to 40 bytes, the archive cannot be unpacked, so no completion may reach the engine.
		byte[] second = Arrays.copyOf(zip("two.txt", "22"), 40);
		serve("a.zip", first);
		serve("b.zip", second);
		startDownload(first, second);
		awaitAlert("Error");
		assertEquals(0, occurrences("GTActivity.callDownLoadCompleteFunction()"));
	}

	@Test
	public void unzipSkipsEntriesThatLeaveTheFolder() throws Exception {
		File target = folder.newFolder("target");
		File archive = new File(folder.getRoot(), "pack.zip");
		Files.write(archive.toPath(), zip("../outside.txt", "x", "inside.txt", "y"));
		GTAssetsManager.unzipFile(archive.getPath(), target.getPath() + "/");
		assertEquals("y", read(new File(target, "inside.txt")));
		assertFalse(new File(folder.getRoot(), "outside.txt").exists());
	}
}
