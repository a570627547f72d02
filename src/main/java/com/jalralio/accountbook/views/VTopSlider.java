/*
 * Shows a horizontal pager of banner and report pages beside a vertical strip of icons, one per
 * page, that marks the current page and jumps to it. buildItems fills the shared items list with
 * Option labels taken from account, subscription and view-mode state. SliderItemAdapter turns each
 * label into a page holder, and IconAdapter draws a matching icon for the same position. Scroll,
 * layout and icon clicks all route through scrollToPage, which updates selectedIndex, redraws the
 * icons and jumps the pager. The list starts empty, so refresh must run before any page appears;
 * showPromo separately overlays a transaction card that fades away on its own.
 */
package com.jalralio.accountbook.views;

import app.model.Subscription;
import app.model.Transaction2;
import app.model.User;
import app.model.UserAccess;
import app.model.Workspace;

import I0.DefterApi;

import app.res.Anim;
import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ViewIds;

import app.util.AccountSession;
import app.util.AppSession;
import app.util.AppUtils;
import app.util.BookController;
import app.util.Option;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalralio.accountbook.ACBook;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VTopSlider extends RelativeLayout
{
    /**
     * Set by casting the constructor's context, so the view must be created inside an ACBook; any
     * other context fails the cast.
     */
    private ACBook activity = null;
    private RecyclerView topRecycler = null;
    LinearLayoutManager topLayoutManager = null;
    private SliderItemAdapter topAdapter = null;
    private RecyclerView bottomRecycler = null;
    LinearLayoutManager bottomLayoutManager = null;
    private IconAdapter bottomAdapter = null;
    RelativeLayout promoLayout = null;

    /**
     * Whether page 0 has been shown once since the last refresh; it guards the one-time jump and
     * the onShown call for page 0.
     */
    private boolean autoScrolled = false;
    /**
     * Option labels shared by both adapters: index 0 marks a banner, 1 a report page. buildItems
     * replaces the whole list.
     */
    private List items = new ArrayList<>();
    /**
     * Position highlighted in the icon strip; it follows requested pages, not the raw scroll
     * position.
     */
    private int selectedIndex = 0;

    public VTopSlider(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        activity = (ACBook)context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate( LayoutIds.layoutTopSlider, this, true );

        topRecycler = (RecyclerView)findViewById(ViewIds.idTopRecycler);

        promoLayout = (RelativeLayout) findViewById(ViewIds.idPromoLayout);
        // The promo overlay stays hidden until showPromo puts a card in it.
        promoLayout.setVisibility(GONE);

        topLayoutManager = new LinearLayoutManager(activity);
        topLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        topRecycler.setLayoutManager(topLayoutManager);
        topRecycler.setAdapter(topAdapter = new SliderItemAdapter());

        topRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Snapping happens only once scrolling stops, so a drag in progress is never
                // interrupted.
                if(newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    // Only the leftmost visible page decides where to snap.
                    int position = topLayoutManager.findFirstVisibleItemPosition();
                    View view = topLayoutManager.findViewByPosition(position);
                    if(view != null) {
                        // Left edge of that page: zero when aligned, negative when it is partly
                        // scrolled off to the left.
                        int offset = view.getLeft();
                        if (Math.abs(offset) > 0) {
                            // Example: width 300 and offset -120 gives 120*100/300 = 40, above 33,
                            // so the next page is chosen; offset -90 gives 30, so the pager
                            // settles back on the current page.
                            int width = view.getWidth();
                            // snap to the next page once more than a third of the current one is scrolled out
                            if (width > 0 && offset < 0 && Math.abs(offset) * 100 / width > 33) {
                                // The last page has no next page, so control falls through and the
                                // current page is realigned.
                                if (position + 1 < topLayoutManager.getItemCount()) {
                                    scrollToPage(position + 1);
                                    return;
                                }
                            }
                            // Also reached for a positive offset, which only realigns the page.
                            scrollToPage(position);
                        } else if (offset == 0) {
                            // Already aligned: the page is told it is on screen, provided its
                            // holder is bound and implements TopSliderItem.
                            TopSliderItem item = VTopSlider.this.findSliderItem(position);
                            if(item != null)
                                item.onShown();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        topRecycler.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs on every layout pass but acts once per refresh, as soon as there are pages
                // and page 0's holder exists.
                if(!autoScrolled && topLayoutManager.getItemCount() > 0)
                {
                    // Waits for page 0's holder so that onShown can reach it.
                    RecyclerView.ViewHolder holder = topRecycler.findViewHolderForAdapterPosition(0);
                    if(holder != null) {
                        // scrollToPage runs while autoScrolled is still false, so page 0 also gets
                        // its onShown call there.
                        scrollToPage(0);
                        autoScrolled = true;
                    }
                }
            }
        });

        bottomRecycler = (RecyclerView)findViewById(ViewIds.idBottomRecycler);

        bottomLayoutManager = new LinearLayoutManager(activity);
        bottomLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        bottomRecycler.setLayoutManager(bottomLayoutManager);
        // IconAdapter takes its item count from topAdapter, which is already assigned above.
        bottomRecycler.setAdapter(bottomAdapter = new IconAdapter());
    }

    /**
     * Returns null when the page is not currently bound, or when its holder does not implement
     * TopSliderItem.
     */
    private TopSliderItem findSliderItem(int position)
    {
        RecyclerView.ViewHolder holder = topRecycler.findViewHolderForAdapterPosition(position);
        if(holder != null) {
            try {
                return (TopSliderItem) holder;
            }
            catch (Exception ex)
            {}
        }
        return null;
    }

    private void scrollToPage(int position)
    {
        // Icons are redrawn first, so the highlight moves even before the pager jumps.
        setSelectedIndex(position);

        // Only the first jump to page 0 after a refresh, with page 0 already leftmost, calls
        // onShown here; other pages get it from the idle-scroll check.
        if(!autoScrolled && position == 0 &&
            topLayoutManager.findFirstVisibleItemPosition() == 0)
        {
            TopSliderItem item = findSliderItem(0);
            if(item != null) {
                item.onShown();
                autoScrolled = true;
            }
        }

        // runOnUiThread runs at once on the UI thread and posts otherwise; scrollToPosition jumps
        // without animation.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                topRecycler.scrollToPosition(position);
            }
        });
    }

    private void setSelectedIndex(int idx)
    {
        selectedIndex = idx;
        // Redraws every icon, since any of them may gain or lose the highlight.
        bottomAdapter.notifyDataSetChanged();
    }

    private void buildItems()
    {
        // A new list each time; the adapters see it only after notifyDataSetChanged in refresh.
        items = new ArrayList<>();

        boolean showBuyPro = false;
        // Offline mode skips every subscription check and adds just the OFFLINE banner.
        if(!DefterApi.offlineMode) {
            // The UPDATE banner is added when the account session has loaded.
            if(AccountSession.loaded)
                items.add(new Option(0, 0, "UPDATE"));

            if(AccountSession.isConfirmed()) {
                User usr = activity.appState().getUser();
                Subscription sub = AccountSession.getSubscription();
                // -2 marks an expired subscription
                if (usr.subscriptionState == -2) {
                    items.add(new Option(0, 0, "SUBSEXPIRED"));
                } else if (activity.currentSettings() != null && activity.currentSettings().isHomeSize() && activity.currentSettings().subsType == -2) {
                    // SUBSEXPIRED is also added for a Home-size workspace whose settings carry
                    // subsType -2.
                    items.add(new Option(0, 0, "SUBSEXPIRED"));
                } else if (sub != null) {
                    // A new subscriber is one whose subscription started less than a day ago and
                    // whose cm_new_subscriber flag is not yet set.
                    boolean isNew = (AppUtils.daysSince(sub.startDate) < 1 &&
                            !AppUtils.isFlagSet("cm_new_subscriber"));

                    if (isNew)
                        items.add(new Option(0, 0, "NEWSUBS"));
                    else if (sub.endDate != null && AppUtils.daysSince(sub.endDate) > -15) {
                        if (!AccountSession.isSubscriptionActive() || sub.receiptStatus == 2)
                            items.add(new Option(0, 0, "SUBSEXPIRING"));
                    }
                }
                else
                {
                    // A confirmed account with no subscription object is offered the pro upgrade.
                    showBuyPro = true;
                }
            }
            else
            {
                // An unconfirmed account with more than two accounts on a non-Home plan also gets
                // the upgrade offer.
                if(AppUtils.sizeOf(activity.currentSettings().accounts) > 2 && activity.currentSettings().planSize != Workspace.PlanSize.Home)
                {
                    showBuyPro = true;
                }
            }
        }
        else
        {
            items.add(new Option(0, 0, "OFFLINE"));
        }

        // Signed-out users never see BUYPRO, whatever was decided above.
        if(AppSession.isSignedOut())
            showBuyPro = false;

        BookController bk = activity.appState().getPeriod();
        // Report pages need a finished period load and a positive last book id; otherwise only
        // banners remain.
        if(!bk.isLoading && bk.getLastBookId() > 0) {
            UserAccess share = bk.book.share;

            switch (activity.viewMode) {
                case accounts:
                    // Accounts mode adds pages only while the account session is not loaded.
                    if(!AccountSession.loaded) {
                        Workspace usr = activity.currentSettings();
                        activity.appState().getUser();

                        boolean monthlyInserted = false;

                        // Mega and MegaPlus plans get a single MAIN page and skip all other report
                        // pages and BUYPRO.
                        if (usr.planSize == Workspace.PlanSize.Mega) {
                            items.add(new Option(1, 0, "MAIN"));
                            break;
                        }
                        if (usr.planSize == Workspace.PlanSize.MegaPlus) {
                            items.add(new Option(1, 0, "MAIN"));
                            break;
                        }

                        // MONTHLY goes first when a monthly summary is configured with a unitId
                        // other than -1 and account values are not hidden.
                        if (share.canManageReports() && usr.monthlySummary != null && !usr.isAccountValuesHidden() && usr.monthlySummary.unitId != -1) {
                            items.add(new Option(1, 0, "MONTHLY"));
                            monthlyInserted = true;
                        }

                        // BUYPRO lands after an early MONTHLY but before the remaining pages.
                        if (showBuyPro) {
                            items.add(new Option(0, 0, "BUYPRO"));
                        }

                        if (share.hasAnyAccountType()) {
                            items.add(new Option(1, 0, "SUMMARY"));
                        }

                        // Example with reports allowed, an account type present and BUYPRO on:
                        // with the early MONTHLY the order is MONTHLY, BUYPRO, SUMMARY, PERIODIC,
                        // PIE; without it, BUYPRO, SUMMARY, MONTHLY, PERIODIC, PIE.
                        if (share.canManageReports()) {
                            if (!monthlyInserted)
                                items.add(new Option(1, 0, "MONTHLY"));
                            items.add(new Option(1, 0, "PERIODIC"));
                            items.add(new Option(1, 0, "PIE"));
                        }
                    }
                break;
                case items:
                    // Items mode order: PIE, then BUYPRO, then MONTHLY, SUMMARY and PERIODIC.
                    if (share.canManageReports()) {
                        items.add(new Option(1, 0, "PIE"));
                    }
                    if (showBuyPro) {
                        items.add(new Option(0, 0, "BUYPRO"));
                    }
                    if (share.canManageReports()) {
                        items.add(new Option(1, 0, "MONTHLY"));
                        items.add(new Option(1, 0, "SUMMARY"));
                        items.add(new Option(1, 0, "PERIODIC"));
                    }
                break;
                case notes:
                    // Notes mode has at most one page.
                    if (share.canManageNotes())
                        items.add(new Option(1, 0, "NOTES"));
                    break;
            }
        }
    }

    public void refresh(boolean showFirstItem)
    {
        buildItems();
        // Cleared so the next layout pass or jump to page 0 fires onShown again.
        autoScrolled = false;
        if(showFirstItem)
        {
            int count = topLayoutManager.getItemCount();
            // Resets only pages whose holders are currently bound; findSliderItem returns null for
            // the rest.
            for(int idx = 0; idx < count; idx++)
            {
                TopSliderItem item = findSliderItem(idx);
                if(item != null)
                    item.reset();
            }
        }

        // Only the pager is notified here; the icon strip is redrawn by setSelectedIndex when
        // showFirstItem is set.
        topAdapter.notifyDataSetChanged();
        // The icon strip is shown only for two or more pages.
        if(AppUtils.sizeOf(items) > 1)
            bottomRecycler.setVisibility(VISIBLE);
        else
            bottomRecycler.setVisibility(GONE);

        if(showFirstItem) {
            scrollToPage(0);
        }
    }

    public interface TopSliderItem
    {
        void reset();
        void onShown();
    }

    /**
     * Pager adapter over items. View types: 0 banner, 1 SUMMARY, 2 MONTHLY, 3 PERIODIC, 4 PIE, 5
     * NOTES, 6 MAIN.
     */
    private class SliderItemAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every index-0 Option is a banner, whatever its text.
            if(((Option) items.get(position)).index == 0)
                return 0;

            switch (((Option) items.get(position)).text)
            {
                case "MAIN":
                    return 6;
                case "MONTHLY":
                    return 2;
                case "PERIODIC":
                    return 3;
                case "PIE":
                    return 4;
                case "NOTES":
                    return 5;
                case "SUMMARY":
                    return 1;
                default:
                    // Unknown report labels fall back to the banner type.
                    return 0;
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            switch (viewType)
            {
                case 1:
                    view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.layoutSummary2, parent, false);
                    // Each page takes the parent's layout width, so one page fills the pager.
                    view.getLayoutParams().width = parent.getLayoutParams().width;
                    SummaryViewHolder2 holder2 = new SummaryViewHolder2(view, activity);
                    // Page content is loaded when the holder is created; binding later does not
                    // refresh these page types.
                    holder2.refresh();
                    return holder2;
                case 2:
                    view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.layoutSummary, parent, false);
                    view.getLayoutParams().width = parent.getLayoutParams().width;
                    SummaryViewHolder holder = new SummaryViewHolder(view, activity);
                    holder.refresh();
                    return holder;
                case 3:
                    view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.layoutBarChart, parent, false);
                    view.getLayoutParams().width = parent.getLayoutParams().width;
                    BarChartViewHolder holder3 = new BarChartViewHolder(view, activity);
                    holder3.initChart();
                    return holder3;
                case 4:
                    view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.layoutPieChart, parent, false);
                    view.getLayoutParams().width = parent.getLayoutParams().width;
                    PieChartViewHolder holder4 = new PieChartViewHolder(view, activity);
                    holder4.initChart();
                    return holder4;
                case 5:
                    view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.layoutNotes, parent, false);
                    view.getLayoutParams().width = parent.getLayoutParams().width;
                    NotesViewHolder holder5 = new NotesViewHolder(view, activity);
                    holder5.refresh();
                    return holder5;
                case 6:
                    // MAIN builds its own view through ShortcutViewHolder.create.
                    ShortcutViewHolder holder6 = ShortcutViewHolder.create(parent, activity);
                    holder6.refresh();
                    return holder6;
            }

            view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.layoutBanner, parent, false);
            view.getLayoutParams().width = parent.getLayoutParams().width;
            BannerViewHolder holder0 = new BannerViewHolder(view, activity);
            holder0.refresh();
            return holder0;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int pos = position;
            // Only banners are updated on each bind; the other cases just cast the holder.
            switch (getItemViewType(holder.getAdapterPosition()))
            {
                case 1:
                    SummaryViewHolder2 titleHolder = (SummaryViewHolder2)holder;
                    break;
                case 2:
                    SummaryViewHolder monthHolder = (SummaryViewHolder)holder;
                    break;
                case 3:
                    BarChartViewHolder timeHolder = (BarChartViewHolder)holder;
                    break;
                case 4:
                    PieChartViewHolder pieHolder = (PieChartViewHolder)holder;
                    break;
                case 5:
                    NotesViewHolder noteHolder = (NotesViewHolder)holder;
                    break;
                case 6:
                    ShortcutViewHolder holder6 = (ShortcutViewHolder) holder;
                    break;
                default:
                    BannerViewHolder bannerHolder = (BannerViewHolder) holder;
                    // The Option at the bound position decides the banner state.
                    Option option = (Option) items.get(pos);
                    if (option.index == 0) {
                        // A label without a case leaves the banner's earlier state in place.
                        switch (option.text)
                        {
                            case "UPDATE":
                                bannerHolder.setState(BannerViewHolder.BannerState.update);
                                break;
                            case "OFFLINE":
                                bannerHolder.setState(BannerViewHolder.BannerState.offline);
                                break;
                            case "SUBSEXPIRING":
                                bannerHolder.setState(BannerViewHolder.BannerState.subsExpiring);
                                break;
                            case "SUBSEXPIRED":
                                bannerHolder.setState(BannerViewHolder.BannerState.subsExpired);
                                break;
                            case "NEWSUBS":
                                bannerHolder.setState(BannerViewHolder.BannerState.newSubs);
                                break;
                            case "NOTE_INFO":
                                bannerHolder.setState(BannerViewHolder.BannerState.notes);
                                break;
                            case "TENYEARS":
                                bannerHolder.setState(BannerViewHolder.BannerState.tenYears);
                                break;
                            case "BUYPRO":
                                bannerHolder.setState(BannerViewHolder.BannerState.buyPro);
                                break;
                        }
                    }
                    break;
            }
        }
    }

    public void showPromo(Transaction2 txn)
    {
        // A null transaction leaves the overlay as it is.
        if(txn == null)
            return;

        Button close = (Button) findViewById(ViewIds.idPromoClose);
        View promoContainer = findViewById(ViewIds.idPromoContainer);
        CardView promoCard = (CardView) findViewById(ViewIds.idPromoCard);

        // Closing early clears the card and hides the overlay.
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                promoCard.removeAllViews();
                promoLayout.setVisibility(GONE);
            }
        });

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View view = inflater.inflate( LayoutIds.layoutPromo, null, false );

        ItemViewHolder holder = new ItemViewHolder(view);
        // The promo card reuses the transaction row binding from ItemViewHolder.
        holder.bindSubItem(txn, activity);

        // Any earlier promo is cleared, so only one card is shown.
        promoCard.removeAllViews();
        promoCard.addView(view);
        promoLayout.setVisibility(VISIBLE);

        // When the fade-out ends, the card is emptied and the overlay hidden.
        final Animation fadeOut = AnimationUtils.loadAnimation(activity, Anim.animFadeOut);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                promoCard.removeAllViews();
                promoLayout.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Start offsets are in milliseconds, so the card stays fully visible for six seconds after
        // fading in.
        fadeOut.setStartOffset(6000);

        final Animation slideOut = AnimationUtils.loadAnimation(activity, Anim.animSlideOut);
        slideOut.setStartOffset(6000);

        final Animation fadeIn = AnimationUtils.loadAnimation(activity, Anim.animFadeIn);
        // Chains the exit: when the fade-in ends, the container fades out and the close button
        // slides out, both after the same 6000 ms delay.
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                promoContainer.startAnimation(fadeOut);
                close.startAnimation(slideOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The card's fade-in and the close button's slide-in start together.
        promoContainer.startAnimation(fadeIn);

        Animation slideIn = AnimationUtils.loadAnimation(activity, Anim.animSlideIn);
        close.startAnimation(slideIn);
    }

    private class IconViewHolder extends RecyclerView.ViewHolder
    {
        public View itemView;
        public TextView labelView;
        public ImageButton iconButton;
        /**
         * Adapter position captured at bind; -1 until the holder is first bound.
         */
        public int boundPosition = -1;

        public IconViewHolder(View view)
        {
            super(view);
            itemView = view;
            iconButton = (ImageButton) itemView.findViewById(ViewIds.idIconButton);
            labelView = (TextView) itemView.findViewById(ViewIds.idIconLabel);
        }

        /**
         * Selected: accent tint, background at alpha 100 of 255 and a fully opaque label.
         * Unselected: an opaque tint and a half-transparent label.
         */
        public void setSelectedStyle(boolean selected)
        {
            if(selected)
            {
                iconButton.setColorFilter(activity.colorOf(ColorIds.colorSelected));
                iconButton.setBackgroundTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(activity.colorOf(ColorIds.colorSelectedBackground), 100)));
                labelView.setTextColor(activity.colorOf(ColorIds.colorSelected));
                labelView.setAlpha(1);
            }
            else
            {
                iconButton.setColorFilter(ColorUtils.setAlphaComponent(activity.colorOf(ColorIds.colorUnselected), 255));
                iconButton.setBackgroundTintList(ColorStateList.valueOf(activity.colorOf(ColorIds.colorUnselectedBackground)));
                labelView.setTextColor(activity.colorOf(ColorIds.colorUnselected));
                labelView.setAlpha(0.5f);
            }
        }
    }

    private class IconAdapter extends RecyclerView.Adapter {

        public IconAdapter()
        {

        }

        @Override
        public int getItemCount() {
            // One icon per pager page; zero before topAdapter exists.
            if(topAdapter != null)
                return topAdapter.getItemCount();
            return 0;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindIcon((IconViewHolder) holder, position);
        }

        public void bindIcon(@NonNull IconViewHolder holder, int position) {
            int itemType = -1;
            // The position comes from the holder, so both the highlight and the type use the
            // adapter's current position.
            holder.boundPosition = holder.getAdapterPosition();
            holder.setSelectedStyle(selectedIndex == holder.boundPosition);
            holder.labelView.setText("");
            final int adapterPosition = holder.boundPosition;
            // The icon type mirrors the pager's view type at the same position.
            if(topAdapter != null)
                itemType = topAdapter.getItemViewType(adapterPosition);
            switch (itemType)
            {
                case 6:
                    holder.iconButton.setImageResource(DrawableRes.iconSummary);
                    break;
                case 5:
                    holder.iconButton.setImageResource(DrawableRes.iconNotes);
                    break;
                case 4:
                    holder.iconButton.setImageResource(DrawableRes.iconPie);
                    break;
                case 3:
                    holder.iconButton.setImageResource(DrawableRes.iconPeriodic);
                    break;
                case 2:
                    holder.iconButton.setImageResource(DrawableRes.iconMonthly);
                    // The monthly icon is labelled with the current month's short name in the
                    // default locale, upper-cased, e.g. MAR in an English locale.
                    DateFormat df = new SimpleDateFormat("MMM", Locale.getDefault());
                    holder.labelView.setText(df.format(new Date()).toUpperCase());
                    break;
                case 1:
                    holder.iconButton.setImageResource(DrawableRes.iconSummary);
                    break;
                default:
                    holder.iconButton.setImageResource(DrawableRes.iconDefault);
                    // Banner icons depend on the label; the bounds check covers a list shorter
                    // than the pager count.
                    if(AppUtils.sizeOf(items) > position) {
                        Option option = (Option) items.get(position);
                        if (option.index == 0) {
                            switch (option.text) {
                                case "UPDATE":
                                    holder.iconButton.setImageResource(DrawableRes.iconDefault);
                                    break;
                                case "OFFLINE":
                                    holder.iconButton.setImageResource(DrawableRes.iconDefault);
                                    break;
                                case "SUBSEXPIRING":
                                case "SUBSEXPIRED":
                                case "NEWSUBS":
                                case "BUYPRO":
                                    holder.iconButton.setImageResource(DrawableRes.iconSubscription);
                                    break;
                                case "NOTE_INFO":
                                    holder.iconButton.setImageResource(DrawableRes.iconNotes);
                                    break;
                                case "TENYEARS":
                                    holder.iconButton.setImageResource(DrawableRes.iconTenYears);
                                    break;
                            }
                        }
                    }
                    break;
            }

            // A click jumps to the position captured at bind time.
            holder.iconButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollToPage(adapterPosition);
                }
            });
        }

        @NonNull
        @Override
        public IconViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.layoutIconItem, parent, false);
            view.getLayoutParams().width = parent.getLayoutParams().width;
            // Height is set from the parent's width, so the icon cell is square.
            view.getLayoutParams().height = parent.getLayoutParams().width;
            return new IconViewHolder(view);
        }
    }
}
