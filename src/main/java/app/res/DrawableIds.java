/*
 * Copies ten drawable resource ids from the generated R.drawable class into static fields of the
 * same names when the class is initialized. Being non-final, the fields are read at run time and
 * could be reassigned.
 */
package app.res;

import com.jalralio.accountbook.R;

/**
 * Drawable resource ids of the search screen.
 */
public abstract class DrawableIds {
    public static int ic_account = R.drawable.ic_account;
    public static int ic_account_unknown = R.drawable.ic_account_unknown;
    public static int ic_contact = R.drawable.ic_contact;
    public static int ic_deleted = R.drawable.ic_deleted;
    public static int ic_invoice = R.drawable.ic_invoice;
    public static int ic_invoice_bill = R.drawable.ic_invoice_bill;
    public static int ic_invoice_credit = R.drawable.ic_invoice_credit;
    public static int ic_note = R.drawable.ic_note;
    public static int ic_product = R.drawable.ic_product;
    public static int ic_transaction = R.drawable.ic_transaction;
}
