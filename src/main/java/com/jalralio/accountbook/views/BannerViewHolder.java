/*
 * Shows one of several promotional or status banners in the top slider and runs the matching
 * action when its button is tapped. The owner calls setState to pick a BannerState; bindState then
 * switches on that state's ordinal to fill the title, subtitle, detail text and icon through
 * showContent. The button listener routes to runAction, which switches on the same ordinal,
 * performs the action and logs an analytics event. The static isShown and markShown keep persisted
 * seen flags, and only for the notes and tenYears states.
 */
package com.jalralio.accountbook.views;

import I0.DefterApi;
import app.model.Subscription;
import app.res.ResourceIds;
import app.res.StringIds;
import app.util.AccountSession;
import app.util.Analytics;
import app.util.AppUtils;

import com.jalralio.accountbook.ACBook;
import com.jalralio.accountbook.BaseActivity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class BannerViewHolder extends RecyclerView.ViewHolder implements VTopSlider.TopSliderItem {
    /**
     * Owning activity, used both to resolve strings and drawables and as the target of every
     * button action.
     */
    private ACBook book = null;
    public View itemView;
    public TextView titleText;
    public TextView subtitleText;
    public TextView detailText;
    public ImageView iconView;
    public Button actionButton;
    public View separator;

    /**
     * Starts as undefined, whose ordinal 8 matches no case in bindState or runAction, so nothing
     * is bound and a tap only logs topaction:none until setState is called.
     */
    private BannerState state = BannerState.undefined;

    public BannerViewHolder(View view, ACBook aCBook) {
        super(view);
        this.book = aCBook;
        this.itemView = view;
        this.titleText = (TextView) view.findViewById(ResourceIds.bannerTitle);
        this.subtitleText = (TextView) this.itemView.findViewById(ResourceIds.bannerSubtitle);
        this.detailText = (TextView) this.itemView.findViewById(ResourceIds.bannerDetail);
        this.actionButton = (Button) this.itemView.findViewById(ResourceIds.bannerAction);
        this.iconView = (ImageView) this.itemView.findViewById(ResourceIds.bannerIcon);
        this.separator = this.itemView.findViewById(ResourceIds.bannerSeparator);
        // The listener reads state at tap time, so one holder can be rebound to a different banner
        // without registering a new listener.
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view2) {
                BannerViewHolder.this.runAction();
            }
        });
    }

    /**
     * Cases are ordinal numbers, so they follow the declaration order of BannerState; inserting or
     * reordering enum constants silently shifts every banner to different content here and in
     * runAction.
     */
    private void bindState() {
        switch (this.state.ordinal()) {
            case 0:
                showContent("checked_30", AppUtils.getString(StringIds.updateAvailable), AppUtils.getString(StringIds.updateMessage), AppUtils.getString(StringIds.updateAvailable));
                break;
            case 1:
                showContent("crown_40", AppUtils.getString(StringIds.proTitle), this.book.resolveString(StringIds.proMessage), AppUtils.getString(StringIds.proAction));
                break;
            case 2:
                showContent("megaphone", AppUtils.getString(StringIds.subsExpiredTitle), AppUtils.getString(StringIds.subsExpiredMessage), AppUtils.getString(StringIds.subsExpiredAction));
                break;
            case 3:
                // The new subscriber message is formatted with the current subscription's type
                // label, falling back to the literal SUB when AccountSession has no subscription.
                String title = AppUtils.getString(StringIds.newSubsTitle);
                BaseActivity baseActivity = this.book;
                showContent("crown_40", title, baseActivity.resolveFormattedString(StringIds.newSubsMessage, AccountSession.getSubscription() != null ? Subscription.typeLabel(AccountSession.getSubscription().subscriptionType) : "SUB"), AppUtils.getString(StringIds.sharedAction));
                break;
            case 4:
                showContent("notif_30", AppUtils.getString(StringIds.noticeTitle).toUpperCase(), AccountSession.getSubscriptionLabel(false), AppUtils.getString(StringIds.subsExpiringAction));
                break;
            case 5:
                String message = this.book.resolveString(StringIds.offlineMessage);
                // In test mode the offline message is replaced by the localized suffix text looked
                // up for the given code.
                if (DefterApi.testMode) {
                    message = "" + AppUtils.getLocalizedSuffix(this.book, "-5031", true);
                }
                showContent("warning_30", AppUtils.getString(StringIds.noticeTitle).toUpperCase(), message, AppUtils.getString(StringIds.offlineAction));
                break;
            case 6:
                showContent("notes_30", AppUtils.getString(StringIds.notesTitle), this.book.resolveString(StringIds.notesMessage), AppUtils.getString(StringIds.notesAction));
                break;
            case 7:
                showContent("cup", AppUtils.getString(StringIds.tenYearsTitle), this.book.resolveString(StringIds.tenYearsMessage), AppUtils.getString(StringIds.sharedAction));
                break;
        }
    }

    /**
     * Only notes (ordinal 6) and tenYears (ordinal 7) have a persisted flag, and every other state
     * reports false. A flag counts as set only when its stored preference string equals 1.
     */
    public static boolean isShown(BannerState bannerState) {
        int ordinal = bannerState.ordinal();
        if (ordinal != 6) {
            if (ordinal != 7) {
                return false;
            }
            return "1".equals(AppUtils.getPrefString("TENYEARS_SHOWN"));
        }
        return "1".equals(AppUtils.getPrefString("NOTES_SHOWN"));
    }

    public static void markShown(BannerState bannerState) {
        // Nothing is written when the flag is already set, and states other than notes and
        // tenYears fall through and return without storing anything.
        if (isShown(bannerState)) {
            return;
        }
        int ordinal = bannerState.ordinal();
        if (ordinal == 6) {
            AppUtils.putPref("NOTES_SHOWN", "1");
        } else {
            if (ordinal != 7) {
                return;
            }
            AppUtils.putPref("TENYEARS_SHOWN", "1");
        }
    }

    /**
     * str stays none for undefined, so that case is still logged, as topaction:none.
     */
    private void runAction() {
        String str = "none";
        switch (this.state.ordinal()) {
            case 0:
                VInfo.openPlayStore(this.book);
                str = "new-update";
                break;
            case 1:
                AppUtils.openProFeature(this.book, "show_default", "top", "");
                str = "buypro";
                break;
            case 2:
                AppUtils.openProFeature(this.book, "show_default", "top", "");
                str = "subs-expired";
                break;
            case 3:
                AppUtils.setFlagTrue("cm_new_subscriber");
                this.book.refreshViews(false);
                str = "new-subs";
                break;
            case 4:
                AppUtils.openProFeature(this.book, "show_default", "top", "");
                str = "subs-expiring";
                break;
            case 5:
                this.book.reloadAfterChange();
                str = "offline";
                break;
            case 6:
                // The flag is stored before switching view mode so that a later isShown(notes)
                // check already reads true.
                markShown(BannerState.notes);
                this.book.switchViewMode(ACBook.ViewMode.notes);
                str = "notes_info";
                break;
            case 7:
                // Marking first means that when refreshTopSlider runs, isShown(tenYears) already
                // returns true.
                markShown(BannerState.tenYears);
                this.book.refreshTopSlider();
                str = "tenyears";
                break;
        }
        Analytics.logEvent("Book", "topaction:" + str);
    }

    /**
     * Arguments are the icon drawable name, title, subtitle and detail text, and the icon name is
     * resolved to a resource id through AppUtils.getDrawableId against the activity. The button's
     * own label is not touched here.
     */
    private void showContent(String str, String str2, String str3, String str4) {
        this.titleText.setText(str2);
        this.subtitleText.setText(str3);
        this.detailText.setText(str4);
        this.iconView.setImageResource(AppUtils.getDrawableId(this.book, str));
    }

    public void refresh() {
        bindState();
    }

    /**
     * Storing before binding matters because bindState reads the field, so the new content appears
     * at once.
     */
    public void setState(BannerState bannerState) {
        this.state = bannerState;
        bindState();
    }

    @Override // com.jalralio.accountbook.views.VTopSlider.TopSliderItem
    public void onShown() {
    }

    @Override // com.jalralio.accountbook.views.VTopSlider.TopSliderItem
    public void reset() {
    }

    /**
     * Constant order matters: bindState, runAction, isShown and markShown all compare ordinals 0
     * to 7, and undefined must stay outside that range.
     */
    public enum BannerState {
        update,
        buyPro,
        subsExpired,
        newSubs,
        subsExpiring,
        offline,
        notes,
        tenYears,
        undefined
    }
}
