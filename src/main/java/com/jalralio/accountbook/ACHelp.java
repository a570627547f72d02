/*
 * Shows help articles fetched through appState, with a search field that narrows the list as the
 * user types. filterItems rebuilds filteredItems from helpData, title matches first. HelpAdapter
 * reads that field for its count and rows, so each change of filter or data is followed by
 * notifyDataSetChanged. Each row shows the title, the indented content and an icon looked up by
 * name among the app drawables. When the article has images, the row also shows a strip of
 * thumbnails that open ACImageGallery at the tapped position.
 */
package com.jalralio.accountbook;

import I0.DefterApi;
import image.ImageLoader;
import app.model.HelpArticle;
import app.model.HelpList;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringRes;
import app.util.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ACHelp extends BaseActivity {
    //--------------------------------------------------------------------------

    private ListView helpList = null;
    /**
     * Either the very list in helpData.articles when no filter is set, or a new list built by
     * filterItems; the adapter reads this field directly.
     */
    private List filteredItems = null;

    //--------------------------------------------------------------------------

    private ImageLoader helpDatabase;

    //--------------------------------------------------------------------------

    private ArrayAdapter adapter = null;

    //--------------------------------------------------------------------------

    EditText searchField = null;
    Button clearButton = null;

    //--------------------------------------------------------------------------

    private HelpList helpData = new HelpList();

    //--------------------------------------------------------------------------

    private void loadHelpData() {
        // Unlike the feedback screen, there is no busy check, so each call starts its own request.
        setProgressVisible(true);
        appState().fetchHelpList(
                new DefterApi.Callback() {
                    @Override public void onResult(Object r) { handleHelpList((HelpList)r); }
                    public void handleHelpList(final HelpList result) {
                        setProgressVisible(false);
                        runOnUiThread(
                                new Runnable() {
                                    @Override public void run() {
                                        if (result != null && result.isSuccess()) {
                                            //-------------------------------------
                                            helpData = result;
                                            helpList.setVisibility(View.VISIBLE);
                                            // The full list is shown after each load, whatever
                                            // text is already in the search field.
                                            filterItems("");
                                            adapter.clear();
                                            adapter.notifyDataSetChanged();
                                            //-------------------------------------
                                        } else {
                                            showError(result, "Help");
                                        }
                                    }
                                });
                    }
                }
        );
    }

    //--------------------------------------------------------------------------

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityHelp);
        setupToolbar();
        setTitle(StringRes.helpTitle);

        setToolbarIcon(DrawableRes.helpIcon);

        // One loader per activity, which the adapter uses to fetch thumbnails.
        helpDatabase = new ImageLoader(this);

        // filteredItems is set here before the adapter below is built, since the base adapter is
        // handed this list.
        filterItems("");

        adapter = new HelpAdapter();
        helpList = (ListView)findViewById(ResourceIds.helpList);
        helpList.setAdapter(adapter);

        searchField = (EditText)findViewById(ResourceIds.searchInput);
        // Turns off keyboard suggestions for the search text.
        searchField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        clearButton = (Button)findViewById(ResourceIds.clearButton);
        clearButton.setVisibility(View.INVISIBLE);
        clearButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        EditText searchField = (EditText)findViewById(ResourceIds.searchInput);
                        // Emptying the text also fires onTextChanged below, which hides this
                        // button again.
                        searchField.setText("");
                        filterItems("");
                        adapter.notifyDataSetChanged();
                        // Focus is taken from the field stored in the activity; the local lookup
                        // above resolves the same view id.
                        dismissFocus(ACHelp.this.searchField);
                    }
                });

        searchField.addTextChangedListener(
                new TextWatcher() {
                    @Override public void afterTextChanged(Editable s) { }
                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The clear button is visible only while there is search text.
                        if (AppUtils.isEmpty("" + s)) {
                            clearButton.setVisibility(View.INVISIBLE);
                        } else {
                            clearButton.setVisibility(View.VISIBLE);
                        }

                        // Filtering runs again on every keystroke and scans all articles each
                        // time.
                        filterItems(s.toString());
                        adapter.notifyDataSetChanged();
                    }
                });

        loadHelpData();
        logScreenName("Help");
    }

    @Override protected void onRestart() {
        super.onRestart();
    }

    //--------------------------------------------------------------------------

    /**
     * Copies and filters help articles into the list used by the adapter.
     */
    public void filterItems(String filter) {
        // An empty filter shares the full article list instead of copying it.
        if (AppUtils.isEmpty(filter)) {
            filteredItems = helpData.articles;
            return;
        }

        // Matches in titles come first, then matches in content.

        filter = AppUtils.normalizeText(filter);

        // Title hits go straight into filteredItems, and content-only hits wait in matchResults,
        // so an article matching both is listed once, among the title hits. For a filter matching
        // titles of A and C and only the content of B, the order is A, C, B.
        filteredItems = new ArrayList();
        List matchResults = new ArrayList();
        for (int i = 0; i < helpData.articles.size(); ++i) {
            final HelpArticle item = (HelpArticle) helpData.articles.get(i);

            // The filter and the texts pass through the same normalizeText, so both are compared
            // in the same form.
            final String titleText = AppUtils.normalizeText(item.title);
            if (titleText.contains(filter)) {
                filteredItems.add(item);
            } else {
                final String contentText = AppUtils.normalizeText(item.content);
                if (contentText.contains(filter)) {
                    matchResults.add(item);
                }
            }
        }

        filteredItems.addAll(matchResults);
    }

    //--------------------------------------------------------------------------

    private class HelpAdapter extends ArrayAdapter {
        public HelpAdapter() {
            // The base class receives the list current at construction, but getCount and getView
            // read filteredItems, so reassigning that field before notifyDataSetChanged is enough.
            super(ACHelp.this, LayoutIds.helpItem, filteredItems);
        }

        @Override public int getCount() {
            return AppUtils.sizeOf(filteredItems);
        }

        @Override public int getViewTypeCount() {
            return 1;
        }

        @Override public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Rows report as enabled, unlike the rows of the feedback list.
         */
        @Override public boolean isEnabled(int position) {
            return true;
        }

        @Override public View getView(int position, View row, ViewGroup parent) {
            final int viewType = getItemViewType(position);
            switch (viewType) {
                default: {
                    if (row == null) {
                        row = getLayoutInflater().inflate(LayoutIds.helpItem, parent, false);
                    }

                    final HelpArticle item = (HelpArticle) filteredItems.get(position);

                    final TextView titleText = (TextView) row.findViewById(ResourceIds.titleText);
                    titleText.setText(item.title);

                    final TextView contentText = (TextView) row.findViewById(ResourceIds.contentText);
                    // Each paragraph is indented by two tabs: "a\nb" becomes "\t\ta\n\t\tb".
                    contentText.setText(("\t\t"+item.content).replace("\n", "\n\t\t"));

                    // Setup icon
                    final ImageView iconView = (ImageView) row.findViewById(ResourceIds.iconImage);
                    int iconId = DrawableRes.defaultHelpIcon;
                    if (!AppUtils.isEmpty(item.icon)) {
                        // The drawable name is the icon name with "_30" appended, e.g. "backup"
                        // looks up backup_30 in this package; getIdentifier returns 0 when no such
                        // drawable exists.
                        int id = getResources().getIdentifier(item.icon + "_30", "drawable", getPackageName());
                        if (id != 0) { // 0 means not found
                            iconId = id;
                        }
                    }

                    iconView.setImageResource(iconId);

                    final LinearLayout imageLayout = (LinearLayout)row.findViewById(ResourceIds.imageLayout);
                    // Rows are recycled, so the thumbnails of the previous article are removed
                    // before new ones are added.
                    imageLayout.removeAllViews();

                    Context context = getContext();
                    // Copies are held in final locals so the click listeners below keep this
                    // article's lists even after the row is reused.
                    final ArrayList imageUrls = new ArrayList(item.imageUrls);
                    final List thumbnailUrls = new ArrayList(item.thumbnailUrls);
                    final int articleId = item.id;
                    // The strip is shown only when the article has full-size image URLs.
                    if (imageUrls.size() > 0) {
                        imageLayout.setVisibility(View.VISIBLE);

                        //--------------------------------------------------
                        int count = thumbnailUrls.size();
                        // Each thumbnail gets its own 300 by 300 pixel view with 20 pixels of
                        // padding.
                        for (int i = 0; i < count; ++i) {
                            ImageView imageView = new ImageView(context);
                            int idealSize = 300;
                            imageView.setLayoutParams(new RelativeLayout.LayoutParams(idealSize, idealSize));
                            imageView.setPadding(20, 20, 20, 20);

                            final int imagePosition = i;

                            // Add callback to show preview images
                            //
                            imageView.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override public void onClick(View v) {
                                            // The gallery receives the tapped index and the
                                            // full-size URL list, e.g. tapping the second
                                            // thumbnail of article 42 sends position 1 and logs
                                            // id:42-1.
                                            Intent intent = new Intent(ACHelp.this, ACImageGallery.class);
                                            intent.putExtra("position", imagePosition);
                                            intent.putExtra("data", imageUrls);
                                            logEvent("Help", "action:show-image", "id:"+articleId + "-" + imagePosition);
                                            startActivity(intent);
                                        }
                                    });

                            imageLayout.addView(imageView);
                            // The view is attached to the strip before its thumbnail load starts.
                            helpDatabase.load((String) thumbnailUrls.get(i), imageView, 200);
                       }
                       //--------------------------------------------------

                    } else {
                        imageLayout.setVisibility(View.GONE); // Hide layout if there are no images.
                    }
                }
                break;
            }

            return row;
        }
    }
}
