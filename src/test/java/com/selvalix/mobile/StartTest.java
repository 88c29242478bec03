/*
 * Runs the launcher under Robolectric with native graphics, then checks the result: page 0 is
 * shown, the first item reads the sample home title, a _sys_data record was stored and the
 * first-run state is 1.
 */
package com.selvalix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	/** J01: the launcher starts the engine, which reads its data and shows the start page. */
	@Test
	public void launcherShowsTheStartPage() {
		App.start();
		assertEquals(0, App.page());
		assertEquals("Sample - Home", App.screen().firstItem.text);
		assertNotNull(MidletApp.loadRecord("_sys_data"));
		assertEquals(1, GameCanvas.firstRunState);
	}
}
