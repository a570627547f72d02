package com.jalralio.accountbook;

import I0.DefterApi;
import app.model.Account;
import app.model.AccountSnapshot;
import app.model.ApiResponse;
import app.model.DateRangeFilter;
import app.model.Journal;
import app.model.Notification;
import app.model.Transaction;
import app.model.TransactionType;
import app.model.Transaction2;
import app.model.Workspace;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.SummaryView;
import app.ui.views.AccountRowHolder;
import app.ui.views.BookBottomBar;
import app.ui.views.ViewHost;
import app.util.AppUtils;
import app.util.BookController;

import com.jalralio.accountbook.services.fcm.HDFirebaseMessagingService;
import com.jalralio.accountbook.views.NoteViewHolder;
import com.jalralio.accountbook.views.VTopSlider;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The book screen: the open book's accounts, each opening its account screen, or in notes mode the
 * book's notes of the chosen section and status.
 */
public class ACBook extends BaseActivity implements ViewHost {

	/**
	 * Only notes switches the list to the note adapter; items and accounts both list accounts, and
	 * items only changes the bottom bar to its home mode.
	 */
	public enum ViewMode { accounts, items, notes }

	public enum BookSection { note, todo, order }

	public enum TodoStatus { active, mytodos, deferred, completed, deleted }

	public ViewMode viewMode = ViewMode.accounts;
	public BookSection bookSection = BookSection.note;
	public TodoStatus todoStatus = TodoStatus.active;

	private final List<Account> accounts = new ArrayList<>();
	private VTopSlider topSlider = null;
	private BookBottomBar bottomBar = null;
	private VMainMenu mainMenu = null;
	private VForm editForm = null;
	private VNoteForm noteForm = null;

