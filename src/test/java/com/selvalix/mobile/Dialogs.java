/*
 * Helpers that find, press and read Android dialogs and started activities through Robolectric
 * shadows. latest() records every dialog it returns in a shared set, so each call waits for a
 * dialog not yet handed out. click and clickRow then press that dialog and wait until it is no
 * longer showing.
 */
package com.selvalix.mobile;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper for the dialogs the program shows, some from threads of their own. */
public final class Dialogs {
	private Dialogs() {
	}

	/**
	 * Static and never cleared, so a dialog returned once is never returned again, even while it
	 * is still the latest one shown.
	 */
	private static final java.util.Set<AlertDialog> seen = new java.util.HashSet<AlertDialog>();

	/** Waits for a dialog not seen before to show and returns it. */
	public static AlertDialog latest() {
		// The latest dialog is read afresh in each check; it must be non-null, not yet returned
		// and actually showing before the wait ends.
		App.waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !seen.contains(ShadowAlertDialog.getLatestAlertDialog())
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		seen.add(d);
		return d;
	}

	/** Clicks a button as a user does and waits for the dialog to close. */
	public static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		App.waitFor("dialog closed", () -> !dialog.isShowing());
	}

	/** Clicks a row of a list dialog and waits for the dialog to close. */
	public static void clickRow(AlertDialog dialog, int row) {
		// The row is passed as both position and id, with no view.
		dialog.getListView().performItemClick(null, row, row);
		App.waitFor("dialog closed", () -> !dialog.isShowing());
	}

	public static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	/** Waits for the next activity the program starts. */
	public static Intent startedActivity() {
		App.waitFor("an activity to start",
				() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(started);
		return started;
	}
}
