package com.jalralio.accountbook;

import I0.DefterApi;
import app.model.Account;
import app.model.ApiResponse;
import app.model.Workspace;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.ui.views.AccountRowHolder;
import app.util.BookController;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The book screen: the open book's accounts, each opening its account screen.
 */
public class ACBook extends BaseActivity {

	public enum ViewMode { accounts, items, notes }

	public enum BookSection { note, todo, order }

	public enum TodoStatus { active, mytodos, deferred, completed, deleted }

	private final List<Account> accounts = new ArrayList<>();
	private AccountAdapter adapter = null;
	private TextView emptyView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activityBook);
		setupToolbar();

		emptyView = (TextView) findViewById(ResourceIds.bookEmptyText);
		RecyclerView list = (RecyclerView) findViewById(ResourceIds.bookAccountList);
		list.setLayoutManager(new LinearLayoutManager(this));
		adapter = new AccountAdapter();
		list.setAdapter(adapter);
		logScreenName("Book");
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadBook();
	}

	/**
	 * The controller answers with an empty response when its book is still current; the book it
	 * holds is shown either way, unless the load failed.
	 */
	private void loadBook() {
		final BookController controller = appState().getPeriod();
		setProgressVisible(true);
		controller.loadBook(new DefterApi.Callback() {
			@Override
			public void onResult(Object result) {
				setProgressVisible(false);
				if (result instanceof Workspace && !((ApiResponse) result).isValid()) {
					showError((ApiResponse) result, "book");
					return;
				}
				showBook(controller.book);
			}
		});
	}

	private void showBook(Workspace book) {
		setTitle(book.name);
		accounts.clear();
		if (book.accounts != null) {
			accounts.addAll(book.accounts);
		}
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(accounts.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private class AccountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public int getItemCount() {
			return accounts.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View row = LayoutInflater.from(ACBook.this).inflate(LayoutIds.rowBookAccount, parent, false);
			row.setTag(new AccountRowHolder(row));
			return new RecyclerView.ViewHolder(row) { };
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final Account account = accounts.get(position);
			AccountRowHolder.from(holder.itemView).bind(account, false, ACBook.this, position == accounts.size() - 1);
			holder.itemView.setOnClickListener(v -> ACAccount.launchAccount(account, ACBook.this));
		}
	}
}