	/** The form's launches (photo, pickers) go through this activity so their results reach it. */
	public ActivityResultLauncher activityLauncher = createResultLauncher(new ResultListener() {
		@Override
		public void onResult(ActivityResult result, Intent data) {
			// editForm is assigned only in onCreate, and every result from the form's launches is
			// passed to it.
			editForm.handleActivityResult(result, data);
		}
	});
	private AccountAdapter adapter = null;
	private NoteAdapter noteAdapter = null;
	private List notes = new ArrayList();
	private Transaction selectedNote = null;
	/**
	 * Set when a note fetch answers with a non-Journal response. The next Journal answer is then
	 * dropped and the notes are fetched again.
	 */
	private boolean notesPending = false;
	private RecyclerView list = null;
	private TextView emptyView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activityBook);
		setupToolbar();

		emptyView = (TextView) findViewById(ResourceIds.bookEmptyText);
		list = (RecyclerView) findViewById(ResourceIds.bookAccountList);
		list.setLayoutManager(new LinearLayoutManager(this));
		adapter = new AccountAdapter();
		noteAdapter = new NoteAdapter();
		list.setAdapter(adapter);
		topSlider = (VTopSlider) findViewById(ResourceIds.topSlider);
		bottomBar = (BookBottomBar) findViewById(ResourceIds.bottomBar);
		mainMenu = (VMainMenu) findViewById(ResourceIds.mainMenu);
		mainMenu.bind(this);
		editForm = (VForm) findViewById(ResourceIds.editForm);
		editForm.activity = this;
		editForm.setupViews();
		editForm.activityLauncher = this.activityLauncher;
		editForm.listener = new VForm.Listener() {
			@Override
			public void onItemChanged(Transaction2 added) {
				// Hides the form, then resets the period's flags and loads the book again, as any
				// change through the form does.
				editForm.setVisibility(View.GONE);
				reloadAfterChange();
			}

			@Override
			public void onCancel() {
				editForm.setVisibility(View.GONE);
			}

			@Override
			public boolean canPickImage() {
				return false;
			}

			@Override
			public void onSimpleMode() {
			}
		};
		// The form starts hidden; openForm shows it for a new item.
		editForm.setVisibility(View.GONE);
		noteForm = (VNoteForm) findViewById(ResourceIds.noteForm);
		noteForm.bind(this);
		noteForm.setVisibility(View.GONE);
		logScreenName("Book");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The book loads on every resume, so coming back from an account screen shows it again.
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
				// Only an invalid Workspace counts as an error. Any other result, including the
				// controller's empty response, falls through to showBook.
				if (result instanceof Workspace && !((ApiResponse) result).isValid()) {
					// The stored book is no longer shared with the user: book 0 is the user's own.
					if (((ApiResponse) result).errorCode == -4030 && controller.getLastBookId() > 0) {
						controller.setLastBookId(0);
						// This retry runs with book 0, which fails the > 0 test, so it cannot
						// loop.
						loadBook();
						return;
					}
					showError((ApiResponse) result, "book");
					return;
				}
				showBook(controller.book);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			mainMenu.toggleMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void switchViewMode(ViewMode mode) {
		viewMode = mode;
		refreshViews(true);
	}

	public void setBookSectionAndStatus(BookSection section, TodoStatus status) {
		bookSection = section;
		todoStatus = status;
		switchViewMode(ViewMode.notes);
	}

	/**
	 * Shows the current book again: the bottom bar and the list follow the view mode, the slider
	 * rebuilds its pages and, with showFirstItem, goes back to the first one.
	 */
	public void refreshViews(boolean showFirstItem) {
		bottomBar.setMode(viewMode == ViewMode.notes ? BookBottomBar.BottomBarMode.notes
				: viewMode == ViewMode.items ? BookBottomBar.BottomBarMode.home : BookBottomBar.BottomBarMode.accounts);
		RecyclerView.Adapter shown = viewMode == ViewMode.notes ? noteAdapter : adapter;
		// The list's adapter is replaced only when the view mode calls for the other one.
		if (list.getAdapter() != shown) {
			list.setAdapter(shown);
		}
		// The empty text belongs to the account modes only; notes mode never shows it, even with
		// no notes.
		emptyView.setVisibility(viewMode != ViewMode.notes && accounts.isEmpty() ? View.VISIBLE : View.GONE);
		topSlider.refresh(showFirstItem);
		if (viewMode == ViewMode.notes) {
			// Notes mode fetches its notes again on every refresh, including the one showBook
			// starts.
			loadNotes();
		}
	}

	/**
	 * The book's notes of the current section (note, to-do, order) and status from the note cache;
	 * my to-dos are the active to-dos whose target is the user. The slider's counts come with them.
	 */
	private void loadNotes() {
		int type = bookSection == BookSection.todo ? 2 : bookSection == BookSection.order ? 3 : 0;
		int status = todoStatus == TodoStatus.deleted ? 0 : todoStatus == TodoStatus.completed ? 2
				: todoStatus == TodoStatus.deferred ? 3 : 1;
		// Active and mytodos share status 1; only targetUserId tells them apart.
		int targetUserId = todoStatus == TodoStatus.mytodos ? appState().getUser().userId : -1;
		appState().getCategories().fetch(type, status, targetUserId, false, new DefterApi.Callback() {
			@Override
			public void onResult(Object result) {
				// A fetch already running answers with a plain empty response: this one is asked
				// again when that one ends, since the section may have changed meanwhile.
				if (!(result instanceof Journal)) {
					notesPending = true;
					return;
				}
				if (notesPending) {
					notesPending = false;
					loadNotes();
					return;
				}
				if (!((Journal) result).isValid()) {
					showError((ApiResponse) result, "notes");
					return;
				}
				// selectedNote is not cleared here. A row stays open only if the new list holds
				// the very same object, since rows compare by identity.
				notes = ((Journal) result).notes;
				noteAdapter.notifyDataSetChanged();
				refreshTopSlider();
			}
		});
	}

	public void refreshTopSlider() {
		topSlider.refresh(false);
	}

	public void reloadAfterChange() {
		appState().getPeriod().resetFlags();
		loadBook();
	}

	public void openForm(TransactionType type) {
		editForm.setVisibility(View.VISIBLE);
		editForm.startNewItem(type);
	}

	public void openNewNote() {
		// A null note opens the form for a new note.
		applyFilter(null);
	}

	/** Opens the note form on the note, or on a new one for null. */
	@Override
	public void applyFilter(Transaction note) {
		noteForm.setNote(note);
		noteForm.setVisibility(View.VISIBLE);
	}

	/** A note was saved, changed or deleted: the form closes and the notes load again. */
	@Override
	public void refresh() {
		noteForm.setVisibility(View.GONE);
		loadNotes();
	}

	@Override
	public BaseActivity getActivity() {
		return this;
	}

	@Override
	public void dismiss() {
		noteForm.setVisibility(View.GONE);
	}

	public void openSearchFiltered(AccountSnapshot.EntityType type, int[] accountKinds) {
		ACSearch.SearchArguments args = new ACSearch.SearchArguments();
		args.searchType = type;
		args.accountKinds = accountKinds;
		args.message = "book";
		launchForResult(new Intent(this, ACSearch.class), args, null);
	}

	public void openProductSearch() {
		openSearchFiltered(AccountSnapshot.EntityType.product, null);
	}

	public void openSummaryReport() {
		startActivity(new Intent(this, ACSummaryReport.class));
	}

	/** The book's summary for this month, in a dialog. */
	public void showSummaryDialog() {
		SummaryView summaryView = new SummaryView(this, null);
		summaryView.period = new DateRangeFilter();
		summaryView.period.setPreset(DateRangeFilter.DateRangePreset.THIS_MONTH);
		summaryView.bindViews();
		new AlertDialog.Builder(this).setView(summaryView).setPositiveButton(android.R.string.ok, null).show();
	}

	public void showRegisterPrompt(String source, boolean closable) {
		ACRegister.startForPurpose(this, closable, source, new DefterApi.Callback() {
			@Override
			public void onResult(Object result) {
				// false keeps the slider on its current page.
				refreshViews(false);
			}
		});
	}

	private void showBook(Workspace book) {
		setTitle(book.name);
		// A book whose accounts list is null shows no accounts and, outside notes mode, the empty
		// text.
		accounts.clear();
		if (book.accounts != null) {
			accounts.addAll(book.accounts);
		}
		adapter.notifyDataSetChanged();
		refreshViews(true);
		// A notification that started the app (ACStart kept it) opens its target once the book is here.
		Notification pending = HDFirebaseMessagingService.pendingRequest;
		if (pending != null) {
			// Cleared before opening, so the showBook that runs on each later resume does not open
			// it again.
			HDFirebaseMessagingService.pendingRequest = null;
			ACNotifications.openNotification(this, pending);
		}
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
			// The last flag is true only for the final row.
			AccountRowHolder.from(holder.itemView).bind(account, false, ACBook.this, position == accounts.size() - 1);
			// The account is read at bind time, so a tap opens the account this row was bound to.
			holder.itemView.setOnClickListener(v -> ACAccount.launchAccount(account, ACBook.this));
		}
	}

	/** The notes; a tap on a row opens or closes its actions. */
	private class NoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public int getItemCount() {
			return AppUtils.sizeOf(notes);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View row = LayoutInflater.from(ACBook.this).inflate(LayoutIds.rowNote, parent, false);
			row.setTag(new NoteViewHolder(row));
			return new RecyclerView.ViewHolder(row) { };
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final Transaction note = (Transaction) notes.get(position);
			NoteViewHolder row = NoteViewHolder.getHolder(holder.itemView);
			row.bindDefault(note, ACBook.this);
			row.bindActionButtons(note, ACBook.this, note == selectedNote, true);
			holder.itemView.setOnClickListener(v -> {
				// A tap on the open row closes it. A tap on another row opens that one, and
				// rebinding every row closes the previous one.
				selectedNote = note == selectedNote ? null : note;
				notifyDataSetChanged();
			});
		}
	}
}
