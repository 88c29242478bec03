/*
 * Subclasses supply perform. openUrl routes http(s), tel: and mailto: URLs to confirm dialogs of
 * types 2, 1 and 4.
 */
package unnamed;

import com.selvalix.android.CoreDialogYesNo;

public abstract class PlatformRequest
{

	public PlatformRequest()
	{
		super();
	}

	public abstract void perform();

	public static boolean openUrl(String url) {
		System.out.println("Platform request: " + url);
		if (url.startsWith("http://") || url.startsWith("https://")) {
			CoreDialogYesNo.showConfirmDialog(2, url);
		}
		if (url.startsWith("tel:")) {
			CoreDialogYesNo.showConfirmDialog(1, url);
		}
		if (url.startsWith("mailto:")) {
			CoreDialogYesNo.showConfirmDialog(4, url);
		}
		// Other schemes are only logged, and the result is false in every case.
		return false;
	}

}
