/*
 * Compound view that inflates the contact-info layout into itself and shows one contact's name,
 * msisdn, subtitle and type icon. The constructor wires the remove and primary buttons to whatever
 * listener bind last stored. A click before bind, or after a bind with a null listener, therefore
 * does nothing. bind fills the views from a Contact2, or writes placeholder text when the contact
 * is null.
 */
package com.jalralio.accountbook.views;

import com.jalralio.accountbook.BaseActivity;

import app.model.Contact2;
import app.model.User;
import app.res.ColorIds;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.util.AppUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class VContactInfo extends LinearLayout
{
    /**
     * The listener is read at click time, not captured in the constructor, so a later bind
     * redirects the buttons.
     */
    private ContactInfoListener listener = null;
    private BaseActivity activity = null;
    private Contact2 contact = null;
    private Button primaryButton = null;
    private ImageView avatarView = null;
    private TextView nameView = null;
    private TextView subtitleView = null;
    private TextView detailView = null;
    private ImageButton removeButton = null;
    private ImageView arrow = null;

    public VContactInfo(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The view must be created from a BaseActivity context or this cast throws. The activity
        // supplies colors and the type icon in bind.
        this.activity = (BaseActivity) context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the layout's children searchable by the findViewById calls
        // below.
        inflater.inflate(LayoutIds.vContactInfo, this, true);

        primaryButton = (Button) findViewById(ResourceIds.contactPrimaryButton);
        avatarView = (ImageView) findViewById(ResourceIds.contactAvatar);
        nameView = (TextView) findViewById(ResourceIds.contactName);
        subtitleView = (TextView) findViewById(ResourceIds.contactSubtitle);
        detailView = (TextView) findViewById(ResourceIds.contactDetail);
        removeButton = (ImageButton) findViewById(ResourceIds.contactRemoveButton);
        arrow = (ImageView) findViewById(ResourceIds.contactArrow);

        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onRemoveClick();
            }
        });
        primaryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onPrimaryClick();
            }
        });
    }

    public void bind(Contact2 contact, boolean readOnly, ContactInfoListener listener)
    {
        this.contact = contact;
        this.listener = listener;
        // The remove button shows only when the view is editable and someone will handle the
        // click. For example, readOnly false with a null listener still hides it.
        removeButton.setVisibility((!readOnly && listener != null) ? View.VISIBLE : View.GONE);

        if (this.contact != null)
        {
            nameView.setText(this.contact.getFullName());

            detailView.setText(this.contact.getMsisdn());
            // An empty msisdn hides the detail line instead of leaving a blank row.
            detailView.setVisibility(AppUtils.isEmpty(this.contact.getMsisdn()) ? View.GONE : View.VISIBLE);
            detailView.setTextColor(activity.colorOf(ColorIds.contactDetailText));

            String subtitle = this.contact.getSubtitle();
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(!AppUtils.isEmpty(subtitle) ? View.VISIBLE : View.GONE);

            User user = this.contact.user;
            // Without a linked user, the icon is chosen with subscription state 0 and a false
            // flag.
            AppUtils.setTypeIcon(activity, avatarView, user != null ? user.subscriptionState : 0, user != null);
        }
        else
        {
            // With no contact, only texts are replaced. Visibilities and the avatar icon keep
            // whatever an earlier bind set.
            nameView.setText("??");
            subtitleView.setText("??");
            detailView.setText("??");
            detailView.setText("??");
            detailView.setText("??");
        }
    }

    /**
     * Receives the clicks on the primary and remove buttons once it is passed to bind.
     */
    public interface ContactInfoListener
    {
        public void onPrimaryClick();
        public void onRemoveClick();
    }

    /**
     * Exposes the arrow image, which this class never changes itself.
     */
    public ImageView getArrow()
    {
        return arrow;
    }
}
