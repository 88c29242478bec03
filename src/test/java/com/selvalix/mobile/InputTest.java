/*
 * Robolectric tests of the input dialogs behind page 2's fields: text, number, date, time and
 * phone. Each test opens a field through openField, edits the shared InputDialogs.editText or the
 * picker, closes the dialog with a button and waits for the new value on the page. The phone test
 * registers the Contacts provider first, so that the contact chosen in the pick result can be
 * turned into a number. dateValueParsing works on DateValue directly after App.reset.
 */
package com.selvalix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.selvalix.android.InputDialogs;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import unnamed.DateValue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InputTest {

	/**
	 * Restarts the app, follows the link to page 2 and taps the item showing the given text; the
	 * dialog that tap opens is returned and also marked as seen.
	 */
	static AlertDialog openField(String text) {
		App.start();
		App.follow("Input fields", 2);
		App.tap(App.item(text));
		return Dialogs.latest();
	}

	/** J14: a text field's dialog starts with its text; OK puts the new text on the page, Back keeps it. */
	@Test
	public void textFieldEditsTheItem() {
		AlertDialog dialog = openField("Anna");
		assertEquals("Your name", Dialogs.title(dialog));
		assertEquals("Anna", InputDialogs.editText.getText().toString());
		InputDialogs.editText.setText("Bob");
		// BUTTON_NEGATIVE is the button that commits the text here, as the wait for "Bob" that
		// follows shows.
		Dialogs.click(dialog, DialogInterface.BUTTON_NEGATIVE);
		App.waitFor("new text", () -> App.has("Bob"));
		// After the edit, the focus sits on the edited item.
		assertEquals(App.item("Bob").lastIndex, App.screen().focusIndex);

		App.tap(App.item("Bob"));
		AlertDialog again = Dialogs.latest();
		InputDialogs.editText.setText("Carl");
		// cancel() acts as Back; looking up "Bob" again after the pause checks that the typed
		// "Carl" was not kept.
		again.cancel();
		App.pause(200);
		App.item("Bob");
	}

	/** J14: a number field takes digits only, and no more than its length. */
	@Test
	public void numberFieldFiltersAndLimits() {
		AlertDialog dialog = openField("42");
		InputDialogs.editText.setText("");
		// Keys are appended one at a time so that the field's filters see each one: "a" and "-"
		// are refused, and the fourth digit is cut by the length limit, leaving "123".
		for (String key : new String[] {"1", "a", "2", "-", "3", "4"}) InputDialogs.editText.append(key);
		assertEquals("123", InputDialogs.editText.getText().toString());
		Dialogs.click(dialog, DialogInterface.BUTTON_NEGATIVE);
		App.waitFor("new number", () -> App.has("123"));
	}

	/** J15: the date and time pickers open at the field's value and OK writes it back. */
	@Test
	public void dateAndTimePickers() {
		openField("24.12.2026");
		// openField already returned this dialog through Dialogs.latest, which marked it as seen,
		// so it is fetched again from ShadowDialog.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(24, date.getDatePicker().getDayOfMonth());
		// Months count from 0, so 11 is December, and updateDate(2027, 0, 5) is 5 January 2027,
		// which shows as 05.01.2027.
		assertEquals(11, date.getDatePicker().getMonth());
		date.getDatePicker().updateDate(2027, 0, 5);
		Dialogs.click(date, DialogInterface.BUTTON_POSITIVE);
		App.waitFor("new date", () -> App.has("05.01.2027"));

		App.tap(App.item("18:30"));
		TimePickerDialog time = (TimePickerDialog) Dialogs.latest();
		time.updateTime(9, 5);
		Dialogs.click(time, DialogInterface.BUTTON_POSITIVE);
		App.waitFor("new time", () -> App.has("09:05"));
	}

	/** J14: the phone field's list button opens the contacts; the number picked comes back. */
	@Test
	public void phoneFieldTakesANumberFromTheContacts() {
		// Registering the provider under the contacts authority sends the queries made for the
		// pick result to the Contacts class below.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		AlertDialog dialog = openField("+420123456789");
		assertEquals("a number too long for an int starts empty", "", InputDialogs.editText.getText().toString());
		// The neutral button starts the contact pick as an activity for result, which is read back
		// from the activity's shadow.
		Dialogs.click(dialog, DialogInterface.BUTTON_NEUTRAL);
		Intent pick = shadowOf(App.activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returning contact 7's URI leads to a phone query whose first selection argument is "7";
		// that query yields "0800 123 456", and the dialog reopens with only its digits.
		shadowOf(App.activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		AlertDialog again = Dialogs.latest();
		assertEquals("digits of the picked number", "0800123456", InputDialogs.editText.getText().toString());
		Dialogs.click(again, DialogInterface.BUTTON_NEGATIVE);
		App.waitFor("picked number", () -> App.has("0800123456"));
		// The activity queries the cursors it manages again on a restart, so none may be closed.
		for (Cursor managed : shadowOf(App.activity).getManagedCursors()) assertFalse(managed.isClosed());
	}

	/** Stands for the phone's contacts: contact 7 has one number. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Phone-number queries get a row only when the first selection argument is "7", so any
			// other contact has no number.
			if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
				MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
				if (args != null && args[0].equals("7")) c.addRow(new Object[] {"0800 123 456"});
				return c;
			}
			// Every other URI is answered as a contact lookup: one row whose id is the URI's last
			// segment and whose phone flag is "1".
			MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER});
			c.addRow(new Object[] {uri.getLastPathSegment(), "1"});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Rules: a date without a year takes this year; unparsable text gives the current time. */
	@Test
	public void dateValueParsing() {
		App.reset();
		// The second constructor argument picks the format: the instance made with 1 parses
		// "24.12", while the one made with 2 below writes hours and minutes.
		DateValue v = new DateValue("Date", 1);
		// With no year in the text, the parsed date takes the year of a Calendar read now.
		v.displayText = "24.12";
		Calendar c = Calendar.getInstance();
		c.setTime(v.getDate());
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), c.get(Calendar.YEAR));
		assertEquals(Calendar.DECEMBER, c.get(Calendar.MONTH));
		v.displayText = "soon";
		long now = System.currentTimeMillis();
		// Unparsable text falls back to the current time; 5000 ms covers the time between the two
		// readings.
		assertTrue(Math.abs(v.getDate().getTime() - now) < 5000);
		DateValue t = new DateValue("Time", 2);
		// setDate rewrites displayText, which here must take the two-digit HH:MM form.
		t.setDate(new java.util.Date(v.getDate().getTime()));
		assertTrue(t.displayText.matches("\\d\\d:\\d\\d"));
	}
}
