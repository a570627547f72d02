/*
 * Provides a dialog body laid out as a RelativeLayout, with a title, a message, a vertical list of
 * ListItem rows, two optional buttons and an empty view. The static showDialog helpers build the
 * view, wrap it in a dialog and set its listener. That listener dismisses the dialog and then
 * forwards item taps, or null for button presses, to the caller's callback. setData numbers the
 * items, decides whether icon slots show, and switches visibility between list, empty view, title
 * and message. The adapter reads the shared items list and showCounts flag only at bind time, so
 * setData must run before rows are shown.
 */
package com.jalralio.accountbook.views;

import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;

import app.util.AppUtils;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalralio.accountbook.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ListDialogView extends RelativeLayout {

	/**
	 * Work attached to an item or a button and run on click. Item actions run before the listener,
	 * while button actions run after it.
	 */
	public interface ItemAction {
		void run();
	}

	/**
	 * 选中某项时回调；按下按钮时参数为null
	 */
	public interface ItemCallback {
		void onItemSelected(ListItem item);
	}

	/**
	 * Receives every item click, and receives null for every button click. In showDialog it
	 * dismisses the dialog before calling the caller's callback.
	 */
	public ItemCallback listener = null;

	private TextView titleView = null;
	private TextView messageView = null;
	private RecyclerView itemList = null;
	private ItemAdapter adapter = null;
	/**
	 * Set to true by setData once any item has a count above zero, and never reset to false, so
	 * later setData calls keep icon slots visible.
	 */
	private boolean showCounts = false;
	/**
	 * Raw list of ListItem shared with the adapter by reference. It is replaced only through
	 * setData.
	 */
	private List items = null;
	private Button firstButton = null;
	private Button secondButton = null;
	private View emptyView = null;

	/**
	 * Inflates the layout with attach set to true, so the views it looks up next are children of
	 * this view.
	 */
	public ListDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(LayoutIds.action_menu, this, true);

		titleView = (TextView) findViewById(ResourceIds.menu_title);
		messageView = (TextView) findViewById(ResourceIds.menu_message);
		itemList = (RecyclerView) findViewById(ResourceIds.menu_list);

		LinearLayoutManager layoutManager = new LinearLayoutManager(context);
		layoutManager.setOrientation(RecyclerView.VERTICAL);
		itemList.setLayoutManager(layoutManager);

		adapter = new ItemAdapter();
		itemList.setAdapter(adapter);

		firstButton = (Button) findViewById(ResourceIds.first_button);
		secondButton = (Button) findViewById(ResourceIds.second_button);
		emptyView = findViewById(ResourceIds.empty_view);

		// Both buttons and the empty view start hidden. The buttons appear only through
		// bindButton, and the empty view only when setData gets an empty list and no message.
		firstButton.setVisibility(View.GONE);
		secondButton.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
	}

	public class ItemAdapter extends RecyclerView.Adapter {
		@Override
		public int getItemCount() {
			return AppUtils.sizeOf(items);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((ItemViewHolder) holder, position);
		}

		/**
		 * The row index comes from the holder's adapter position and is captured by the click
		 * listener. On click the code reads items again at that index, so it acts on whatever the
		 * list holds at that moment. Rows past the list end are left unbound.
		 */
		public void bindItem(ItemViewHolder holder, final int position) {
			final int index = holder.getAdapterPosition();
			if (AppUtils.sizeOf(items) > index) {
				ListItem item = (ListItem) AppUtils.getItemAt(items, index);
				if (item != null) {
					holder.bind(item, showCounts);
				}
				holder.root.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ListItem item = (ListItem) AppUtils.getItemAt(items, index);
						if (item != null) {
							// The item's own action runs before the listener. In showDialog the
							// listener dismisses the dialog, so the action runs while the dialog
							// is still showing.
							if (item.action != null) {
								item.action.run();
							}
							if (listener != null) {
								listener.onItemSelected(item);
							}
						}
					}
				});
			}
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Inflated without attaching, because the RecyclerView adds the row itself. The cast
			// requires the row layout's root to be a RelativeLayout.
			RelativeLayout view = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(LayoutIds.action_menu_item, parent, false);
			ItemViewHolder item = new ItemViewHolder(view);
			return item;
		}
	}

	public static class ItemViewHolder extends RecyclerView.ViewHolder {

		public RelativeLayout root;
		public View selectedMarker;
		public ImageView icon;
		public TextView titleText;
		public TextView subtitleText;
		public TextView detailText;

		public ItemViewHolder(RelativeLayout anchor) {
			super(anchor);
			root = anchor;

			selectedMarker = anchor.findViewById(ResourceIds.selected_marker);
			icon = (ImageView) anchor.findViewById(ResourceIds.item_icon);
			titleText = (TextView) anchor.findViewById(ResourceIds.item_title);
			subtitleText = (TextView) anchor.findViewById(ResourceIds.item_subtitle);
			detailText = (TextView) anchor.findViewById(ResourceIds.item_detail);
		}

		/**
		 * Holders are recycled, so each call rewrites the marker, texts and icon. Null data sets
		 * only the placeholder title and leaves the other views as they were from the previous
		 * row.
		 */
		public void bind(ListItem data, boolean showCount) {
			if (data == null) {
				titleText.setText("??");
				return;
			}

			selectedMarker.setVisibility(data.selected ? View.VISIBLE : View.GONE);
			titleText.setText(data.text);

			if (AppUtils.isEmpty(data.subtitle)) {
				subtitleText.setVisibility(View.GONE);
			}
			else {
				subtitleText.setVisibility(View.VISIBLE);
				subtitleText.setText(data.subtitle);
			}

			if (AppUtils.isEmpty(data.detail)) {
				detailText.setVisibility(View.GONE);
			}
			else {
				detailText.setVisibility(View.VISIBLE);
				detailText.setText(data.detail);
			}

			// count大于0时作为图标资源id使用
			if (!showCount && (data.count <= 0)) {
				// Reached only when no item in the list has a positive count and this item has
				// none either.
				icon.setVisibility(View.GONE);
			}
			else {
				icon.setVisibility(View.VISIBLE);
				if (data.count > 0) {
					icon.setImageResource(data.count);
				}
				else {
					// Example: showCount is true and this item's count is -1, so the icon slot
					// stays visible but blank.
					icon.setImageDrawable(null);
				}
			}
		}
	}

	/**
	 * A row's data. A count of -1 means no icon, index is assigned by setData, and selected shows
	 * the marker.
	 */
	public static class ListItem {
		public int index = -1;
		public String text;
		public String subtitle;
		public String detail;
		public int count = -1;
		public boolean selected = false;
		public ItemAction action = null;

		public ListItem(String text, String subtitle, String detail, int count, ItemAction action) {
			this.text = text;
			this.subtitle = subtitle;
			this.detail = detail;
			this.count = count;
			this.action = action;
		}

		public ListItem(String text, String subtitle, String detail, ItemAction action) {
			this.text = text;
			this.subtitle = subtitle;
			this.detail = detail;
			this.action = action;
		}

		public ListItem(String text, String subtitle, String detail, int count) {
			this.text = text;
			this.subtitle = subtitle;
			this.detail = detail;
			this.count = count;
		}

		public ListItem(String text, String subtitle, String detail) {
			this.text = text;
			this.subtitle = subtitle;
			this.detail = detail;
		}

		public ListItem(String text) {
			this.text = text;
		}
	}

	/**
	 * Builds the view with no attributes. It shows only the second button, then fills in the data
	 * before attaching the view to a cancelable dialog.
	 */
	public static void showDialog(BaseActivity activity, String title, String text, List items, final ItemCallback callback) {
		ListDialogView menu = new ListDialogView(activity, null);

		final Dialog dialog = AppUtils.createDialog(activity);
		menu.listener = new ItemCallback() {
			@Override
			public void onItemSelected(ListItem item) {
				dialog.dismiss();

				if (callback != null) {
					callback.onItemSelected(item);
				}
			}
		};

		menu.resetButtons();
		menu.setData(title, text, items);

		dialog.setContentView(menu);
		dialog.setCancelable(true);
		dialog.show();
	}

	public static void showSimpleDialog(BaseActivity activity, String title, List items, final ItemCallback callback) {
		showDialog(activity, title, "", items, callback);
	}

	/**
	 * Each element must be a String, or the cast in the loop throws. Every string becomes an item
	 * with count -1, so no icons show.
	 */
	public static void showStringDialog(BaseActivity activity, String title, String text, List items, final ItemCallback callback) {
		List listItems = new ArrayList();
		for (String data : (List<String>) items) {
			listItems.add(new ListItem(data));
		}

		showDialog(activity, title, text, listItems, callback);
	}

	public static void showSimpleStringDialog(BaseActivity activity, String title, List items, final ItemCallback callback) {
		showStringDialog(activity, title, "", items, callback);
	}

	/**
	 * Makes the second button visible with the layout's own text. Pressing it sends null to the
	 * listener.
	 */
	public void resetButtons() {
		setSecondButton(null, null);
	}

	public void setSecondButton(String name, final ItemAction action) {
		bindButton(secondButton, name, action);
	}

	public void setFirstButton(String name, final ItemAction action) {
		bindButton(firstButton, name, action);
	}

	/**
	 * The button is always made visible. An empty name keeps the text it already had. The listener
	 * is notified before the action, so in showDialog the dialog is already dismissed when the
	 * action runs.
	 */
	private void bindButton(Button button, String name, final ItemAction action) {
		button.setVisibility(View.VISIBLE);
		if (!AppUtils.isEmpty(name)) {
			button.setText(name);
		}

		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemSelected(null);
				}

				if (action != null) {
					action.run();
				}
			}
		});
	}

	/**
	 * Every element must be a ListItem, and each one's index is overwritten with its position.
	 * Example: counts -1, 5, -1 give indexes 0, 1, 2 and set showCounts, so all three rows keep an
	 * icon slot.
	 */
	public void setData(String title, String message, List list) {
		for (int i = 0; i < AppUtils.sizeOf(list); i++) {
			((ListItem) list.get(i)).index = i;
			if (((ListItem) list.get(i)).count > 0) {
				showCounts = true;
			}
		}
		items = list;

		if (AppUtils.sizeOf(list) > 0) {
			adapter.notifyDataSetChanged();
			itemList.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		} else {
			itemList.setVisibility(View.GONE);
			// A message dialog has no list, so the empty text shows only without a message.
			emptyView.setVisibility(AppUtils.isEmpty(message) ? View.VISIBLE : View.GONE);
		}

		// An empty title hides the title view.
		if (AppUtils.isEmpty(title)) {
			titleView.setVisibility(View.GONE);
		}
		else {
			titleView.setText(title);
		}

		if (AppUtils.isEmpty(message)) {
			messageView.setVisibility(View.GONE);
		}
		else {
			messageView.setText(message);
		}

		// With neither a title nor a message, the dialog falls back to the default title string.
		if (AppUtils.isEmpty(title) && AppUtils.isEmpty(message)) {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(StringIds.default_title);
		}
	}

}
