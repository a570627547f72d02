/*
 * Copies four menu resource ids from R.menu into static fields when the class is initialized.
 */
package app.res;

import com.jalralio.accountbook.R;

/**
 * Menu resource ids.
 */
public abstract class MenuIds {
    public static int bookList = R.menu.book_list;
    public static int product_profile = R.menu.product_profile;
    public static int registerMenu = R.menu.register_menu;
    public static int save = R.menu.save;
}
