/*
 * Caches the views of one contact row and fills them from a Contact2, using colors from the
 * hosting BaseActivity. from recovers a holder stored as a view tag. bind formats the phone number
 * for the device's country, colors it by subscription and shows a call icon for contacts with
 * accounts. It can add a link-status icon that may dim the row, and a creation date. It then sets
 * the avatar, subtitle, display name and arrow.
 */
package app.ui.views;

import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.ResourceIds;

import app.util.AppUtils;

import app.model.Contact2;

import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalralio.accountbook.BaseActivity;
import com.jalralio.accountbook.views.ItemViewHolder;

import java.util.Locale;

public class ContactRowHolder {

    /**
     * Country of the default locale, read once per holder and used to format phone numbers.
     */
    final private String countryCode = Locale.getDefault().getCountry();

    View container = null;
    TextView nameView = null;
    TextView typeView = null;
    TextView phoneView = null;
    TextView balanceView = null;
    ImageView avatarView = null;
    ImageView favoriteIcon = null;
    ImageView callIcon = null;
    ImageView arrowIcon = null;

    public ContactRowHolder(View view) {
        container = view.findViewById(ResourceIds.contactRowContainer);
        nameView = view.findViewById(ResourceIds.contactNameText);
        typeView = view.findViewById(ResourceIds.contactTypeText);
        phoneView = view.findViewById(ResourceIds.contactPhoneText);
        balanceView = view.findViewById(ResourceIds.contactBalanceText);
        avatarView = view.findViewById(ResourceIds.contactAvatar);
        favoriteIcon = view.findViewById(ResourceIds.contactFavoriteIcon);
        callIcon = view.findViewById(ResourceIds.contactCallIcon);
        arrowIcon = view.findViewById(ResourceIds.contactArrowIcon);
    }

    /**
     * Accepts only tags that are ContactRowHolder; any other tag yields null.
     */
    public static ContactRowHolder from(View view) {
        ContactRowHolder holder = null;
        // instanceof also accepts a tag whose class is a subclass of this holder.
        if (view != null
                && (view.getTag() instanceof ContactRowHolder) == true) {
            holder = (ContactRowHolder) view.getTag();
        }
        return holder;
    }

    public void bind(Contact2 data, boolean showLinkStatus, boolean showDate, BaseActivity host) {
        // With a null contact or host, the row keeps whatever it showed before.
        if (data != null && host != null) {
            // Icons and alpha are reset first because later steps only turn them on or dim the
            // row. Without this, state from an earlier bind of the same holder would remain.
            favoriteIcon.setVisibility(View.GONE);
            callIcon.setVisibility(View.GONE);
            container.setAlpha(1);
            if (AppUtils.isEmpty(data.getMsisdn()) == true) {
                nameView.setText("");
                nameView.setVisibility(View.GONE);
            } else {
                nameView.setVisibility(View.VISIBLE);
                // The phone number goes in nameView, formatted for the locale's country. An empty
                // number hides the view.
                nameView.setText(PhoneNumberUtils.formatNumber(data.getMsisdn(), countryCode));
            }
            if (data.isSubscribed() == true) {
                nameView.setTextColor(host.colorOf(ColorIds.textPrimary));
            } else {
                nameView.setTextColor(host.colorOf(ColorIds.textMuted));
            }
            if (data.accountCount > 0) {
                callIcon.setVisibility(View.VISIBLE);
            }
            if (showLinkStatus == false) {
                typeView.setTextColor(host.colorOf(ColorIds.textNormal));
                arrowIcon.setColorFilter(host.colorOf(ColorIds.textPrimary));
            } else {
                // The favorite icon is shown here, then hidden again unless the contact has info
                // and a contactId of -1.
                favoriteIcon.setVisibility(View.VISIBLE);
                if (data.info != null && data.contactId == -1) {
                    if (data.info.active == true) {
                        typeView.setTextColor(host.colorOf(ColorIds.textNormal));
                        arrowIcon.setColorFilter(host.colorOf(ColorIds.textPrimary));
                        favoriteIcon.setImageResource(DrawableRes.activeIcon);
                        favoriteIcon.setColorFilter(host.colorOf(ColorIds.textPrimary));
                    } else {
                        // An inactive link dims the whole row to half opacity and mutes its texts
                        // and icons.
                        container.setAlpha(0.5f);
                        typeView.setTextColor(host.colorOf(ColorIds.textMuted));
                        arrowIcon.setColorFilter(host.colorOf(ColorIds.textMuted));
                        favoriteIcon.setImageResource(DrawableRes.inactiveIcon);
                        favoriteIcon.setColorFilter(host.colorOf(ColorIds.textMuted));
                    }
                } else {
                    favoriteIcon.setVisibility(View.GONE);
                }
            }
            if (showDate == true) {
                balanceView.setVisibility(View.VISIBLE);
                // balanceView is reused here to show the contact's creation date.
                balanceView.setText(AppUtils.formatDateTime(data.creationDate));
            } else {
                balanceView.setVisibility(View.GONE);
            }
            // Stays 0 for contacts that are not subscribed, so data.user is read only when the
            // contact is subscribed.
            int subscriptionState = 0;
            if (data.isSubscribed() == true) {
                subscriptionState = data.user.subscriptionState;
            }
            AppUtils.setTypeIcon(host, avatarView, subscriptionState, data.isSubscribed());
            String subtitle = data.getSubtitle();
            phoneView.setText(subtitle);
            phoneView.setVisibility(AppUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
            typeView.setText(data.getDisplayName());
            // The arrow shows only when the contact has info.
            arrowIcon.setVisibility(data.info != null ? View.VISIBLE : View.GONE);
        }
    }
}
