/*
 * Loads a shared key/value table from the "page" asset the first time, and again after a failed
 * load. It also tries to create the class lwi.Plugin as a BaseScreen. resolveCommand parses an
 * optional argument list and asks the plugin for its key, and init hands values and screens to the
 * plugin's setup.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import com.selvalix.mobile.BaseScreen;
import com.selvalix.mobile.GameCanvas;
import com.selvalix.mobile.MenuItem;
import com.selvalix.mobile.MidletApp;

public final class PluginLoader {

	BaseScreen plugin = null;

	public static Hashtable cache = null;
	public static Hashtable aliasMap = null;	

	public PluginLoader() {
		System.out.println("Loading plugin...");
		// The asset string is split on "~" into alternating keys and values. Keys are lowercased
		// and a trailing odd element is ignored. Keys starting with "&" also map their value back
		// to the key in aliasMap. Any failure sets cache to null, so a later construction retries.
		if (cache == null) {
			try {
				cache = new Hashtable();
				aliasMap = new Hashtable();
				byte[] rawData = MidletApp.readAsset("page");
				final String[] rows = com.selvalix.mobile.Screen.split(GameCanvas.readString(new DataInputStream(
						new ByteArrayInputStream(rawData))), "~");
				for (int i = 0; i < rows.length / 2; i++) {
					cache.put(rows[i * 2 + 0].toLowerCase(), rows[i * 2 + 1]);
					if (rows[i * 2 + 0].startsWith("&"))
						aliasMap.put(rows[i*2+1], rows[i*2+0].toLowerCase());
				}
			} catch (Exception ex) {
				cache = null;
			}
		}

		try {
			// If the class cannot be created, plugin stays null.
			plugin = (BaseScreen)Class.forName("lwi.Plugin").newInstance();
			System.out.println("Mobil plugin - done.");
		} catch (Exception ex) {
			System.out.println("Not found.");
		}
	}

	/**
	 * For "go( a ; b )", the text after "(" loses its last character and is split on ";" into
	 * trimmed parts. The key comes from BaseScreen.reset, which always gives -1; without a plugin
	 * the result is also -1.
	 */
	public final int resolveCommand(String command) {
		int cmdKey = -1;
		String[] params = null;
		if (plugin != null) {
			int ndx = command.indexOf('(');
			if (ndx == -1) {
				cmdKey = plugin.reset();
			} else {
				params = com.selvalix.mobile.Screen.split(command, "(");
				if (params.length > 1) {					
					params[1] = params[1].trim();
					params[1] = params[1].substring(0, params[1].length()-1);
					params = com.selvalix.mobile.Screen.split(params[1], ";");
					for (int i=0; i<params.length; i++) params[i] = params[i].trim();
				}
				cmdKey = plugin.reset();				
			}
		}		
		return cmdKey;
	}
	
	
	public final void init(Hashtable values, MenuItem screen, com.selvalix.mobile.Screen helper) {
		if (plugin!=null) plugin.setup(values, screen, helper);
	}

}
