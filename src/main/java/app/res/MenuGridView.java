/*
 * Shows a titled three-column grid of icon buttons and builds the lists of entries it can show.
 * The constructor inflates the layout and connects a RecyclerView to a MenuAdapter. setContent
 * then hands that adapter a list of MenuItem2 entries and refreshes the grid. Each entry pairs an
 * icon resource name and a label with a MenuAction that runs when its button is tapped. The four
 * get…Menu methods each build a fresh list whose actions use the ACBook passed to the constructor
 * to start activities or open a filtered search.
 */
package app.res;

import app.model.AccountSnapshot;
import app.util.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalralio.accountbook.ACAccountProfile;
import com.jalralio.accountbook.ACBook;
import com.jalralio.accountbook.ACBookArchive;
import com.jalralio.accountbook.ACBookList;
import com.jalralio.accountbook.ACCategories;
import com.jalralio.accountbook.ACHistory;
import com.jalralio.accountbook.ACReportMain;
import com.jalralio.accountbook.ACUpcomingItems;
import com.jalralio.accountbook.inventory.ACInventory;
import com.jalralio.accountbook.inventory.ACInvoice;
import com.jalralio.accountbook.inventory.ACProductProfile;

import app.inventory.ACPurchases;
import app.inventory.ACStockCategories;

import java.util.ArrayList;

public class MenuGridView extends LinearLayout {
    /**
     * The host activity: it is the inflation context, and the source of labels (resolveString) and
     * drawables. Every menu action also starts its screen through it.
     */
    ACBook book;
    TextView title = null;


    private RecyclerView recycler = null;
    private MenuAdapter adapter = null;

    /**
     * The view is built in code, so it takes the ACBook itself rather than a plain Context. The
     * book also serves as the context for the grid's layout manager and for icon lookups.
     */
    public MenuGridView(ACBook book, @Nullable AttributeSet attrs) {
        super(book, attrs);
        this.book = book;

        final LayoutInflater inflater = (LayoutInflater) book.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The layout has to be inflated into this view before the findViewById calls below, or
        // they find nothing.
        inflater.inflate(R.layout.view_menu_grid, this, true);

        recycler = (RecyclerView)findViewById(R.id.menu_items);
        // Three columns, so entries fill left to right and wrap every third item. Nine entries
        // give three full rows; five give a row of three and a row of two.
        recycler.setLayoutManager(new GridLayoutManager(this.book, 3));
        adapter = new MenuAdapter();
        recycler.setAdapter(adapter);

        title = (TextView)findViewById(R.id.label);
    }


