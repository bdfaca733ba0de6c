package jsbridge;

import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps each window's web views by window name, so that a closed window's web views and their
 * modules can be released.
 */
public class WindowUtil {

	/**
	 * Views stay referenced here until removeWebview or releaseWindow.
	 */
	private static final HashMap<String, List<MDWebview>> windows = new HashMap<String, List<MDWebview>>();

	public static void addWebview(String windowName, MDWebview webview) {
		List<MDWebview> list = windows.get(windowName);
		if (list == null) {
			list = new ArrayList<MDWebview>();
			windows.put(windowName, list);
		}
		list.add(webview);
	}

	public static void removeWebview(String windowName, MDWebview webview) {
		List<MDWebview> list = windows.get(windowName);
		if (list != null) {
			// Removes one occurrence; an emptied list stays in the map.
			list.remove(webview);
		}
	}

	public static void releaseWindow(String windowName) {
		// Removed from the map first, so a second call for the same window releases nothing.
		List<MDWebview> list = windows.remove(windowName);
		if (list != null) {
			for (MDWebview webview : list) {
				webview.release();
			}
		}
	}
}
