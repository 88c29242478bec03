/*
 * perform drops the first six characters of the path and turns '~' into '.'. If a focused item of
 * kind -19 exists, the part of its caption before '|' becomes the return page; otherwise the
 * return page is "-". The parts are joined by '~' and passed to confirm dialog type 3, after which
 * perform always throws. createTarget must run first because target.body is read.
 */
package unnamed;

import com.selvalix.android.CoreDialogYesNo;
import com.selvalix.mobile.MidletApp;

public final class NavigationAction extends Action
{
	public static String currentUrl = null;
	static int pageCount = 0;
	Route target;
	private String path = null;

	public NavigationAction(String url)
	{
		super();
		path = url;
	}

	public final Route createTarget()
	{
		return target = new Route();
	}

	public final void perform() {
		try {
			// '~' separates the dialog fields, so each part replaces it; "abcdef1~2" gives "1.2".
			String number = path.substring(6).replace('~', '.');
			String returnPage = "-";

			if (MidletApp.loader != null
					&& MidletApp.loader.page != null
					&& MidletApp.loader.page.focusedItem != null
					&& MidletApp.loader.page.focusedItem.kind == -19) {
				returnPage = MidletApp.loader.page.focusedItem.caption.split("\\|")[0];
				returnPage = returnPage.replace('~', '.');
			}

			CoreDialogYesNo.showConfirmDialog(3, number + "~" + target.body.replace('~', '.') + "~" + returnPage);
			String text = "Nemůžeš přejít na další stránku. To se musí vyvolat asynchronně.";
			// The exception always propagates, so callers never see perform return normally.
			throw new Exception(text);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because of erasure the cast is not checked at run time, so thrown passes through
		// unchanged.
		throw (T) thrown;
	}
}
