/*
 * Holds the launcher's shared constants, a lazily built singleton that sizes the icon grid from
 * the display and item dimensions, and static accessors for the default SharedPreferences. Each
 * grid getter goes through getInstance. The first call from any Context runs computeCell once, and
 * every later call reuses those numbers for the life of the process, even after rotation or a
 * display change. The preference getters and setters read or write fresh values on every call and
 * keep no state of their own.
 */
package org.fendetra.bookmarkhome;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

public class AppSettings {
    private static final String TAG = "AppSettings";

    /**
     * View-mode values stored under PREF_LAST_VIEW_MODE; VIEW_MODE_HOME is also what
     * getLastViewMode returns when nothing was saved.
     */
    public static final int VIEW_MODE_HOME = 0;
    public static final int VIEW_MODE_LIST = 1;

    public static final int MIN_SCREEN = 3;

    public static final String ASSETS_CAPTURES = "captures";
    
    public static final String ACTION_DELETE_ITEM = "org.fendetra.bookmarkhome.action.DELETE_ITEM";
    public static final String ACTION_PUT_ITEM = "org.fendetra.bookmarkhome.action.PUT_ITEM";
    
	public static final String PREF_DEFAULT_SCREEN = "default_screen";
	public static final String PREF_SHOW_OPEN_MENU_ICON = "show_open_menu_icon";
	public static final String PREF_USE_SHARED_WALLPAPER = "use_shared_wallpaper";
	public static final String PREF_LAST_VIEW_MODE = "last_view_mode";
	public static final String PREF_USE_TOUCH_ICON = "use_touch_icon";
	public static final String PREF_SHOW_SCREEN_INDICATOR = "show_screen_indicator";
	public static final String PREF_AUTO_EXIT = "auto_exit";
	public static final String PREF_DOCK_COLOR = "dock_color";
	public static final String PREF_DOCK_OPACITY = "dock_opacity";
	public static final String PREF_AUTO_ADJUST_OF_LINES = "auto_adjust_of_lines";

    /**
     * Created and filled on the first getInstance call; all grid getters read their values from
     * it.
     */
    private static AppSettings mInstance;

    private int mCellX;
    private int mCellY;
    private int mFolderCellX;
    private int mFolderCellY;
    private int mFolderSpaceY;
    private int mMaxCellsPerScreen;
    private int mMaxCellsPerFolder;

	/**
	 * Upper bound on cellX * cellY; computeCell keeps removing rows or columns until the grid is
	 * no larger than this.
	 */
	private static final int MAX_CELL = 30;

    /**
     * Each row is title, URI and icon file name, in that column order.
     */
    public static final String[][] INITIAL_DATA = {
        /* TITLE, URI, ICON */
        {"Google", "http://www.google.com/", "google.png"},
        {"Picasa", "http://picasaweb.google.com/", "picasa.png"},
        {"Yahoo!", "http://www.yahoo.com/", "yahoo.png"},
        {"MSN", "http://www.msn.com/", "msn.png"},
        {"Twitter", "http://twitter.com/", "twitter.png"},
        {"Facebook", "http://www.facebook.com/", "facebook.png"},
        {"Wikipedia", "http://www.wikipedia.org/", "wikipedia.png"},
        {"CNN", "http://www.cnn.com/", "cnn.png"},
        {"NY Times", "http://www.nytimes.com/", "nytimes.png"},
        {"Amazon", "http://www.amazon.com/", "amazon.png"},
        {"BBC", "http://www.bbc.co.uk/", "bbc.png"},
    };

    private AppSettings() {
    }
    
