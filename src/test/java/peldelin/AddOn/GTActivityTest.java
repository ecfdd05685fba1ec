/*
 * Checks that after launch the static context is the game activity, and that the GL view sits in
 * the frame layout set as content and is shown. It also checks that the render thread runs.
 */
package peldelin.AddOn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class GTActivityTest extends GameTestBase {
	@Test
	public void launchShowsTheGameViewAndStartsTheGlThread() throws Exception {
		assertSame(game, GTActivity.context);
		assertSame(GTActivity.framelayout, GTActivity.mGLView.getParent());
		assertSame(GTActivity.framelayout, ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(GTActivity.mGLView.isShown());
		final String[] thread = new String[1];
		final CountDownLatch ran = new CountDownLatch(1);
		// queueEvent runs the task on the GLSurfaceView thread, whose name starts with GLThread;
		// the latch waits up to 5 seconds for it.
		GTActivity.mGLView.queueEvent(() -> {
			thread[0] = Thread.currentThread().getName();
			ran.countDown();
		});
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		assertTrue(thread[0], thread[0].startsWith("GLThread"));
	}
}
