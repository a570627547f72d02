/*
 * Shows the user's archived or deleted accounts in a swipe-to-refresh list, with two tabs that
 * switch between the two sets. Tab clicks and onCreate go through applyMode, which restyles the
 * tabs and calls loadArchive. loadArchive fetches the chosen set from storage, stores it in
 * archive on the UI thread and refreshes ArchiveAdapter. The mode field is shared state read by
 * the adapter, item clicks and the load callback, and a load whose mode no longer matches is run
 * again. Tapping an archived account opens it, and a private deleted account offers a restore that
 * ShowAccountCallback completes.
 */
package com.jalralio.accountbook;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import I0.DefterApi;
import app.model.Account;
import app.model.Workspace;
import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;
import app.util.AppUtils;

import com.jalralio.accountbook.views.DialogBuilder;
import com.jalralio.accountbook.views.ListDialogView;
import com.jalralio.accountbook.views.VInfo;

import java.util.ArrayList;

public class ACBookArchive extends BaseActivity {

  /**
   * ARCHIVE lists archived accounts; DELETED lists deleted ones and is the only mode that offers a
   * restore.
   */
  public enum ArchiveMode {ARCHIVE, DELETED}

  /**
   * Last successfully loaded result, whose accounts list is read by openItem and the adapter; each
   * successful load replaces the whole object.
   */
  private Workspace archive = new Workspace();
  /**
   * Active tab, read by loadArchive, its result callback, openItem, onRestart and the adapter's
   * empty-row rendering.
   */
  private ArchiveMode mode = ArchiveMode.ARCHIVE;

  private ListView listView = null;
  private ArrayAdapter adapter = null;
  private SwipeRefreshLayout refreshLayout = null;

  private Button archiveButton = null;
  private TextView archiveLabel = null;
  private ImageView archiveIcon = null;
  private ImageView archiveMark = null;

