/*
 * Holds one menu entry as plain mutable fields, filled either by the short constructor for
 * built-in entries or by the full one that takes every column, then changed through setters.
 * Beyond field access, the only behaviour is addSubmenu, which builds the child list on its first
 * call, so getSubmenu returns null until something has been grouped under the item.
 */
package com.zalneren.callsautoresponder.data;

import java.util.ArrayList;

/**
 * One menu row: a screen to open, a link, or (type 2) an in-app billing item. Items that share a
 * name and have a subname are grouped under the first of them (MenuTbl.getMenu).
 */
public class MenuData {

    /**
     * Stays -1 for items made by the no-argument or built-in constructor, since neither of them
     * sets it.
     */
    private int _id = -1;
    private String _name;
    private String _subname;
    /**
     * Raw icon bytes, set only by the full constructor or set_leftImg; the built-in constructor
     * fills _leftImageId from its leftImageRes argument and leaves this null.
     */
    private byte[] _leftImg;
    private int _leftImageId;
    private byte[] _image;
    private String _openScreen;
    private String _link;
    /**
     * Both constructors that take arguments overwrite this; only the no-argument constructor
     * leaves it at -1.
     */
    private int _categoryId = -1;
    private String _category;
    private boolean _isStatic;
    private int _type;
    private String _sku;
    private String _appFeature;
    /**
     * Only the full constructor changes this, so items made any other way stay visible.
     */
    private boolean _visible = true;
    /**
     * Created lazily by addSubmenu, so a leaf item carries no empty list.
     */
    private ArrayList<MenuData> _submenu;

    public MenuData() {
    }

    /**
     * A built-in (static) menu item, type 1.
     */
    public MenuData(String name, int leftImageRes, int categoryId, boolean categoryShown,
                    boolean isStatic, String openScreen) {
        _name = name;
        _leftImageId = leftImageRes;
        _categoryId = categoryId;
        _isStatic = isStatic;
        _openScreen = openScreen;
        // Id stays -1, and subname, link, sku and both image byte arrays stay null; only name,
        // left image id, category id, static flag and screen are set.
        _type = 1;
    }

    public MenuData(int id, String name, String subname, byte[] icon, int leftImageId, byte[] image,
                    String openScreen, String link, int categoryId, String categoryName,
                    boolean categoryShown, boolean isStatic, int type, String sku, String appFeature,
                    boolean visible) {
        _id = id;
        _name = name;
        _subname = subname;
        _leftImg = icon;
        _leftImageId = leftImageId;
        _image = image;
        _openScreen = openScreen;
        _link = link;
        _categoryId = categoryId;
        _category = categoryName;
        _isStatic = isStatic;
        _type = type;
        _sku = sku;
        _appFeature = appFeature;
        _visible = visible;
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getSubname() {
        return _subname;
    }

    public void setSubname(String subname) {
        _subname = subname;
    }

    public byte[] get_leftImg() {
        return _leftImg;
    }

    public void set_leftImg(byte[] leftImg) {
        _leftImg = leftImg;
    }

    public int get_leftImageId() {
        return _leftImageId;
    }

    public byte[] getImage() {
        return _image;
    }

    public void setImage(byte[] image) {
        _image = image;
    }

    public String get_openScreen() {
        return _openScreen;
    }

    public String getLink() {
        return _link;
    }

    public void setLink(String link) {
        _link = link;
    }

    public int getCategoryId() {
        return _categoryId;
    }

    public void setCategoryId(int categoryId) {
        _categoryId = categoryId;
    }

    /**
     * The category name.
     */
    public String getCategory() {
        return _category;
    }

    public boolean is_isStatic() {
        return _isStatic;
    }

    public void set_isStatic(boolean isStatic) {
        _isStatic = isStatic;
    }

    /**
     * 1 = menu item, 2 = in-app billing item.
     */
    public int get_type() {
        return _type;
    }

    public void set_type(int type) {
        _type = type;
    }

    public String getSku() {
        return _sku;
    }

    public void setSku(String sku) {
        _sku = sku;
    }

    public String getAppFeature() {
        return _appFeature;
    }

    public void setAppFeature(String appFeature) {
        _appFeature = appFeature;
    }

    /**
     * Items grouped under this one, itself included; null when it has none.
     */
    public ArrayList<MenuData> getSubmenu() {
        return _submenu;
    }

    /**
     * The same item can be added more than once, because nothing checks for duplicates, and order
     * of insertion is kept.
     */
    public void addSubmenu(MenuData menuData) {
        if (_submenu == null) {
            _submenu = new ArrayList<MenuData>();
        }
        _submenu.add(menuData);
    }

    @Override
    public String toString() {
        // Leaves out the image byte arrays and the submenu, so the output stays short however
        // large the icons or groups are.
        return "MenuData : id=" + _id + " name=" + _name + " subname=" + _subname + " type=" + _type
                + " categoryId=" + _categoryId + " category=" + _category + " static=" + _isStatic
                + " openScreen=" + _openScreen + " link=" + _link + " sku=" + _sku
                + " appFeature=" + _appFeature + " visible=" + _visible;
    }
}
