/*
 * Owns the menu table: its schema, its built-in rows, and the reads that turn rows into MenuData
 * for the UI. initDefault inserts the static entries from getDefaultMenuData in one transaction.
 * updateMenuData either rebuilds the table or replaces dynamic rows, while refreshIcons and
 * setMenuVisible change single columns in place. getMenu reads rows ordered by category and id,
 * drops entries that needShowMenu hides under the app's current UiConst flags, and groups
 * consecutive rows that share a name and carry a subname under one parent. Instances cache the
 * localized names of hideable entries and resolve category names through MenuCategoryTbl from
 * DbHandler.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.MenuData;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class MenuTbl {
    public static final String TABLE_NAME = "menu";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_SUBNAME = "subname";
    public static final String COLUMN_ICON = "icon";
    public static final String COLUMN_LEFT_IMAGE_ID = "left_image";
    public static final String COLUMN_IMAGE = "image";
    public static final String COLUMN_OPEN_SCREEN = "open_screen";
    public static final String COLUMN_LINK = "link";
    public static final String COLUMN_STATIC = "static";
    public static final String COLUMN_CATEGORY_ID = "category_id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_IABILLING_SKU = "iabilling_sku";
    public static final String COLUMN_IABILLING_FEATURE = "iabilling_feature";
    public static final String COLUMN_VISIBLE = "visible";

    /**
     * Projection used by every read. The INDEX_ constants below are positions in this array, so
     * both must change together. category_id comes before static here, unlike the order of the
     * field declarations.
     */
    private static final String[] COLUMNS_DATA = {
        COLUMN_ID,
        COLUMN_NAME,
        COLUMN_SUBNAME,
        COLUMN_ICON,
        COLUMN_LEFT_IMAGE_ID,
        COLUMN_IMAGE,
        COLUMN_OPEN_SCREEN,
        COLUMN_LINK,
        COLUMN_CATEGORY_ID,
        COLUMN_STATIC,
        COLUMN_TYPE,
        COLUMN_IABILLING_SKU,
        COLUMN_IABILLING_FEATURE,
        COLUMN_VISIBLE
    };

    /**
     * Cursor positions matching COLUMNS_DATA. For example, INDEX_CATEGORY_ID is 8 because
     * category_id is the ninth projected column.
     */
    private static final int INDEX_ID = 0;
    private static final int INDEX_NAME = 1;
    private static final int INDEX_SUBNAME = 2;
    private static final int INDEX_ICON = 3;
    private static final int INDEX_LEFT_IMAGE = 4;
    private static final int INDEX_IMAGE = 5;
    private static final int INDEX_OPEN_SCREEN = 6;
    private static final int INDEX_LINK = 7;
    private static final int INDEX_CATEGORY_ID = 8;
    private static final int INDEX_STATIC = 9;
    private static final int INDEX_TYPE = 10;
    private static final int INDEX_IN_APP_BILLING_SKU = 11;
    private static final int INDEX_IABILLING_FEATURE = 12;
    private static final int INDEX_VISIBLE = 13;

    private static final String TAG = "MenuTbl";
    /**
     * Matches one row by id through a bound argument; setMenuVisible uses it.
     */
    public static final String WHERE_ID = new StringBuffer().append(COLUMN_ID).append("=?").toString();
    private static final String WHERE_IS_STATIC = new StringBuffer().append(COLUMN_STATIC).append("=").append(1).toString();
    /**
     * Matches rows stored with static=0. These are the only rows updateMenuData deletes when asked
     * to replace existing entries.
     */
    private static final String WHERE_IS_DYNAMIC = new StringBuffer().append(COLUMN_STATIC).append("=").append(0).toString();
    /**
     * Used by the public getMenu(), so rows hidden through setMenuVisible drop out of the UI menu.
     */
    private static final String WHERE_VISIBLE = new StringBuffer().append(COLUMN_VISIBLE).append("=").append(1).toString();
    /**
     * Selects rows whose type column is 2; getIaBillingData returns these.
     */
    private static final String WHERE_IA_BILLING = new StringBuffer().append(COLUMN_TYPE).append("=")
            .append(2).toString();
    /**
     * Matches iabilling_feature against a bound value; getMenuData uses it.
     */
    private static final String WHERE_APP_FEATURE = new StringBuffer().append(COLUMN_IABILLING_FEATURE).append("=?").toString();
    /**
     * Orders by category and then id, so a category's rows arrive together in insertion order.
     * getMenu's subname grouping relies on the rows of one parent arriving consecutively.
     */
    private static final String ORDER_BY_CATEGORY_ID = new StringBuffer().append(COLUMN_CATEGORY_ID).append(" asc, ")
            .append(COLUMN_ID).append(" asc").toString();

    /**
     * category_id and static must be given on insert. visible defaults to 1, so new rows show
     * until setMenuVisible hides them. SQLite stores these booleans as integers 1 and 0.
     */
    public static final String CREATE_TABLE =
            "create table " + TABLE_NAME + "(" +
                    COLUMN_ID + " integer primary key autoincrement, " +
                    COLUMN_NAME + " text, " +
                    COLUMN_SUBNAME + " text, " +
                    COLUMN_ICON + " blob, " +
                    COLUMN_LEFT_IMAGE_ID + " integer, " +
                    COLUMN_IMAGE + " blob, " +
                    COLUMN_OPEN_SCREEN + " varchar(100), " +
                    COLUMN_LINK + " varchar(500), " +
                    COLUMN_CATEGORY_ID + " integer NOT NULL, " +
                    COLUMN_STATIC + " boolean NOT NULL, " +
                    COLUMN_TYPE + " integer, " +
                    COLUMN_IABILLING_SKU + " varchar(300)," +
                    COLUMN_IABILLING_FEATURE + " varchar(50)," +
                    COLUMN_VISIBLE + " boolean NOT NULL default 1 " +
                    ");";

    /**
     * Localized display names of the entries needShowMenu can hide, read once in the constructor.
     * Matching is by stored name, so it works only while the name saved at insert time equals the
     * current string resource.
     */
    private String saveDbToSDCMenu;
    private String stopSendSrverLogMenu;
    private String groupManagement;
    private String subscriptions;
    private String responderMenu;
    private String keywordMenu;
    private String senderMenu;
    private String subscriptionMenu;
    private String subscriptionMsg;

    /**
     * The context supplies string resources and UiConst flags. The database is used by every
     * instance method and is never closed here.
     */
    private Context _context;
    private SQLiteDatabase _database;

    /**
     * Builds the built-in (static) menu entries.
     */
    private static MenuData[] getDefaultMenuData(Context context) {
        // The set-status entry opens whatever screen class the application reports for profile
        // activation.
        String settingsClassName = CallsAutoresponderApplication.getActivateProfileClassName(context);
        // The sent list is offered when UiConst reports MMS support or when saving SMS in native
        // is off.
        boolean isSentListEnabled = UiConst.getHasMms(context) || !UiConst.getSaveSmsInNative(context);
        boolean hasKeywords = UiConst.getHasKeywords(context);
        ArrayList<MenuData> menuDataList = new ArrayList<MenuData>();
        // A nameless entry that carries only the launcher icon.
        menuDataList.add(new MenuData(null, R.drawable.ic_launcher, 1, false, true, null));

        menuDataList.add(new MenuData(context.getString(R.string.menu_set_status), R.drawable.ic_set_status_turn_status,
                1, false, true, settingsClassName));
        menuDataList.add(new MenuData(context.getString(R.string.menu_edit_responder_status), R.drawable.ic_edistatus_plus,
                1, false, true, "com.zalneren.callsautoresponder.screen.EditResponderStatus"));
        menuDataList.add(new MenuData(context.getString(R.string.menu_edit_keyword_status), R.drawable.ic_menu_add_status,
                1, false, true, "com.zalneren.callsautoresponder.screen.EditKeywordRespStatus"));
        menuDataList.add(new MenuData(context.getString(R.string.menu_edit_sender_status), R.drawable.ic_add_edit_schedule,
                1, false, true, "com.zalneren.callsautoresponder.screen.EditSenderStatus"));
        menuDataList.add(new MenuData(context.getString(R.string.menu_edit_subscr_msg_status), R.drawable.ic_add_edit_subscription,
                1, false, true, "com.zalneren.callsautoresponder.screen.EditSubscriptionMsgStatus"));
        menuDataList.add(new MenuData(context.getString(R.string.menu_subscription_management), R.drawable.ic_subscription_management,
                1, false, true, "com.zalneren.callsautoresponder.screen.EditSubscriptionMessage"));

        menuDataList.add(new MenuData(context.getString(R.string.menu_settings), R.drawable.ic_menu_settings,
                1, false, true, "com.zalneren.callsautoresponder.screen.Settings"));
        // This entry and the keyword dashboard below are included only when their flag is on, so
        // the list length varies between calls.
        if (isSentListEnabled)
            menuDataList.add(new MenuData(context.getString(R.string.menu_sent_list), R.drawable.ic_menu_sent_list,
                1, false, true, "com.zalneren.callsautoresponder.screen.SentList"));
        if (hasKeywords)
            menuDataList.add(new MenuData(context.getString(R.string.menu_keyword_dashboard), R.drawable.ic_keyword_dashboard,
                1, false, true, "com.zalneren.callsautoresponder.screen.KeywordDashboard"));
        menuDataList.add(new MenuData(context.getString(R.string.menu_group_management), R.drawable.ic_group_managment,
            1, false, true, "com.zalneren.callsautoresponder.screen.GroupChooser"));
        menuDataList.add(new MenuData(context.getString(R.string.menu_subscription), R.drawable.ic_subscription_managment,
            1, false, true, "com.zalneren.callsautoresponder.screen.Subscription"));

        menuDataList.add(new MenuData(context.getString(R.string.menu_help), R.drawable.ic_menu_help,
            5, false, true, "com.zalneren.callsautoresponder.screen.Help"));
        menuDataList.add(new MenuData(context.getString(R.string.menu_about), R.drawable.ic_menu_about,
            5, false, true, "com.zalneren.callsautoresponder.screen.About"));
        menuDataList.add(new MenuData(context.getString(R.string.menu_request_feature), R.drawable.ic_menu_feature_request,
            3, true, true, "com.zalneren.callsautoresponder.screen.FeatureRequest"));
        menuDataList.add(new MenuData(context.getString(R.string.menu_bug_report), R.drawable.ic_menu_bug_report,
            3, true, true, "com.zalneren.callsautoresponder.screen.BugReport"));
        menuDataList.add(new MenuData(context.getString(R.string.menu_rate_us), R.drawable.ic_menu_rate_us,
            4, true, true, "com.zalneren.callsautoresponder.screen.SupportUs"));
        // These two entries have empty screen names. getContentValues leaves open_screen NULL for
        // them, and needShowMenu hides them unless the debug or server-log flag is on.
        menuDataList.add(new MenuData(context.getString(R.string.menu_copy_db), R.drawable.ic_menu_help,
            5, false, true, ""));
        menuDataList.add(new MenuData(context.getString(R.string.menu_stop_send_server_logs), R.drawable.ic_stop_debug_mode,
            5, false, true, ""));
        return menuDataList.toArray(new MenuData[menuDataList.size()]);
    }

    public MenuTbl(Context context, SQLiteDatabase database) {
        _context = context;
        _database = database;
        // Resolved once here. needShowMenu compares each row's name to these strings on every
        // read.
        saveDbToSDCMenu = _context.getString(R.string.menu_copy_db);
        stopSendSrverLogMenu = _context.getString(R.string.menu_stop_send_server_logs);
        groupManagement = _context.getString(R.string.menu_group_management);
        subscriptions = _context.getString(R.string.menu_subscription);
        responderMenu = _context.getString(R.string.menu_edit_responder_status);
        keywordMenu = _context.getString(R.string.menu_edit_keyword_status);
        senderMenu = _context.getString(R.string.menu_edit_sender_status);
        subscriptionMenu = _context.getString(R.string.menu_subscription_management);
        subscriptionMsg = _context.getString(R.string.menu_edit_subscr_msg_status);
    }

    public void refreshIcons(Context context) {
        if (Log.IS_LOG) Log.i(TAG, "DB refreshIcons for Menu");
        // Rebuilds the default list only to get each entry's current drawable id. That id is
        // written to left_image on every row whose name equals the entry's name, and a name
        // matching no row updates 0 rows.
        MenuData[] menuData = getDefaultMenuData(context);
        ContentValues values = new ContentValues(2);
        int rowsUpdated;
        String whereName = new StringBuffer().append(COLUMN_NAME).append("=?").toString();
        try {
            for (int i = 0; i < menuData.length; i++) {
                values.put(COLUMN_LEFT_IMAGE_ID, menuData[i].get_leftImageId());
                rowsUpdated = _database.update(TABLE_NAME, values, whereName, new String[]{menuData[i].getName()});
                if (Log.IS_LOG) Log.i(TAG, "refresh menu icons updated rows=" + rowsUpdated + " menu=" + menuData[i].toString());
                // Cleared so the next update writes only that entry's left_image value.
                values.clear();
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "Init Default Statuses exception : " + e.toString(), e);
        }
    }

    public ArrayList<MenuData> getIaBillingData() {
        // Returns type-2 rows whatever their visible flag, still filtered by needShowMenu and
        // grouped like the UI menu.
        return getMenu(WHERE_IA_BILLING, false);
    }

    public static void initDefault(Context context, SQLiteDatabase database) {
        MenuData[] menuItems = getDefaultMenuData(context);
        long id;
        try {
            // All default rows share one transaction. insert reports a failed row as -1 without
            // throwing, so only an exception skips setTransactionSuccessful and makes
            // endTransaction roll back every row.
            database.beginTransaction();
            for (int i = 0; i < menuItems.length; i++) {
                id = database.insert(TABLE_NAME, null, getContentValues(menuItems[i], database));
                if (Log.IS_LOG) Log.i(TAG, "insert menu id=" + id + " " + menuItems[i].toString());
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "Init Default Statuses exception : " + e.toString(), e);
        } finally {
            database.endTransaction();
        }
    }

    public synchronized ArrayList<MenuData> getMenu() {
        // Visible rows only, in category then id order, with hidden entries removed and subname
        // rows grouped.
        return getMenu(WHERE_VISIBLE, true);
    }

    private synchronized ArrayList<MenuData> getMenu(String where, boolean isSubmenuSplit) {
        Cursor c = null;
        ArrayList<MenuData> menu = new ArrayList<MenuData>();
        MenuData menuData;
        MenuData parentMenuData = null;
        // The category table is fetched once per call and passed to extractData for every row.
        MenuCategoryTbl menuCatTbl = DbHandler.getInstance(_context).getMenuCategoryTbl();
        try {
            c = _database.query(TABLE_NAME, COLUMNS_DATA, where, null, null, null, ORDER_BY_CATEGORY_ID);
            if (c == null)
                return menu;
            while (c.moveToNext()) {
                menuData = extractData(c, menuCatTbl);
                // Rows that fail to convert come back null and are skipped, as are rows hidden
                // under the app's current flags.
                if (menuData == null || !needShowMenu(menuData))
                    continue;
                // A row with a subname joins a parent. The first row of a run with a new name
                // becomes the parent and is added to the result, then every row of the run, the
                // parent included, is added as a submenu. For example, rows (A,x), (A,y), (B,none)
                // give [A holding A/x and A/y, B]. A row without a subname does not reset
                // parentMenuData, so a later (A,z) still joins the earlier A.
                if (!TextUtils.isEmpty(menuData.getSubname())) {
                    if (parentMenuData == null || !parentMenuData.getName().equals(menuData.getName())) {
                        parentMenuData = menuData;
                        menu.add(parentMenuData);
                    }
                    parentMenuData.addSubmenu(menuData);
                } else {
                    menu.add(menuData);
                }
            }
        } catch (Exception e) {
            // On error the partly built list is returned, never null.
            if (Log.IS_LOG) Log.e(TAG, "Error getMenu", e);
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        return menu;
    }

    /**
     * Returns the row whose iabilling_feature equals appFeature, or null when none matches or
     * reading fails. Visibility and needShowMenu are not applied.
     */
    public MenuData getMenuData(String appFeature) {
        if (Log.IS_LOG) Log.i(TAG, "getMenuData appFeature=" + appFeature);
        Cursor c = null;
        try {
            // No sort order is given, so when several rows share a feature, SQLite decides which
            // one comes first.
            c = _database.query(TABLE_NAME, COLUMNS_DATA, WHERE_APP_FEATURE, new String[]{appFeature}, null, null, null);
            if (c == null)
                return null;
            MenuData menuData;
            MenuCategoryTbl menuCatTbl = null;
            menuCatTbl = DbHandler.getInstance(_context).getMenuCategoryTbl();
            // Only the first matching row is read.
            if (c.moveToNext()) {
                menuData = extractData(c, menuCatTbl);
                if (Log.IS_LOG) Log.i(TAG, "getMenuData found : " + menuData.toString());
                return menuData;
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "Error getMenu", e);
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        return null;
    }

	/**
	 * Hides an entry when its name equals a cached name and the matching UiConst flag is off. The
	 * three subscription-related names share getHasSubscription, and any other name is shown.
	 * Flags are read on every call, so a flag change takes effect on the next getMenu.
	 */
	private boolean needShowMenu(MenuData menuData) {
		if (!UiConst.getIsDebug(_context) && saveDbToSDCMenu.equals(menuData.getName())) {
			return false;
		} else if (!UiConst.getSendServerLog(_context) && stopSendSrverLogMenu.equals(menuData.getName())) {
            return false;
        } else if (!UiConst.getHasGroupManagement(_context) && groupManagement.equals(menuData.getName())) {
            return false;
        } else if (!UiConst.getHasSubscription(_context) && subscriptions.equals(menuData.getName())) {
            return false;
        } else if (!UiConst.getHasSubscription(_context) && subscriptionMenu.equals(menuData.getName())) { 
            return false;
        } else if (!UiConst.getHasSubscription(_context) && subscriptionMsg.equals(menuData.getName())) { 
            return false;
        } else if (!UiConst.getIsResponder(_context) && responderMenu.equals(menuData.getName())) {
            return false;
        } else if (!UiConst.getHasKeywords(_context) && keywordMenu.equals(menuData.getName())) {
            return false;
        } else if (!UiConst.getIsSender(_context) && senderMenu.equals(menuData.getName())) {
            return false;
        }
        else
            return true;
    }

    private MenuData extractData(Cursor c, MenuCategoryTbl menuCatTbl) {
        MenuData menuData = null;
        try {
            int id = c.getInt(INDEX_ID);
            String name = c.getString(INDEX_NAME);
            String subname = c.getString(INDEX_SUBNAME);
            byte iconBlob[] = c.getBlob(INDEX_ICON);
            int leftImageId = c.getInt(INDEX_LEFT_IMAGE);
            byte rightImageBlob[] = c.getBlob(INDEX_IMAGE);
            String openScreen = c.getString(INDEX_OPEN_SCREEN);
            String link = c.getString(INDEX_LINK);
            int categoryId = c.getInt(INDEX_CATEGORY_ID);
            // Supplies the category name and shown flag. If getCategoryData returns null, reading
            // its fields throws and the catch makes this method return null.
            MenuCategoryTbl.CategoryData category = menuCatTbl.getCategoryData(categoryId);
            // getInt yields 0 for a NULL column, so a row stored without a type reads as type 0.
            int isStatic = c.getInt(INDEX_STATIC);
            int type = c.getInt(INDEX_TYPE);
            String ia_billing_sku = c.getString(INDEX_IN_APP_BILLING_SKU);
            String ia_billing_feature = c.getString(INDEX_IABILLING_FEATURE);
            int visible = c.getInt(INDEX_VISIBLE);
            // static and visible count as true only when stored as exactly 1.
            menuData = new MenuData(id, name, subname, iconBlob, leftImageId, rightImageBlob, openScreen, link,
                    categoryId, category.categoryName, category.isShown, (isStatic == 1? true : false), type,
                            ia_billing_sku, ia_billing_feature, (visible == 1)? true : false);
        } catch (Exception e) {
            // Unlike the other log calls in this class, this one is not gated by Log.IS_LOG.
            Log.e(TAG, "Exception extractData " + e.getMessage(), e);
        }
        return menuData;
    }

    /**
     * Rebuilds the whole table: every row, static and dynamic, is deleted, then the defaults are
     * reinserted.
     */
    public synchronized void updateMenuData() {
        if (Log.IS_LOG) Log.i(TAG, "updateMenuData");
        try {
            // This delete commits on its own before initDefault's transaction, so if that
            // transaction rolls back the table is left empty.
            int rows = _database.delete(TABLE_NAME, null, null);
            if (Log.IS_LOG) Log.i(TAG, "deleted " + rows + " menu rows");
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "deleted from update Menu data error : " + e.getMessage(), e);
        }
        initDefault(_context, _database);
    }

    public synchronized void updateMenuData(ArrayList<MenuData> menuDataList, boolean isDeleteExisting) {
        try {
            // The delete and the inserts share one transaction. An exception anywhere skips
            // setTransactionSuccessful, so the old dynamic rows survive. Rows with static=1 are
            // never deleted here.
            _database.beginTransaction();
            if (isDeleteExisting) {
                int rows = _database.delete(TABLE_NAME, WHERE_IS_DYNAMIC, null);
                if (Log.IS_LOG) Log.i(TAG, "deleted " + rows + " dynamic menu rows");
            }
            // A null list with isDeleteExisting true just clears the dynamic rows; with false it
            // commits an empty transaction.
            if (menuDataList != null) {
                for (MenuData data : menuDataList) {
                    _database.insert(TABLE_NAME, null, getContentValues(data, _database));
                }
            }
            _database.setTransactionSuccessful();
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "Error insert new dynamic menu data : " + e.getMessage(), e);
        } finally {
            // endTransaction can throw SQLiteException while committing. It is caught and logged,
            // so the method never throws from here.
            try {
                _database.endTransaction();
            } catch (SQLiteException e) {
                if (Log.IS_LOG) Log.e(TAG, "Error commit : " + e.getMessage(), e);
            }
        }
    }

    /**
     * Empty strings, null blobs and non-positive ids are left out, so those columns stay NULL or
     * take their default.
     */
    public static ContentValues getContentValues(MenuData menuData, SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(menuData.getName()))
            values.put(COLUMN_NAME, menuData.getName());
        if (!TextUtils.isEmpty(menuData.getSubname()))
            values.put(COLUMN_SUBNAME, menuData.getSubname());
        if (menuData.get_leftImg() != null)
            values.put(COLUMN_ICON, menuData.get_leftImg());
        if (menuData.get_leftImageId() > 0)
            values.put(COLUMN_LEFT_IMAGE_ID, menuData.get_leftImageId());
        if (menuData.getImage() != null)
            values.put(COLUMN_IMAGE, menuData.getImage());
        if (!TextUtils.isEmpty(menuData.get_openScreen()))
            values.put(COLUMN_OPEN_SCREEN, menuData.get_openScreen());
        if (!TextUtils.isEmpty(menuData.getLink()))
            values.put(COLUMN_LINK, menuData.getLink());
        if (menuData.get_type() > 0)
            values.put(COLUMN_TYPE, menuData.get_type());
        // A category given by name with a negative id is resolved through
        // MenuCategoryTbl.getCategoryId. The id is written back into menuData, so the caller's
        // object changes.
        if (menuData.getCategory() != null && menuData.getCategoryId() < 0)
            menuData.setCategoryId(MenuCategoryTbl.getCategoryId(menuData.getCategory(), database));
        values.put(COLUMN_CATEGORY_ID, menuData.getCategoryId());
        // ContentValues stores the boolean as 1 or 0, which matches the == 1 checks in
        // extractData.
        values.put(COLUMN_STATIC, menuData.is_isStatic());
        // Written on every call, including 0, replacing the conditional put above.
        values.put(COLUMN_TYPE, menuData.get_type());
        if (!TextUtils.isEmpty(menuData.getSku()))
            values.put(COLUMN_IABILLING_SKU, menuData.getSku());
        if (!TextUtils.isEmpty(menuData.getAppFeature()))
            values.put(COLUMN_IABILLING_FEATURE, menuData.getAppFeature());
        return values;
    }

    /**
     * Sets visible on the row with this id. An id matching no row updates nothing, and errors are
     * only logged. Rows set to false drop out of getMenu().
     */
    public void setMenuVisible(int id, boolean visible) {
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_VISIBLE, visible);
            _database.update(TABLE_NAME, values, WHERE_ID, new String[] { String.valueOf(id) });
            if (Log.IS_LOG) Log.i(TAG, "setMenuVisible id=" + id + " visible= " + visible);
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "setMenuVisible exception : " + e.toString());
        }
    }
}