  private Button deletedButton = null;
  private TextView deletedLabel = null;
  private ImageView deletedIcon = null;
  private ImageView deletedMark = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutIds.activity_book_archive);

    setupToolbar();
    applyStatusBarColor(ColorIds.status_bar);
    setTitle(StringIds.archive_title);
    setToolbarIcon(DrawableRes.toolbar_icon);

    archiveButton = (Button) findViewById(ResourceIds.archive_tab_button);
    archiveLabel = (TextView) findViewById(ResourceIds.archive_tab_label);
    archiveIcon = (ImageView) findViewById(ResourceIds.archive_tab_icon);
    archiveMark = (ImageView) findViewById(ResourceIds.archive_tab_marker);

    deletedButton = (Button) findViewById(ResourceIds.deleted_tab_button);
    deletedLabel = (TextView) findViewById(ResourceIds.deleted_tab_label);
    deletedIcon = (ImageView) findViewById(ResourceIds.deleted_tab_icon);
    deletedMark = (ImageView) findViewById(ResourceIds.deleted_tab_marker);

    // accounts must be non-null before ArchiveAdapter is built, because its constructor and
    // getCount read archive.accounts.
    this.archive = new Workspace();
    this.archive.accounts = new ArrayList<>();
    this.adapter = new ArchiveAdapter();

    listView = (ListView) findViewById(ResourceIds.list_view);
    listView.setAdapter(adapter);

    refreshLayout = (SwipeRefreshLayout) findViewById(ResourceIds.swipe_refresh);
    // The list stays hidden until the first successful load makes it visible.
    listView.setVisibility(View.INVISIBLE);

    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        loadArchive();
      }
    });

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView adapterView, View item, int position, long id) {
        openItem(adapterView, item, position, id);
      }
    });

    archiveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        applyMode(ArchiveMode.ARCHIVE, false);
      }
    });

    deletedButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        applyMode(ArchiveMode.DELETED, false);
      }
    });

    // mode already equals ARCHIVE here, so only the true refresh flag forces the first tab styling
    // and the first load.
    applyMode(mode, true);
    logScreenName("Archive");
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // reload only when the list of the current mode was marked as changed
    boolean reload = false;
    switch (mode) {
      case ARCHIVE:
        reload = appState().getPeriod().sessionFlags.archiveDirty;
        break;
      case DELETED:
        // deletedDirty is set by ShowAccountCallback after a restore, so coming back to this
        // screen reloads the deleted list.
        reload = appState().getPeriod().sessionFlags.deletedDirty;
        break;
    }

    if (reload) {
      loadArchive();
    }
  }

  /**
   * Does nothing when the already active tab is tapped, unless refresh is true. Otherwise all four
   * tab parts are first reset to the inactive look, then the chosen tab's marker, icon and label
   * are highlighted, and data is loaded for the new mode.
   */
  private void applyMode(ArchiveMode newMode, boolean refresh) {
    if ((mode != newMode) || refresh) {
      mode = newMode;
      archiveMark.setVisibility(View.GONE);
      deletedMark.setVisibility(View.GONE);
      archiveIcon.setColorFilter(colorOf(ColorIds.tab_inactive));
      deletedIcon.setColorFilter(colorOf(ColorIds.tab_inactive));
      archiveLabel.setTextColor(colorOf(ColorIds.tab_inactive));
      deletedLabel.setTextColor(colorOf(ColorIds.tab_inactive));

      switch (mode) {
        case ARCHIVE:
          archiveMark.setVisibility(View.VISIBLE);
          archiveIcon.setColorFilter(colorOf(ColorIds.tab_active_icon));
          archiveLabel.setTextColor(colorOf(ColorIds.text_primary));
          break;
        case DELETED:
          deletedMark.setVisibility(View.VISIBLE);
          deletedIcon.setColorFilter(colorOf(ColorIds.tab_active_icon));
          deletedLabel.setTextColor(colorOf(ColorIds.text_primary));
          break;
      }
      loadArchive();
    }
  }

  private void loadArchive() {
    // Only one load runs at a time; if the mode changes meanwhile, the running load's callback
    // starts the next one.
    if (isProgressShowing()) {
      return;
    }
    setProgressVisible(true);
    // Captured so the callback can tell whether the tab changed while the request ran. Example:
    // tap Deleted during an Archive load; the Deleted load stops at the progress check, the
    // Archive result arrives with mode DELETED and requestMode ARCHIVE, so loadArchive runs again
    // for DELETED.
    final ArchiveMode requestMode = mode;
    // The boolean argument is true only in DELETED mode and selects deleted accounts instead of
    // archived ones.
    getStorage().getArchivedBook(appState().getUser().userId, mode == ArchiveMode.DELETED, new DefterApi.Callback<Workspace>() {
      @Override
      public void onResult(final Workspace result) {
        // Progress is turned off before the UI post, ahead of the rerun below that begins with the
        // isProgressShowing check.
        setProgressVisible(false);
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The pull-to-refresh spinner stops on every outcome, including the rerun and error
            // paths.
            refreshLayout.setRefreshing(false);
            if (mode != requestMode) {
              loadArchive();
              return;
            }
            // On failure the previous archive stays shown and the dirty flag stays set, so a later
            // onRestart can try again.
            if ((result == null) || (!result.isSuccess())) {
              showError(result, "Archive");
              return;
            }
            archive = result;
            listView.setVisibility(View.VISIBLE);

            // Only the flag of the mode that was actually loaded is cleared; the other list keeps
            // its dirty state.
            switch (mode) {
              case ARCHIVE:
                appState().getPeriod().sessionFlags.archiveDirty = false;
                break;
              case DELETED:
                appState().getPeriod().sessionFlags.deletedDirty = false;
                break;
            }
            adapter.clear();
            adapter.notifyDataSetChanged();

            // An empty result is only logged here; the adapter itself shows the empty-state row.
            if (archive.accounts.size() == 0) {
              logEvent("Archive", "log:empty");
            }
          }
        });
      }
    });
  }

  /**
   * Returns without action when no account backs the position, for example position 0 while
   * accounts is empty.
   */
  public void openItem(AdapterView adapterView, View item, int position, long id) {
    if (archive == null) {
      return;
    }
    if (archive.accounts == null) {
      return;
    }
    if (archive.accounts.size() <= position) {
      return;
    }

    final Account account = archive.accounts.get(position);

    switch (mode) {
      case ARCHIVE:
        ACAccount.launchAccount(account, this);
        logEvent("Archive", "action:show-account");
        logEvent("Feature", "feature:account-archive-show");
        break;
      // Deleted accounts never open directly; a private one gets a dialog whose restore button
      // calls restoreAccount, and a click on any other deleted account does nothing.
      case DELETED:
        if (account.isPrivate()) {
          DialogBuilder.create(this, account.name, resolveString(StringIds.restore_account_message))
              .addButton(StringIds.restore, DrawableRes.ic_restore, new ListDialogView.ItemAction() {
                @Override
                public void run() {
                  restoreAccount(account);
                }
              })
              .addCloseButton()
              .show();
        }
    }
  }

  /**
   * The progress shown here is hidden by ShowAccountCallback, which also marks the deleted list
   * dirty and opens the account on success.
   */
  private void restoreAccount(Account account) {
    setProgressVisible(true);
    getStorage().undeleteAccount(account.id, appState().getBookId(), new ShowAccountCallback(this, account));
  }

  // shows a single info row when there are no accounts
  private class ArchiveAdapter extends ArrayAdapter {
    public ArchiveAdapter() {
      super(ACBookArchive.this, LayoutIds.row_archive_account, archive.accounts);
    }

    @Override
    public int getItemViewType(int position) {
      // Every row has the same type, decided only by whether the list is empty; AppUtils.sizeOf
      // is used here rather than size() directly.
      return (AppUtils.sizeOf(archive.accounts) > 0) ? 0 : 1;
    }

    /**
     * Type 0 is an account row and type 1 is the single empty-state info row.
     */
    @Override
    public int getViewTypeCount() {
      return 2;
    }

    @Override
    public int getCount() {
      // Example: 0 accounts gives a count of 1, a single disabled info row of type 1; 3 accounts
      // give 3 rows, all of type 0.
      return (AppUtils.sizeOf(archive.accounts) > 0) ? AppUtils.sizeOf(archive.accounts) : 1;
    }

    @Override
    public boolean isEnabled(int position) {
      // Disables the empty-state row so that it cannot be clicked.
      return getItemViewType(position) == 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      int type = getItemViewType(position);

      switch (type) {
        case 0:
          return renderDataView(position, convertView, parent);
        case 1:
          return renderEmptyView(position, convertView, parent);
      }

      return convertView;
    }

    /**
     * ListView recycles views by type, so a non-null convertView here is always a
     * row_archive_account row.
     */
    private View renderDataView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(LayoutIds.row_archive_account, parent, false);
      }

      Account account = archive.accounts.get(position);

      TextView nameView = (TextView) convertView.findViewById(ResourceIds.account_name);
      nameView.setText(account.name);
      TextView amountView = (TextView) convertView.findViewById(ResourceIds.account_amount);
      TextView unitView = (TextView) convertView.findViewById(ResourceIds.account_unit);

      convertView.findViewById(ResourceIds.account_secondary).setVisibility(View.GONE);
      convertView.findViewById(ResourceIds.account_accessory).setVisibility(View.GONE);
      // The secondary and accessory views are always hidden in archive rows, and the amount is
      // written into both amountView and unitView.
      AppUtils.showAmount(account.balance.total, account.unit, true, amountView, unitView);

      // A negative total uses the amount_negative color; zero and positive totals use
      // text_primary.
      if (account.balance.total < 0) {
        amountView.setTextColor(colorOf(ColorIds.amount_negative));
      } else {
        amountView.setTextColor(colorOf(ColorIds.text_primary));
      }
      // Name and unit copy the amount's colors, so the whole row follows the sign of the total.
      nameView.setTextColor(amountView.getTextColors());
      unitView.setTextColor(amountView.getTextColors());

      TextView description = (TextView) convertView.findViewById(ResourceIds.account_description);
      // When a value is empty its text is cleared as well as hidden, because a recycled row may
      // still hold the previous account's text.
      if (!AppUtils.isEmpty(account.description)) {
        description.setText("" + account.description);
        description.setVisibility(View.VISIBLE);
      } else {
        description.setText("");
        description.setVisibility(View.GONE);
      }

      TextView sharedWithView = (TextView) convertView.findViewById(ResourceIds.account_shared_with);
      String sharedWith = "" + account.sharedWithText();
      if (!sharedWith.equals("")) {
        sharedWithView.setText(sharedWith);
        sharedWithView.setVisibility(View.VISIBLE);
      } else {
        sharedWithView.setText("");
        sharedWithView.setVisibility(View.GONE);
      }
      return convertView;
    }

    /**
     * Hides the header, title and both buttons of the info view, leaving only an icon and message
     * chosen by mode, both tinted with the inactive tab color.
     */
    private View renderEmptyView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(LayoutIds.row_info, parent, false);
      }

      ((TextView) convertView.findViewById(ResourceIds.empty_header_text)).setVisibility(View.GONE);
      VInfo infoView = (VInfo) convertView.findViewById(ResourceIds.info);
      infoView.negativeButton.setVisibility(View.GONE);
      infoView.positiveButton.setVisibility(View.GONE);
      infoView.titleView.setVisibility(View.GONE);

      switch (mode) {
        case ARCHIVE:
          infoView.messageView.setText(StringIds.archive_empty);
          infoView.iconView.setImageResource(DrawableRes.ic_archive_empty);
          break;
        case DELETED:
          infoView.messageView.setText(StringIds.deleted_empty);
          infoView.iconView.setImageResource(DrawableRes.ic_deleted_empty);
          break;
      }

      infoView.iconView.setColorFilter(colorOf(ColorIds.tab_inactive));
      infoView.messageView.setTextColor(colorOf(ColorIds.tab_inactive));

      return convertView;
    }
  }
}
