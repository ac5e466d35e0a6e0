/*
 * Reads the default display's size in pixels through the window manager. Each call queries the
 * display again, so width and height follow the current orientation.
 */
package nl.calteria.Declaree.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public final class PropertiesUtils {

	public static Display getDisplay(Context context){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}
	
	public static int getDisplayWidth(Context context) {
		Display display = getDisplay(context);

		Point size = new Point();
		display.getSize(size);
		return size.x;
	}
	
	public static int getDisplayHeight(Context context) {
		Display display = getDisplay(context);

		Point size = new Point();
		display.getSize(size);
		return size.y;
	}
}