    /**
     * The adapter keeps the passed list itself, not a copy. notifyDataSetChanged rebinds every
     * cell, so the grid shows the new items and the new title together.
     */
    public void setContent(ArrayList<MenuItem2> items, String title) {
        this.title.setText(title);
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * One grid cell. The label is private but still readable by the adapter, because both are
     * inner classes of MenuGridView. iconName is turned into a drawable id only when the cell is
     * bound. A null action makes the button do nothing when tapped.
     */
    public class MenuItem2 {
        private final String label;
        public MenuAction action;
        public final String iconName;
        public MenuItem2(String iconName, String label, MenuAction action) {
            this.iconName = iconName;
            this.label = label;
            this.action = action;
        }

    }

    /**
     * A raw adapter over an untyped list. Every element is cast to MenuItem2 when bound or
     * clicked, so the list must hold only MenuItem2.
     */
    public class MenuAdapter extends RecyclerView.Adapter {

        private ArrayList items = null;

        @Override
        public int getItemCount() {
            // The item count comes from AppUtils.sizeOf over whatever list setContent last
            // supplied.
            return AppUtils.sizeOf(items);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((MenuViewHolder) holder, position);
        }

        /**
         * Reads the holder's adapter position instead of the position argument. When that position
         * is inside the list, the cell shows the item's label and icon; otherwise the label
         * becomes "??".
         */
        public void bindItem(MenuViewHolder holder, int position) {
            final int adapterPos = holder.getAdapterPosition();
            if (AppUtils.sizeOf(items) > adapterPos) {
                MenuItem2 data = (MenuItem2)items.get(adapterPos);

                holder.label.setText(data.label);
                holder.icon.setImageResource(AppUtils.getDrawableId(book, data.iconName));

                // Theme colours are looked up but not applied.
                final int textColor = AppUtils.getColor(getContext(), Settings.textColor);
                final int backgroundColor = AppUtils.getColor(getContext(), Settings.backgroundColor);
                final int secondaryTextColor = AppUtils.getColor(getContext(), Settings.secondaryTextColor);
                final int selectedTextColor = AppUtils.getColor(getContext(), Settings.selectedTextColor);

            } else {
                holder.label.setText("??");
            }
            // A new listener is set on every bind, replacing the one left by the holder's previous
            // item. This keeps a recycled cell from running another entry's action.
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position was captured at bind time, so the size is checked again at tap
                    // time. If the list has shrunk below that position since binding, the tap is
                    // ignored.
                    if (AppUtils.sizeOf(items) > adapterPos) {
                        MenuItem2 data = (MenuItem2)items.get(adapterPos);
                        MenuAction action = data.action;

                        if (action != null) {
                            action.run();
                        }
                    }
                }
            });

        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The item layout's root must be a RelativeLayout, or this cast fails. attachToRoot is
            // false because the RecyclerView attaches the row itself.
            RelativeLayout row = (RelativeLayout)
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.view_grid_menu_item, parent, false);
            MenuViewHolder vh = new MenuViewHolder(row);
            return vh;
        }

        public void setItems(ArrayList items) {
            this.items = items;
        }
    }

    /**
     * Looks up the icon, label and button once per holder, so binding does not repeat the
     * findViewById calls.
     */
    public class MenuViewHolder extends RecyclerView.ViewHolder {
        public View root = null;
        public ImageView icon;
        public TextView label;
        public Button button;

        public MenuViewHolder(View row) {
            super(row);

            this.root = row;
            this.icon = (ImageView)row.findViewById(R.id.icon);
            this.label = (TextView)root.findViewById(R.id.label);
            this.button = (Button)root.findViewById(R.id.button);
        }

    }

    /**
     * A tap handler with no arguments; each anonymous implementation below reaches the book
     * through the enclosing view.
     */
    public static interface MenuAction {
        void run();
    }


    /**
     * Nine entries in the order added, which is their left-to-right, top-to-bottom grid order.
     * Labels are resolved when the list is built, so the list must be rebuilt for them to pick up
     * a new locale.
     */
    public ArrayList<MenuItem2> getAccountMenu() {
        final ArrayList<MenuItem2> result = new ArrayList<>();

        result.add(new MenuItem2("account_30",
                book.resolveString(R.string.menu_account), new MenuAction() {
            @Override
            public void run() {
                // The profile screen is opened through its own static helper instead of an Intent
                // built here.
                ACAccountProfile.openAccountProfile(book);
            }
        }));

        result.add(new MenuItem2("history_30",
                book.resolveString(R.string.history), new MenuAction() {
            @Override
            public void run() {
                Intent intent = new Intent(book, ACHistory.class);
                book.startActivity(intent);
            }
        }));


        result.add(new MenuItem2("upcoming_30",
                book.resolveString(R.string.upcoming), new MenuAction() {
            @Override
            public void run() {
                Intent intent = new Intent(book, ACUpcomingItems.class);
                book.startActivity(intent);
            }
        }));

        result.add(new MenuItem2("books_30",
                book.resolveString(R.string.books), new MenuAction() {
            @Override
            public void run() {
                Intent intent = new Intent(book, ACBookList.class);
                book.startActivity(intent);
            }
        }));

        result.add(new MenuItem2("profile_30",
                book.resolveString(R.string.account_list), new MenuAction() {
            @Override
            public void run() {
                // Opens the book's search, limited to account entities, with the given int array
                // as its filter argument.
                book.openSearchFiltered(AccountSnapshot.EntityType.account,
                        new int[] { 2 });
            }
        }));

        result.add(new MenuItem2("archive_30",
                book.resolveString(R.string.archive), new MenuAction() {
            @Override
            public void run() {
                Intent intent = new Intent(book, ACBookArchive.class);
                book.startActivity(intent);
            }
        }));

        result.add(new MenuItem2("delete_30",
                book.resolveString(R.string.deleted), new MenuAction() {
            @Override
            public void run() {
                Intent intent = new Intent(book, ACBookArchive.class);
                book.startActivity(intent);
            }
        }));

        result.add(new MenuItem2("cats_30",
                book.resolveString(R.string.categories), new MenuAction() {
            @Override
            public void run() {
                ACCategories.launch(book);
            }
        }));


        result.add(new MenuItem2("piegraph_30",
                book.resolveString(R.string.reports), new MenuAction() {
            @Override
            public void run() {
                Intent intent = new Intent(book, ACReportMain.class);
                book.startActivity(intent);
            }
        }));

        return result;
    }

    /**
     * Five entries in a row of three and a row of two. Each label is resolved through the book
     * when the list is built.
     */
    public ArrayList<MenuItem2> getAddMenu() {
        final ArrayList<MenuItem2> result = new ArrayList<>();

        result.add(new MenuItem2("account_30",
                book.resolveString(R.string.add_account), new MenuAction() {
            @Override
            public void run() {

            }
        }));

        result.add(new MenuItem2("bowl_alt_1",
                book.resolveString(R.string.add_product), new MenuAction() {
            @Override
            public void run() {

            }
        }));

        result.add(new MenuItem2("stock_30",
                book.resolveString(R.string.add_stock), new MenuAction() {
            @Override
            public void run() {

            }
        }));

        result.add(new MenuItem2("note_30",
                book.resolveString(R.string.add_note), new MenuAction() {
            @Override
            public void run() {

            }
        }));

        result.add(new MenuItem2("note_todo",
                book.resolveString(R.string.add_todo), new MenuAction() {
            @Override
            public void run() {

            }
        }));

        return result;
    }

    /**
     * Five entries: product creation, inventory, stock purchases, stock categories and reports.
     * Each opens its screen with a plain Intent on the book.
     */
    public ArrayList<MenuItem2> getInventoryMenu() {
        final ArrayList<MenuItem2> result = new ArrayList<>();

        result.add(new MenuItem2("tree_alt",
                book.resolveString(R.string.new_product), new MenuAction() {
            @Override
            public void run() {
                Intent intent = new Intent(book, ACProductProfile.class);
                book.startActivity(intent);
            }
        }));

        result.add(new MenuItem2("trees_alt_6",
                book.resolveString(R.string.inventory), new MenuAction() {
            @Override
            public void run() {
                Intent intent = new Intent(book, ACInventory.class);
                book.startActivity(intent);
            }
        }));


        result.add(new MenuItem2("trolley_cart",
                book.resolveString(R.string.stock_purchases), new MenuAction() {
            @Override
            public void run() {
                Intent intent = new Intent(book, ACPurchases.class);
                book.startActivity(intent);
            }
        }));

        // The same icon name as the account menu's categories entry, so the grid shows the same
        // drawable for both.
        result.add(new MenuItem2("cats_30",
                book.resolveString(R.string.stock_categories), new MenuAction() {
            @Override
            public void run() {
                Intent intent = new Intent(book, ACStockCategories.class);
                book.startActivity(intent);
            }
        }));


        result.add(new MenuItem2("clipboard_alt",
                book.resolveString(R.string.reports), new MenuAction() {
            @Override
            public void run() {
                Intent intent = new Intent(book, ACReportMain.class);
                book.startActivity(intent);
            }
        }));

        return result;
    }


    /**
     * Four entries. The two search entries build their label as "invoices" plus a bracketed second
     * word after a newline, so the text wraps onto two lines inside the cell.
     */
    public ArrayList<MenuItem2> getInvoiceMenu() {
        final ArrayList<MenuItem2> result = new ArrayList<>();

        result.add(new MenuItem2("bowl_alt_1",
                book.resolveString(R.string.new_invoice), new MenuAction() {
            @Override
            public void run() {
                Intent intent = new Intent(book, ACInvoice.class);
                book.startActivity(intent);
            }
        }));

        result.add(new MenuItem2("bowl_alt_1",
                book.resolveString(R.string.new_bill), new MenuAction() {
            @Override
            public void run() {
                Intent intent = new Intent(book, ACInvoice.class);
                book.startActivity(intent);
            }
        }));

        result.add(new MenuItem2("cow",
                book.resolveString(R.string.invoices) + "\n(" +
                        book.resolveString(R.string.sales) + ")", new MenuAction() {
            @Override
            public void run() {
                // The search here gets null instead of the int array used by the account list
                // entry.
                book.openSearchFiltered(AccountSnapshot.EntityType.invoice,
                        null);
            }
        }));

        result.add(new MenuItem2("dove",
                book.resolveString(R.string.invoices) + "\n(" +
                        book.resolveString(R.string.purchases) + ")", new MenuAction() {
            @Override
            public void run() {
                book.openSearchFiltered(AccountSnapshot.EntityType.invoice,
                        null);
            }
        }));
        return result;
    }
}
