/*
 * Checks the action items on page 5. Each tap opens a confirmation dialog, and its buttons start
 * the call, web, mail, SMS, share or navigation intent, which the tests read back from
 * Robolectric. Every test begins with App.start, so no state carries over, and finds items by the
 * start of their text through App.item. The language of dialog texts, fallback texts and malformed
 * commands are covered too.
 */
package com.selvalix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;

import com.selvalix.android.CoreDialogYesNo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionsTest {

	/**
	 * Returns the dialog shown last, which is the one this tap opened when the action asks first.
	 */
	static AlertDialog act(String text) {
		App.tap(App.item(text));
		return Dialogs.latest();
	}

	/**
	 * Makes a fresh start on the home page, then follows the item that leads to page 5.
	 */
	static void openActions() {
		App.start();
		App.follow("Actions", 5);
	}

	/** J17: a call asks first; Yes dials the number. */
	@Test
	public void callAsksThenDials() {
		openActions();
		AlertDialog ask = act("Call us");
		assertEquals("Call +420123456789?", Dialogs.title(ask));
		Dialogs.click(ask, DialogInterface.BUTTON_POSITIVE);
		Intent call = Dialogs.startedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+420123456789", call.getData().toString());
	}

	/** J18: a web address asks with its host; Yes opens it. */
	@Test
	public void webAddressAsksThenOpens() {
		openActions();
		AlertDialog ask = act("Website");
		assertEquals("Open example.com?", Dialogs.title(ask));
		Dialogs.click(ask, DialogInterface.BUTTON_POSITIVE);
		Intent view = Dialogs.startedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/info", view.getData().toString());

		AlertDialog secure = act("https://example.net/secure");
		assertEquals("Open example.net?", Dialogs.title(secure));
		Dialogs.click(secure, DialogInterface.BUTTON_POSITIVE);
		assertEquals("https://example.net/secure", Dialogs.startedActivity().getData().toString());
	}

	/** J21: an e-mail address opens the mail chooser with the address. */
	@Test
	public void mailOpensTheChooser() {
		openActions();
		AlertDialog ask = act("Write an e-mail");
		assertEquals("info@example.com", Dialogs.title(ask));
		Dialogs.click(ask, DialogInterface.BUTTON_POSITIVE);
		Intent chooser = Dialogs.startedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"info@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	/**
	 * Confirms the SMS, then waits up to ten seconds for the shadow SmsManager to record the send
	 * and returns what it recorded. The sent PendingIntent in that record is left for the caller
	 * to fire.
	 */
	static ShadowSmsManager.TextSmsParams sendSms(String text) {
		AlertDialog ask = act(text);
		assertEquals("Send this SMS?", Dialogs.title(ask));
		Dialogs.click(ask, DialogInterface.BUTTON_POSITIVE);
		App.waitFor("sms sent", () -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/** J22: an SMS asks, is sent, and a successful send opens the page the data names. */
	@Test
	public void smsIsSentAndItsResultOpensThePage() throws Exception {
		openActions();
		ShadowSmsManager.TextSmsParams sms = sendSms("Send an SMS, then page two");
		assertEquals("+420111222333", sms.getDestinationAddress());
		assertEquals("Order sent", sms.getText());
		// Fires the sent PendingIntent with RESULT_OK, as the radio would on success; the program
		// answers by opening page 1 and storing SMS_OK under the focus setting.
		sms.getSentIntent().send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
		App.waitForPage(1);
		assertEquals("SMS_OK", GameCanvas.settings.get("focus"));
	}

	/** J22: a failed send stays on the page and records the error. */
	@Test
	public void failedSmsStays() throws Exception {
		openActions();
		ShadowSmsManager.TextSmsParams sms = sendSms("Send an SMS, then page two");
		sms.getSentIntent().send(RuntimeEnvironment.getApplication(), SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		App.waitFor("result", () -> "SMS_ER".equals(GameCanvas.settings.get("focus")));
		// Waits a little longer after the error is recorded, so that a page change started by
		// mistake would have shown before the page is checked.
		App.pause(300);
		assertEquals(5, App.page());
	}

	/** J23: share opens the chooser with the subject and the text. */
	@Test
	public void shareOpensTheChooser() {
		openActions();
		App.tap(App.item("Share"));
		Intent chooser = Dialogs.startedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Sample", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("A text to share", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** J16: navigation asks on foot or by car and starts navigation to the point. */
	@Test
	public void navigationStartsOnFootOrByCar() {
		openActions();
		AlertDialog ask = act("Navigate to the museum");
		assertEquals("Navigate there", Dialogs.title(ask));
		Dialogs.click(ask, DialogInterface.BUTTON_POSITIVE);
		Intent walk = Dialogs.startedActivity();
		// The Yes button means on foot, seen as mode=w in the navigation URI.
		assertEquals("google.navigation:mode=w&q=50.008,10.006", walk.getData().toString());

		// From here Robolectric throws ActivityNotFoundException for intents that no installed
		// activity resolves. The by-car choice therefore finds no navigation app, and the program
		// shows a toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		AlertDialog again = act("Navigate to the museum");
		Dialogs.click(again, DialogInterface.BUTTON_NEGATIVE);
		App.waitFor("toast", () -> "No navigation app found".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** J31: dialog texts come in the current language, else from the def- entries. */
	@Test
	public void dialogTextsFollowTheLanguage() {
		App.start();
		App.follow("Settings", 8);
		// Choosing the language returns to page 0 before the Actions item is followed.
		App.follow("Deutsch", 0);
		App.follow("Actions", 5);
		AlertDialog ask = act("Call us");
		assertEquals("+420123456789 anrufen?", Dialogs.title(ask));
		assertEquals("Ja", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Both lookups run outside any dialog: the sms text has no German entry and comes out in
		// English, and a key found nowhere yields an empty string, not null.
		assertEquals("Send this SMS?", CoreDialogYesNo.localize("sms"));
		assertEquals("", CoreDialogYesNo.localize("no-such-key"));
	}

	/** Rules: unknown commands do nothing; a command under three letters is refused. */
	@Test
	public void malformedCommands() {
		openActions();
		GameCanvas.runCommand("_X=1");
		// The pause gives a wrongly acting command time to change the page before the check.
		App.pause(200);
		assertEquals(5, App.page());
		try {
			// A two-letter command is expected to throw StringIndexOutOfBoundsException out of
			// runCommand, which the catch below swallows; returning normally fails the test.
			GameCanvas.runCommand("_C");
			throw new AssertionError("accepted");
		} catch (StringIndexOutOfBoundsException expected) {
		}
	}
}