    /**
     * Synchronized so two threads making the first access can't both build and size an instance;
     * the Context passed on that first call is the only one ever used for sizing.
     */
    private synchronized static AppSettings getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AppSettings();
            mInstance.computeCell(context);
        }
        return mInstance;
    }
    
    public static int getCellX(Context context) {
        return getInstance(context).mCellX;
    }

    public static int getCellY(Context context) {
        return getInstance(context).mCellY;
    }

    public static int getFolderCellX(Context context) {
        return getInstance(context).mFolderCellX;
    }

    public static int getFolderCellY(Context context) {
        return getInstance(context).mFolderCellY;
    }

    public static int getFolderSpaceY(Context context) {
        return getInstance(context).mFolderSpaceY;
    }

    public static int getMaxCellsPerScreen(Context context) {
        return getInstance(context).mMaxCellsPerScreen;
    }

    public static int getMaxCellsPerFolder(Context context) {
        return getInstance(context).mMaxCellsPerFolder;
    }

    /**
     * Works in portrait terms, so the shorter display side is the width. It starts from as many
     * whole items as fit, then shrinks the grid while it exceeds MAX_CELL or the even gap between
     * items (spread over cellX + 1 or cellY + 1 gutters) is under minSpace. It drops a column when
     * the horizontal gap is the tighter one and a row otherwise. Example: width 320, height 480,
     * item 80 by 96, dock 64, status bar 25, minSpace 4. The start is 4 by 4 with gaps 0 and 1; a
     * column goes (gap 20), then a row (gap 25), ending at 3 by 3 with 3 by 2 folders, 9 and 6
     * cells.
     */
    private void computeCell(Context context) {
        Resources r = context.getResources();
        int statusbarHeight = r.getDimensionPixelSize(R.dimen.statusbar_height);
        int itemWidth = r.getDimensionPixelSize(R.dimen.item_width);
        int itemHeight = r.getDimensionPixelSize(R.dimen.item_height);
        int dockHeight = r.getDimensionPixelSize(R.dimen.dock_height);
        int minSpace = r.getDimensionPixelSize(R.dimen.min_icon_space);

        WindowManager windowManager = 
            (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width, height;
        Display display = windowManager.getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight();
        // Swapping makes the result the same whichever way the device is held when the grid is
        // first sized.
        if (width > height) {
            // Landscape mode
            int w = width; width = height; height = w;
        }

        int cellX = width / itemWidth;
        int cellY = (height - dockHeight - statusbarHeight) / itemHeight;
        int spaceX = (width - (itemWidth * cellX)) / (cellX + 1);
        int spaceY = (height - dockHeight - statusbarHeight - (itemHeight * cellY)) / (cellY + 1);

        while (cellX * cellY > MAX_CELL // maximum icons in a screen
            || (spaceX < minSpace && cellX > 1)
            || (spaceY < minSpace && cellY > 1)) {
            if (spaceX < spaceY) {
                cellX--;
            } else {
                cellY--;
            }
            spaceX = (width - (itemWidth * cellX)) / (cellX + 1);
            spaceY = (height - dockHeight - statusbarHeight - (itemHeight * cellY)) / (cellY + 1);
        }
        // A display narrower or shorter than one item starts at zero, and the loop can step a
        // count down to zero, so both counts are lifted back to one.
        if (cellX <= 0) cellX = 1;
        if (cellY <= 0) cellY = 1;
        mCellX = cellX;
        mCellY = cellY;
        mFolderCellX = mCellX;
        // Folders keep the screen's column count and get one row fewer, but never fewer than one
        // row.
        mFolderCellY = (mCellY > 1) ? mCellY - 1 : 1;
        // The vertical gap is recomputed for the final row count and is never allowed below
        // minSpace.
        mFolderSpaceY = (height - dockHeight - statusbarHeight - (itemHeight * mCellY))
            / (mCellY + 1);
        if (mFolderSpaceY < minSpace) {
            mFolderSpaceY = minSpace;
        }
        mMaxCellsPerScreen = mCellX * mCellY;
        mMaxCellsPerFolder = mFolderCellX * mFolderCellY;
    }
    
    private static SharedPreferences getDefaultSharedPreferences(Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    /**
     * The value is kept as a string and parsed here. It returns -1 when the key is unset, and a
     * non-numeric stored string makes Integer.valueOf throw NumberFormatException.
     */
    public static int getDefaultScreen(Context context) {
    	return Integer.valueOf(getDefaultSharedPreferences(context).
    			getString(PREF_DEFAULT_SCREEN, "-1"));
    }
    
    public static void putUseSharedWallpaper(Context context, boolean bool) {
    	SharedPreferences sp = getDefaultSharedPreferences(context);
    	// commit writes synchronously on the calling thread; its success flag is ignored.
    	sp.edit().putBoolean(PREF_USE_SHARED_WALLPAPER, bool).commit();
    }
    
    public static boolean getUseSharedWallpaper(Context context) {
    	return getDefaultSharedPreferences(context).
    		getBoolean(PREF_USE_SHARED_WALLPAPER, true);
    }
    
    public static boolean getAutoExit(Context context) {
    	return getDefaultSharedPreferences(context).
    		getBoolean(PREF_AUTO_EXIT, false);
    }
    
    public static int getLastViewMode(Context context) {
    	return getDefaultSharedPreferences(context).
    		getInt(PREF_LAST_VIEW_MODE, VIEW_MODE_HOME);
    }
    
    public static void putLastViewMode(Context context, int viewMode) {
    	SharedPreferences sp = getDefaultSharedPreferences(context);
    	sp.edit().putInt(PREF_LAST_VIEW_MODE, viewMode).commit();
    }
    
    public static boolean getUseTouchIcon(Context context) {
    	return getDefaultSharedPreferences(context).
    		getBoolean(PREF_USE_TOUCH_ICON, true);
    }
    
    public static boolean getShowScreenIndicator(Context context) {
    	return getDefaultSharedPreferences(context).
    		getBoolean(PREF_SHOW_SCREEN_INDICATOR, true);
    }
    
    public static String getDockColor(Context context) {
    	return getDefaultSharedPreferences(context).
    		getString(PREF_DOCK_COLOR, "black");
    }
    
    /**
     * Returns 80 when the key is unset; the stored value has to be an int, since it is read with
     * getInt.
     */
    public static int getDockOpacity(Context context) {
    	return getDefaultSharedPreferences(context).
    		getInt(PREF_DOCK_OPACITY, 80);
    }
    
    public static boolean getAutoAdjustLines(Context context) {
    	return getDefaultSharedPreferences(context).
    		getBoolean(PREF_AUTO_ADJUST_OF_LINES, true);
    }

	public static boolean getShowOpenMenuIcon(Context context) {
    	return getDefaultSharedPreferences(context).
    		getBoolean(PREF_SHOW_OPEN_MENU_ICON, true);
	}
}
