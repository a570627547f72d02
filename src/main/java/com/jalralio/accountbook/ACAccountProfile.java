/*
 * Lets the user create an account in the current book, or view and change an existing one,
 * including its sharing, archive, exclude and reverse settings. onCreate reads the caller's
 * parameter, which can carry an Account, an id, allowed types, a contact or an initial name, and
 * binds the views. It then either loads the account by id or opens the new-account flow, where a
 * type is picked from a list built from the plan and the restrictions. Storage calls are
 * asynchronous and post their results back with runOnUiThread. A shared busy flag keeps the share,
 * archive, exclude and reverse requests from overlapping, and the progress bar guards load, save
 * and setArchived. Finished work writes a status into currentParam for the caller, and changing
 * statuses first reset the period flags.
 */
package com.jalralio.accountbook;

import androidx.activity.result.ActivityResult;
import I0.DefterApi.Callback;
import app.model.Account;
import app.model.ApiResponse;
import app.model.Contact;
import app.model.Contact2;
import app.model.CurrencyInfo;
import app.model.CurrencyUnits;
import app.model.SharedContact;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ResourceIds2;
import app.util.ActivityHolder;
import app.util.ActivityHolder.ActivityStatus;
import app.util.Analytics;
import app.util.ContactManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.SwitchCompat;

import com.jalralio.accountbook.views.DialogBuilder;
import com.jalralio.accountbook.views.ListDialogView;
import com.jalralio.accountbook.views.VContactInfo;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static app.res.ColorIds.*;
import static app.res.DrawableRes.*;
import static app.res.ResourceIds2.*;
import static app.util.AccountSession.isSpecialPlan;
import static app.util.AccountSession.isConfirmed;
import static app.util.AppUtils.getLocalizedSuffix;
import static app.util.AppUtils.isEmpty;
import static app.util.AppUtils.isTypeInFirstSet;
import static app.util.AppUtils.isTypeInSecondSet;
import static app.util.AppUtils.lengthOf;
import static app.util.AppUtils.openMoreFeatures;
import static app.util.AppUtils.openProFeature;
import static app.util.AppUtils.sizeOf;

/**
 * Edit mode versus new mode is decided by accountId and account together (see isNewAccount). Most
 * handlers read and write the instance fields below from UI callbacks and from storage callbacks
 * that post back to the UI thread.
 */
public class ACAccountProfile extends BaseActivity
{
    /**
     * Backing list handed to the ArrayAdapter superclass. Rows are driven by availableTypes
     * through the overridden getCount and getView, not by this list's contents. Being static, one
     * list serves every instance.
     */
    private static List adapterItems = new ArrayList();
    
    /**
     * id of the current account to edit. This is a passable argument.
     */
    private int accountId = -1;
    /**
     * Loaded account, or the one the caller passed in. It stays null while a load by id is still
     * pending, which is why isNewAccount also checks accountId.
     */
    private Account account = null;
    /**
     * For a new account, this is the contact passed by the caller or picked by the user, and
     * resolveContact returns it. saveAccount links a contact with contactId > 0 directly, and a
     * contact that has only info is saved first.
     */
    private Contact2 selectedContact = null;
    /**
     * If account type is restricted to only one, then the corresponding
     * UI element can not be accessed.
     */
    private boolean forceTypeSelect = false;
    /**
     * Currency or unit sent on save. When it is null, saveAccount sends -1 as the unit id and the
     * code label shows "??".
     */
    private CurrencyInfo unit = null;
    /**
     * Caller's allowed types from ProfileArgs. When it has entries, isTypeAllowed accepts only
     * those ids. A single entry also presets accountType in onCreate.
     */
    private int[] restrictedTypes = null;
    /**
     * -1 means no type has been chosen yet. While it stays -1 the type button does nothing, and
     * cancelEdit finishes a new form as canceled. Ids 1 to 7 map to the labels and icons in
     * updateTypeIcon and the adapter.
     */
    private int accountType = -1;
    /**
     * Ordered type ids offered in the list. Adapter positions index straight into it, both for
     * drawing and in initTypeList's click handler.
     */
    private int[] availableTypes = new int[ 0 ];
    /**
     * Caller's message, used only as the new-source value in createAccount's analytics event.
     */
    private String newSource = "";
    /**
     * Runs parallel to account.sharedTo, with one Boolean per shared contact at the same index.
     * True means currently shared. populateShares rebuilds it, and the share row handlers flip it
     * after a successful request.
     */
    private List checkStates = null;
    
    /**
     * These views are looked up in onCreate and stay null until then.
     */
    TextView titleLabel = null;
    Button saveButton = null;
    ImageView typeIcon = null;
    EditText nameField = null;
    TextView noteLabel = null;
    EditText noteField = null;
    Button unitButton = null;
    TextView unitNameLabel = null;
    TextView currencyCodeLabel = null;
    TextView dateLabel = null;
    Button typeButton = null;
    LinearLayout excludeLayout = null;
    LinearLayout detailsLayout = null;
    LinearLayout shareLayout = null;
    View divider = null;
    LinearLayout reverseLayout = null;
    Button deleteButton = null;
    Button archiveButton = null;
    Button unshareButton = null;
    TextView sharedWithLabel = null;
    TextView sharedByLabel = null;
    Button shareButton = null;
    SwitchCompat reverseSwitch = null;
    SwitchCompat excludeSwitch = null;
    
    /**
     * typeSection is hidden when the caller forces type 4 or 5. typeListLayout is the overlay
     * holding the type list, and its visibility decides what the back button does.
     */
    LinearLayout typeSection = null;
    RelativeLayout typeListLayout = null;
    TextView hintLabel = null;
    Button closeTypeListButton = null;
    
    /**
     * The adapter and list view for the type overlay, created in onCreate.
     */
    private ArrayAdapter accountTypeAdapter = null;
    private ListView typeListView = null;


    /**
     * Shows the account type icon in the toolbar image view instead of using the base class
     * behaviour.
     */
    @Override
    public void setToolbarIcon( int drawable )
    {
        typeIcon.setImageResource( drawable );
    }


    /**
     * Writes the title into the custom toolbar label rather than the window title.
     */
    @Override
    public void setTitle( int resid )
    {
        titleLabel.setText( resid );
    }
    
    /**
     * Launch arguments read in onCreate. allowedTypes limits the selectable types, contact
     * preselects a contact for a new account, and forceTypeSelect locks the type the caller chose.
     */
    public static class ProfileArgs extends ActivityHolder
    {
        public int[] allowedTypes = null;
        public Contact2 contact = null;
        public boolean forceTypeSelect = false;
        
        public ProfileArgs()
        {
            super( "acaccountprofile" );
        }
    }

    /**
     * Call this method to display <code>{@link ACAccountProfile}</code>
     * activity for adding a new account. Nothing happens when
     * <code>act</code> is <code>null</code>.
     *    
     * @param act An instance of {@link BaseActivity} broker.
     */
    public static void openAccountProfile( BaseActivity act )
    {
        if ( act == null ) return;
        // Launches with an empty ProfileArgs, so no type restriction, contact or forced type
        // applies. The listener ignores whatever result comes back.
        act.launchForResult( new Intent( act, ACAccountProfile.class ), new ProfileArgs(), new ParamResultListener()
        {
            
            @Override
            public void onResult( ActivityResult result, Intent data, ActivityHolder holder )
            {
                //NOOP.
            }
        } );
    }

    
    /**
     * Builds one row per entry of availableTypes, showing the upper-cased label, a description and
     * an icon for that type id.
     */
    private class AccountTypeAdapter extends ArrayAdapter
    {
        public AccountTypeAdapter()
        {
            super( ACAccountProfile.this, LayoutIds.itemAccountType, adapterItems );
        }

        
        @Override
        public int getCount()
        {
            // The count follows availableTypes rather than the backing list. onCreate fills
            // availableTypes through initAvailableTypes before the list is first laid out.
            return availableTypes.length;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public int getItemViewType( int position )
        {
            // Every position reports view type 0, so isEnabled returns true for each row and
            // getView builds every row below.
            return 0;
        }
        
        @Override
        public boolean isEnabled( int position )
        {
            return getItemViewType( position ) ==0;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            View item = convertView;
            if ( getItemViewType( position ) != 0 )
            {
                return item;
            }
            
            // A recycled row is reused as it is, and a new row is inflated only when none is
            // offered.
            if ( convertView == null )
            {
                item = getLayoutInflater().inflate( LayoutIds.itemAccountType, parent, false );
            }
            
            // The list position maps straight to a type id. For example, position 0 of {2, 4, 5}
            // gives type 2.
            int tid = availableTypes[ position ];
            
            final TextView name = (TextView) item.findViewById( ResourceIds.typeName );
            name.setText( Account.typeLabel( tid, true ).toUpperCase() );
            
            final TextView type = (TextView) item.findViewById( ResourceIds.typeDescription );
            
            final ImageView icon = (ImageView) item.findViewById( ResourceIds.typeItemIcon );
            // The description is made visible again on every bind because a recycled row may have
            // been hidden by the type 5 case.
            type.setVisibility( View.VISIBLE );
            switch ( tid )
            {
                case 1:
                {
                    type.setText( ResourceIds2.strTypeCashDesc );
                    icon.setImageResource( imgAccountCash );
                    break;
                }
                case 2:
                {
                    type.setText( ResourceIds2.strTypePersonalDesc );
                    icon.setImageResource( imgAccountPersonal );
                    break;
                }
                case 3:
                {
                    type.setText( ResourceIds2.strTypeBankDesc );
                    icon.setImageResource( imgAccountBank );
                    break;
                }
                case 4:
                {
                    type.setText( ResourceIds2.strTypeCreditDesc );
                    icon.setImageResource( imgAccountCredit );
                    break;
                }
                case 5:
                {
                    // Type 5 has no description line, so the text view is hidden and cleared.
                    type.setVisibility( View.GONE );
                    type.setText( "" );
                    icon.setImageResource( imgAccountSpacer );
                    break;
                }
                case 6:
                {
                    type.setText( ResourceIds2.strTypePortfolioDesc );
                    icon.setImageResource( imgAccountPortfolio );
                    break;
                }
                case 7:
                {
                    type.setText( ResourceIds2.strTypeOtherDesc );
                    icon.setImageResource( imgAccountItBenim );
                    break;
                }
                // An unknown id gets an empty description, and the icon keeps whatever the
                // recycled row last showed, since no image is set here.
                default:
                    type.setText( "" );
            }
            
            return item;
        }
    }
    
    /**
     * Set just before an asynchronous share, archive, exclude or reverse request and cleared in
     * its callback. The matching handlers return early while it is set.
     */
    private boolean busy = false;
    /**
     * Set after a successful share change, reverse or new share. When it is set, handleBack
     * finishes with updated instead of none.
     */
    private boolean dirty = false;


    /**
     * Fills the form from the loaded account in edit mode, or sets the new-account defaults.
     * onCreate calls it for new accounts and loadAccount calls it once an account arrives. It ends
     * by refreshing the currency label, the unit for type 6, and the type icon in both modes.
     */
    private void showAccount()
    {
        // When an id is known but the account has not loaded yet, this whole block is skipped and
        // only the shared tail at the end runs.
        if ( accountId > 0 )
        {
            if ( account != null )
            {
                setTitle( strEditAccount );
                detailsLayout.setVisibility( View.VISIBLE );
                nameField.setText( account.name );
                noteField.setText( account.description );
                if ( account.creationDate == null )
                {
                    dateLabel.setVisibility( View.GONE );
                }
                else
                {
                    dateLabel.setVisibility( View.VISIBLE );
                    dateLabel.setText( DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.MEDIUM, 
                            Locale.getDefault() ).format( account.creationDate ) );
                }
                // All privilege-specific controls are hidden first, and the switch below shows
                // only the ones for this privilege. Any privilege other than 1, 2 or 3 therefore
                // leaves them all hidden.
                deleteButton.setVisibility( View.GONE );
                reverseLayout.setVisibility( View.GONE );
                archiveButton.setVisibility( View.GONE );
                shareLayout.setVisibility( View.GONE );
                divider.setVisibility( View.GONE );

                // An account without its own unit falls back to the user's default currency.
                unit = account.unit;
                if ( unit == null ) unit = currentSettings().getCurrency();
                
                accountType = account.typeId;
                
                excludeLayout.setVisibility( View.VISIBLE );
                // The exclude row is shown but its switch stays hidden. Only privilege 1 makes the
                // switch visible further down.
                excludeSwitch.setVisibility( View.GONE );
                // The switch uses a click listener, so this programmatic setChecked, like the
                // revert in toggleExcludeFromSummary, sends no request.
                excludeSwitch.setChecked( account.excludeFromTotal );
                excludeSwitch.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        // onClick runs after the switch has already toggled, so this logs the
                        // feature event when the switch ends up unchecked.
                        if ( !excludeSwitch.isChecked() )
                        {
                            logEvent( "Feature", "feature:account-exclude-summary" );
                        }
                        toggleExcludeFromSummary();
                        
                        logEvent( "AccountProfile",
                                  "action:exclude-from-summary"
                                );
                    }//onClick
                } );
                
                // Privilege 1 gets the save button, the share list, and the exclude, archive and
                // delete controls. Privileges 2 and 3 get read-only fields, the reverse switch,
                // and the shared-by details with an unshare button.
                switch ( account.privilege )
                {
                    case 1:
                    {
                        // An archived account (deleted true) keeps its save button and share
                        // section hidden and gets read-only name and note fields. Archive, delete
                        // and exclude stay available.
                        if ( !account.deleted )
                        {
                            saveButton.setVisibility( View.VISIBLE );
                            shareLayout.setVisibility( View.VISIBLE );
                            populateShares();
                            shareButton.setOnClickListener( new View.OnClickListener()
                            {
                                @Override
                                public void onClick( View v )
                                {
                                    shareAccount();
                                    logEvent( "AccountProfile", "action:share" );
                                    logEvent( "Feature", "feature:account-share" );
                                }//onClick

                            });
                        }
                        else
                        {
                            nameField.setEnabled( false );
                            noteField.setEnabled( false );
                        }
                        
                        excludeSwitch.setVisibility( View.VISIBLE );
                        
                        // The one archive button serves both directions, so its label follows the
                        // current archived state.
                        archiveButton.setText( account.deleted ? strUnarchive : strArchive );
                        archiveButton.setVisibility( View.VISIBLE );
                        
                        deleteButton.setVisibility( View.VISIBLE );
                        deleteButton.setOnClickListener( new View.OnClickListener()
                        {
                            @Override
                            public void onClick( View v )
                            {
                                showAccountMenu();
                                
                                logEvent( "AccountProfile",
                                          "action:delete"
                                        );
                                logEvent( "Feature", "feature:account-delete" );
                            }//onClick
                        } );
                        
                        archiveButton.setOnClickListener( new View.OnClickListener()
                        {
                            @Override
                            public void onClick( View v )
                            {
                                // The feature event is logged only when archiving, not when
                                // restoring. archiveAccount works out the direction itself.
                                if ( !account.deleted )
                                {
                                    logEvent( "Feature", "feature:account-archive" );
                                }
                                
                                archiveAccount();
                                logEvent( "AccountProfile",
                                          "action:archive"
                                        );
                            }//onClick
                        } );
                        break;
                    }
                    case 2:
                    case 3:
                    {
                        // Shows the stored reverse state. Like the exclude switch, it is wired
                        // with a click listener, so this call sends nothing.
                        reverseSwitch.setChecked( account.reversedShare );
                        nameField.setEnabled( false );
                        noteField.setEnabled( false );
                        
                        divider.setVisibility( View.VISIBLE );
                        reverseLayout.setVisibility( View.VISIBLE );
                        reverseSwitch.setOnClickListener( new View.OnClickListener()
                        {
                            @Override
                            public void onClick( View v )
                            {
                                if ( !reverseSwitch.isChecked() )
                                {
                                    logEvent( "Feature", "feature:account-reverse" );
                                }
                                toggleReverse();
                                logEvent( "AccountProfile", "action:reverse" );
                            }//onClick
                        } );
                        
                        // When sharedBy is null, the labels keep their layout text and the unshare
                        // button gets no listener.
                        Contact sby = account.sharedBy;
                        if ( sby != null )
                        {
                            sharedWithLabel.setText( resolveFormattedString( strSharedBy, 
                                    sby.getDisplayName() ) );
                            sharedByLabel.setText( account.sharedBy.getPrimaryMsisdn() );
                            final String smsid = account.sharedBy.getPrimaryMsisdn();
                            unshareButton.setOnClickListener( new View.OnClickListener()
                            {
                                @Override
                                public void onClick( View v )
                                {
                                    confirmUnshare();
                                    logEvent( "AccountProfile",
                                              "action:unshare-with-me"
                                            );
                                    logEvent( "Feature", "feature:account-unshare-with-me" );
                                }//onClick
                            } );
                        }
                    }
                }
            }
        }
        else
        {
            // A new account has no creation date, starts with the default currency and gets the
            // new-account title.
            dateLabel.setVisibility( View.GONE );
            unit = currentSettings().getCurrency();
            titleLabel.setText( strNewAccount );
        }
        
        
        // Type 6 may need a unit list loaded first. The label shows the current unit at once,
        // and loadUnit refreshes it again if a list is fetched.
        updateCurrencyLabel();
        if ( accountType == 6 )
        {
            loadUnit();
        }
        updateTypeIcon();
    }
    
    
    /**
     * Sets the type button text and the toolbar icon from accountType. -1 and unknown ids fall
     * back to the cash icon, and Account.typeLabel is still called with that id.
     */
    private void updateTypeIcon()
    {   
        typeButton.setText( Account.typeLabel( accountType, true ) );
        
        switch ( accountType )
        {
            case 1:
            {
                setToolbarIcon( imgAccountCash );
                break;
            }
            case 2:
            {
                setToolbarIcon( imgAccountPersonal );
                break;
            }
            case 3:
            {
                setToolbarIcon( imgAccountBank );
                break;
            }
            case 4:
            {
                setToolbarIcon( imgAccountCredit );
                break;
            }
            case 5:
            {
                setToolbarIcon( imgAccountSpacer );
                break;
            }
            case 6:
            {
                setToolbarIcon( imgAccountPortfolio );
                break;
            }
            case 7:
            {
                setToolbarIcon( imgAccountItBenim );
                break;
            }
            default:            
                setToolbarIcon( imgAccountCash );
        }
    }
    
    
    /**
     * The first row shows the symbol, or the name when the symbol is empty, and the second row
     * shows a code. For example, a unit with no symbol, currencyName "Gold" and no symbolGlobal
     * shows "Gold" on both rows.
     */
    private void updateCurrencyLabel()
    {
        // Update the text on the currency button.
        if ( unit != null )
        {
            // first row, we display either the symbol or the currency
            // name of the asset...
            if ( isEmpty( unit.symbol ) )
            {
                // there is no symbol...
                unitNameLabel.setText( unit.currencyName );
            }
            else
            {
                unitNameLabel.setText( unit.symbol );
            }
            
            // second row shows the iso code, TRY of the default
            // currency is shown as TL...
            String iso = unit.symbolGlobal;
            // When there is no global code, the currency name stands in for it on the second row.
            if ( isEmpty( iso ) )
            {
                iso = unit.currencyName;
            }
            
            if ( "TRY".equals( iso ) )
            {
                // Only the user's default currency itself becomes "TL". A different unit that also
                // reports TRY keeps "TRY", because the ids are compared, not the codes.
                if ( currentSettings().getCurrency().currencyId == unit.currencyId )
                {
                    iso = "TL";
                }
            }
            currencyCodeLabel.setText( iso );
        }
        else currencyCodeLabel.setText( "??" );
    }
    
    
    /**
     * Looks up its views on every call and shows one of three states. An existing contact shows
     * the info section. A new type 2 or 7 account without a contact shows the pick button.
     * Anything else hides both sections. It is re-run after type changes (refreshAll), after
     * loading, and after picking or removing a contact.
     */
    private void updateContactSection()
    {
        View openSection = findViewById( ResourceIds.contactOpenSection );
        Button openButton = (Button) findViewById( ResourceIds.contactPickButton );
        View closeSection = findViewById( ResourceIds.contactCloseSection );
        VContactInfo c2i = (VContactInfo) findViewById( ResourceIds.contactInfo );
        
        final Contact2 contact = resolveContact();
        if ( contact == null )
        {
            closeSection.setVisibility( View.GONE );
            
            // there is no contact to pair with this account...
            if ( isNewAccount() )
            {
                // Only types 2 and 7 offer contact pairing, which matches the possibleNewContact
                // check in saveAccount.
                switch ( accountType )
                {
                    case 2:
                    case 7:
                    {
                        openSection.setVisibility( View.VISIBLE );
                        openButton.setOnClickListener( new View.OnClickListener()
                        {
                            @Override
                            public void onClick( View v )
                            {
                                pickContact();
                                
                                logEvent( "AccountProfile",
                                          "action:pick-from-contacts"
                                        );
                            }//onClick
                        } );
                        break;
                    }
                    default:
                    {
                        // there is no possibility for adding a contact to this account.
                        openSection.setVisibility( View.GONE );
                    }
                }
            }
            else
            {
                openSection.setVisibility( View.GONE );
            }
        }
        else
        {   
            openSection.setVisibility( View.GONE );
            closeSection.setVisibility( View.VISIBLE );
            c2i.getArrow().setColorFilter( colorOf( colorTextAlt ) );
            // The listener's actions depend on the mode. A new account allows removing the
            // contact, and an existing one allows opening the contact screen.
            c2i.bind( contact, isNewAccount() == false, new VContactInfo.ContactInfoListener()
            {
                @Override
                public void onPrimaryClick()
                {
                    // For a new account the contact is not saved yet, so the primary click does
                    // nothing.
                    if ( isNewAccount() ) return;
                    // here we view the contact for this account.
                    ACContact.startContactActivity( contact, ACAccountProfile.this, false,
                            "account-profile" );
                    
                }//onPrimaryClick
                
                @Override
                public void onRemoveClick()
                {
                    // Removal applies only to a new account. Clearing selectedContact and
                    // redrawing brings the pick button back for types 2 and 7.
                    if ( isNewAccount() )
                    {
                        selectedContact = null;
                        updateContactSection();
                        
                        logEvent( "AccountProfile",
                                  "action:pick-from-contacts"
                                );
                    }
                }//onRemoveClick
            } );
        }
    }
    
    
    /**
     * Opens the registration screen when the session is not confirmed, and does nothing otherwise.
     * createAccount calls it when the failure falls in the second set of response types.
     */
    private void promptRegister()
    {
        if ( !isConfirmed() )
        {
            logEvent( "AccountProfile", "action:show-register" );
            ACRegister.startForPurpose( this, true, "accountprofile",
                    new Callback()
            {
                @Override
                public void onResult( Object result )
                {
                    handleResult( (ACRegister.RegisterArgs) result );
                }
                
                protected void handleResult( final ACRegister.RegisterArgs result )
                {
                    if ( result != null && result.resultOk )
                    {
                        isConfirmed();
                    }
                }
            } );
        }
    }
    
    
    /**
     * List the contacts this account is shared with...
     */
    private void populateShares()
    {
        // Rebuilds one row per sharedTo entry. removeAllViews first keeps repeated calls, such as
        // after loadAccount reloads a new share, from adding duplicate rows.
        LinearLayout holder = 
                (LinearLayout) findViewById( ResourceIds.shareHolder );
        
        holder.removeAllViews();
        
        // A null or empty sharedTo leaves the holder empty and does not touch checkStates.
        if ( account.sharedTo != null && account.sharedTo.size() > 0 )
        {
            checkStates = new ArrayList();
            for ( int ii=0; ii<account.sharedTo.size(); ii++ )
            {
                final SharedContact shared = 
                        (SharedContact) account.sharedTo.get( ii );
                // Every listed contact starts as shared, so the first tap on its check button
                // unshares it.
                checkStates.add( true );
                View item = getLayoutInflater().inflate( LayoutIds.itemSharedContact, 
                        holder, false );
                
                TextView name = (TextView) item.findViewById(         
                        ResourceIds.shareTitle );
                name.setText( shared.getDisplayName() );
                
                TextView note = (TextView) item.findViewById( 
                        ResourceIds.shareBookName );
                note.setText( shared.bookName );
                
                final ImageButton button =
                        (ImageButton) item.findViewById( 
                                ResourceIds.shareCheckButton );
                button.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        if ( busy ) return;
                        // The index is looked up when the tap happens, by searching sharedTo for
                        // this row's contact. If the contact is not found, it is treated as
                        // shared.
                        int indx = account.sharedTo.indexOf( shared );
                        boolean bulletState = 
                            indx > -1 ?
                                (Boolean) checkStates.get( indx )
                                :
                                    true;
                        
                        busy = true;
                        if ( bulletState )
                        {
                            // Unshares with this row's contact by its primary number. On success
                            // the row is dimmed instead of removed, so it can be shared again.
                            getStorage().unshareAccount( 
                                    accountId,
                                    shared.getPrimaryMsisdn(), 
                                    new Callback()
                            {
                                @Override
                                public void onResult( Object result )
                                {
                                    handleResult( (ApiResponse) result );
                                }
                                
                                protected void handleResult( final ApiResponse rsp )
                                {
                                    busy = false;
                                    runOnUiThread( new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // The success branch runs when isSuccess()
                                            // returns true. In that case the cache is cleared, the
                                            // row is dimmed and the row state flips to false.
                                            if ( rsp != null && rsp.isSuccess() )
                                            {
                                                appState().getPeriod().resetFlags();
                                                dirty = true;
                                                button.setImageResource( imgPeopleChkDim );
                                                button.setColorFilter( 
                                                  colorOf( colorMainBgDisabled ) 
                                                );
                                                checkStates.set( indx, false );
                                            }
                                            else
                                            {
                                                showError( rsp, "AccountProfile" );
                                            }
                                        }//run
                                    } );
                                }//handleResult
                            } );
                            logEvent( "AccountProfile", "action:unshare" );
                        }
                        else
                        {
                            // Re-sharing sends the contact's stored flags, so the editor or viewer
                            // level it had before is kept.
                            getStorage().shareAccount( 
                                accountId,
                                shared.props.flags,
                                shared.getPrimaryMsisdn(), 
                                new Callback()
                            {
                                @Override
                                public void onResult( Object result )
                                {
                                    handleResult( (ApiResponse) result );
                                }
                                
                                protected void handleResult( final ApiResponse rsp )
                                {
                                    busy = false;
                                    runOnUiThread( new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if ( rsp != null && rsp.isSuccess() )
                                            {
                                                appState().getPeriod().resetFlags();
                                                dirty = true;
                                                button.setImageResource( imgPeopleChk );
                                                button.setColorFilter( 
                                                  colorOf( colorMainBgTexts ) 
                                                );
                                                checkStates.set( indx, true );
                                            }
                                            else
                                            {
                                                showError( rsp, "AccountProfile" );
                                            }
                                        }//run
                                    } );
                                }//handleResult
                            } );
                            logEvent( "AccountProfile", "action:share" );
                        }
                    }//onClick
                } );
                
                // This button shows the contact's share level (editor or viewer) and switches it
                // through changeShareType.
                final Button typeLabel = (Button) item.findViewById( ResourceIds.shareTypeButton );
                updateShareButtonText( typeLabel, shared );
                typeLabel.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        changeShareType( typeLabel, shared );
                    }//onClick
                } );
                
                holder.addView( item );
            }
        }
    }
    
    
    /**
     * Remove the share of the current account with this user...
     */
    private void deleteAccount()
    {
        // Sends a null number, unlike populateShares, which passes a contact's number.
        // confirmUnshare calls this for accounts shared with the user. Success finishes with
        // deleted so the caller can drop the account.
        getStorage().unshareAccount( 
                accountId,
                null,
                new Callback()
        {
            @Override
            public void onResult( Object result )
            {
                handleResult( (ApiResponse) result );
            }
            
            protected void handleResult( final ApiResponse rsp )
            {
                busy = false;
                runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if ( rsp != null && rsp.isSuccess() )
                        {
                            finishWithResult( ActivityStatus.deleted );
                        }
                        else
                        {
                            showError( rsp, "AccountProfile" );
                        }
                    }//run()
                } );
            }//handleResult()
        });
    }
    
    
    /**
     * Create an account with the given information. The passed
     * information should have passed the validation before being
     * used.
     */
    private void createAccount( String name, int unitId, int contactId )
    {
        // Adds the account to the current book with the note text, the chosen unit and type, and a
        // contact id, where -1 means no contact. The analytics event below is logged as soon as
        // the request is queued, before any result arrives.
        getStorage().addAccount( appState().getBookId(),
                name,
                ( "" + noteField.getText() ),
                unitId,
                accountType,
                contactId,
                new Callback()
        {
            @Override
            public void onResult( Object result )
            {
                handleResult( (Account) result );
            }


            public void handleResult( Account acc )
            {
                // The progress bar is hidden before the result is examined, so the user can retry
                // after a failure.
                setProgressVisible( false );
                // acc is dereferenced without a null check. When isSuccess() is true, the
                // branch clears the cache and finishes with newlyCreated.
                if ( acc.isSuccess() )
                {
                    // clear map state because we have made a change to 
                    // accounts data...
                    appState().getPeriod().resetFlags();
                    
                    runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Hands the created account back to the caller through
                            // currentParam.data before finishing.
                            if ( currentParam != null )
                            {
                                currentParam.setData( acc );
                            }
                            
                            finishWithResult( ActivityStatus.newlyCreated );
                        }
                    } );
                }
                else
                {
                    // On failure, the first set of response types opens the pro screen with
                    // the error code as the suffix, and the second set prompts registration. Anything
                    // else shows the error.
                    if ( isTypeInFirstSet( acc ) )
                    {
                        openProFeature( ACAccountProfile.this, "more_account",
                            "more-account-requires-pro",
                            getLocalizedSuffix( ACAccountProfile.this, ("" + acc.errorCode), true ) );
                    }
                    else if ( isTypeInSecondSet( acc ) )
                    {
                        promptRegister();
                    }
                    else showError( acc, "AccountProfile" );
                }
            }
        } );
        // For example, with default currency id 1, unitId 5 and type 3, this logs
        // "unit:different". Type 6 always logs "default", and so does a missing default currency.
        logEvent( "AccountProfile", "action:add-new",
                  "unit:" + (
                    ( currentSettings().getCurrency() != null &&
                      currentSettings().getCurrency().currencyId != unitId ) 
                      && accountType != 6 ?
                        "different" 
                        : 
                          "default" 
                  ),
                  "type:" + accountType,
                  "new-source:" + ( isEmpty( newSource ) ? "none" : newSource ),
                  "new-have-contact:" + ( contactId > 0 ? "yes" : "no" )
                );
    }
    
    
    /**
     * Flips the archive state. An active account sends true (archive) and an archived one sends
     * false (restore). Both directions finish with the deleted status on success.
     */
    private void archiveAccount()
    {
        if ( busy ) return;
        busy = true;
        
        final boolean isDeleted = account.deleted;
        getStorage().archiveAccount( accountId, 
                isDeleted == false, 
                new Callback()
        {
            @Override
            public void onResult(Object result)
            {
                handleResult( (ApiResponse) result );
            }
            
            protected void handleResult( final ApiResponse rsp )
            {
                busy = false;
                runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if ( rsp != null && rsp.isSuccess() )
                        {
                            finishWithResult( ActivityStatus.deleted );
                        }
                        else
                        {
                            showError( rsp, "AccountProfile" );
                        }
                    }
                });
            }
        });
    }
    
    
    /**
     * Cancel the edit if it is on an existing account, 
     * otherwise, the whole activity form will be cancelled.
     */
    private void cancelEdit()
    {
        // For example, on a new form opened with no preset type, the list is showing with
        // accountType -1, so closing it finishes the screen as canceled. Once a type has been
        // picked, closing a reopened list only hides it and shows save again.
        if ( this.accountId < 0 && this.accountType == -1 )
        {
            finishWithResult( ActivityStatus.canceled );
        }
        else
        {
            saveButton.setVisibility( View.VISIBLE );
            this.typeListLayout.setVisibility( View.GONE );
        }
        
        logEvent( "AccountProfile", "action:cancel" );
    }
    
    
    /**
     * Toggles a recipient between level 3 (viewer) and level 2 (editor). Any other stored level
     * becomes 3. Moving to 2 needs the special plan, and without it the more-features screen opens
     * and no request is sent. The local flags change only after the server succeeds.
     */
    private void changeShareType( final Button button, final SharedContact shared )
    {
        if ( this.busy ) return;
        
        final int newType = shared.props.flags == 3 ? 2 : 3;
        if   ( newType == 2 && 
              !isSpecialPlan() 
            )
        {
            openMoreFeatures( this, "share type", "" );
        }
        else
        {
            this.busy = true;
            getStorage().shareAccount( accountId,
                    newType,
                    shared.getPrimaryMsisdn(),
                    new Callback()
            {
                @Override
                public void onResult( Object result )
                {
                    handleResult( (ApiResponse) result );
                }
                
                protected void handleResult( final ApiResponse rsp )
                {
                    busy = false;
                    runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if ( rsp != null && rsp.isSuccess() )
                            {
                                shared.props.flags = newType;
                                updateShareButtonText( button, shared );
                            }
                            else
                            {
                                showError( rsp, "AccountProfile" );
                            }
                        }
                    } );
                }
            } );
            
            logEvent( "AccountProfile", "action:change-share" );
        }
    }
    
    
    /**
     * Only type 6 uses this. When the unit is missing or is a currency, the unit list is fetched
     * and its first entry becomes the unit. For example, a new type 6 account starting on the
     * default currency switches to the first listed unit. An empty or failed fetch keeps the
     * current unit.
     */
    private void loadUnit()
    {
        if ( accountType == 6 )
        {
            if ( unit == null || unit.isCurrency )
            {
                appState().fetchUnits( new Callback()
                {
                    @Override
                    public void onResult( Object result )
                    {
                        handleResult( (CurrencyUnits) result );
                    }
                    
                    protected void handleResult( final CurrencyUnits rsp )
                    {
                        runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if ( rsp != null && rsp.isSuccess() )
                                {
                                    if ( rsp.units != null && rsp.units.size() > 0 )
                                    {
                                        unit = (CurrencyInfo) rsp.units.get( 0 );
                                        updateCurrencyLabel();
                                    }
                                }
                            }//run
                        } );
                    }//handleResult
                } );
            }
        }
    }
    
    
    /**
     * Flag 2 (write) shows the editor label and flag 3 (read) the viewer label. Any other flag
     * shows "??". Null arguments or null props leave the button unchanged.
     */
    private void updateShareButtonText( 
                final Button button, 
                final SharedContact shared )
    {
        // When the arguments or props are null, the method returns without touching the button.
        if ( button != null && shared != null && shared.props != null )
        {
            switch ( shared.props.flags )
            {
                case 2:
                {
                    button.setText( strShareEditor );
                    break;
                }
                case 3:
                {
                    button.setText( strShareViewer );
                    break;
                }
                default:
                    button.setText( "??" );
            }
        }
    }
    
    
    /**
     * Show the passed account's operation menu form for editing data.
     */
    private void showAccountMenu()
    {
        // The archive entry appears only for an account that is not archived. The delete entry
        // calls setArchived(false), which sends the storage deleteAccount request for this
        // account's id.
        DialogBuilder menu = DialogBuilder.create( this, account.name, 
                resolveString( strAccountMenu ) );
        boolean isDeleted = account.deleted;
        if ( !isDeleted )
        {
            menu.addButton( strArchive, imgArchive, new ListDialogView.ItemAction()
            {
                @Override
                public void run()
                {
                    archiveAccount();
                }
            } );
        }
        
        menu.addButton( strDelete, imgDelete, new ListDialogView.ItemAction()
        {
            @Override
            public void run()
            {
                setArchived( false );
            }
        } ).dismiss().show();
    }
    
    
    private void confirmUnshare()
    {
        // Asks before removing a share made to the user. Only the unshare entry calls
        // deleteAccount, and the close button does nothing further.
        DialogBuilder.create( this, 
                account.name, resolveString( strUnshareConfirm ) )
                .addButton( strUnshare, imgDelete, 
                        new ListDialogView.ItemAction()
        {
            @Override
            public void run()
            {
                deleteAccount();
            }//run()
        } ).addCloseButton().show();
    }
    
    
    /**
     * Guarded by the progress bar rather than busy, and does nothing when no account is loaded.
     * The period flags and the book dirty flag are set before the request, so they stay set even
     * if it fails. On success the deleted status goes straight into currentParam.
     */
    private void setArchived( boolean isDeleted )
    {
        if ( !isProgressShowing() )
        {
            if ( account == null )
            {
                return;
            }
            setProgressVisible( true );
            appState().getPeriod().resetFlags();
            appState().getPeriod().sessionFlags.bookDirty = true;
            appState().getPeriod().sessionFlags.bookDirty = true;
            getStorage().deleteAccount( account.id, 
                    isDeleted, new Callback()
            {
                @Override
                public void onResult( Object result )
                {
                    handleResult( (Account) result );
                }
                
                protected void handleResult( final Account result )
                {
                    setProgressVisible( false );
                    if ( result.isSuccess() )
                    {
                        runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                currentParam.status = ActivityStatus.deleted;
                                finishWithResult( currentParam );
                            }//run()
                        });
                    }
                    else showError( result, "AccountProfile" );
                }
            }
            );
        }//if
    }//setArchived()
    
    
    /**
     * Sends the switch's state as it stands after the click toggled it. On failure the switch is
     * flipped back, so it matches the server again.
     */
    private void toggleExcludeFromSummary() 
    {
        if ( busy ) return;
        
        busy = true;
        getStorage().excludeAccount( accountId, 
                excludeSwitch.isChecked(),
                new Callback()
        {
            @Override
            public void onResult(Object result)
            {
                handleResult( (Account) result );
            }
            
            protected void handleResult( final Account rsp )
            {
                busy = false;
                runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if ( rsp != null && rsp.isSuccess() )
                        {
                            appState().getPeriod().resetFlags();
                        }
                        else
                        {
                            excludeSwitch.setChecked( !excludeSwitch.isChecked() );
                            showError( rsp, "AccountProfile" );
                        }
                    }//run()
                });
            }//handleResult
        });
    }
    
    
    /**
     * Finish this activity with the given status.
     */
    private void finishWithResult( ActivityStatus status )
    {
        // Created, deleted and updated results reset the period flags and mark the book dirty, so
        // that data is reloaded. canceled and none leave them untouched. The status is stored in
        // currentParam when present, and the BaseActivity overload then finishes with that
        // parameter.
        switch ( status )
        {
            case newlyCreated:
            case deleted:
            case updated:
            {
                appState().getPeriod().resetFlags();
                appState().getPeriod().sessionFlags.bookDirty = true;
            }
        }
        
        if ( currentParam != null )
        {
            currentParam.status = status;
        }
        
        finishWithResult( currentParam );
    }
    
    
    /**
     * An existing account pairs with the first entry of its contacts list. A new account uses
     * selectedContact.
     */
    private Contact2 resolveContact()
    {
        if ( isNewAccount() )
        {
            // The user is asked for a selection of a contact, with a callback.
            return selectedContact;
        }
        else
        {
            // There are possible contact-account pairs in the editing account.
            if ( account != null && sizeOf( account.contacts ) > 0 )
            {
                // we have a pair with a contact...
                return (Contact2) account.contacts.get( 0 );
            }
            else return null;
        }
    }
    
    
    /**
     * For example, with restrictedTypes {4, 5}, type 3 returns false even when the user may access
     * it. Without restrictions, only the access check applies.
     */
    private boolean isTypeAllowed( int type )
    {
        // first check if user has access to this type.
        if ( !currentSettings().share.canAccessAccountType( type ) )
        {
            return false;
        }
        
        // now check if this activity instance is configured to show only certain
        // types...
        if ( lengthOf( restrictedTypes ) > 0 )
        {
            for ( int i : restrictedTypes )
            {
                if ( type == i )
                {
                    // the current account type is in the list...
                    return true;
                }
            }//for
            
            // no, not in the list...
            return false;
        }
        else return true;
    }
    
    
    /**
     * @return <code>true</code> if no existing account is edited,
     * <code>false</code> otherwise.
     */
    private boolean isNewAccount()
    {
        // An id passed without an Account object still counts as an existing account, even before
        // loadAccount completes.
        return ( account == null && accountId < 0 );
    }
    
    
    /**
     * Fetches the account by id. Does nothing while the progress bar is showing. onCreate calls it
     * in edit mode, and shareAccount calls it again after a successful share. On success it stores
     * the account and redraws the form and the contact section on the UI thread.
     */
    private void loadAccount()
    {
        if ( isProgressShowing() ) return;
        
        setProgressVisible( true );
        getStorage().getAccountById( accountId, new Callback()
        {
            @Override
            public void onResult( Object result )
            {
                handleResult( (Account) result );
            }
            
            protected void handleResult( final Account result )
            {
                setProgressVisible( false );
                if ( result != null && result.isSuccess()  )
                {
                    account = result;
                    runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showAccount();
                            updateContactSection();
                        }
                    } );
                }
                else
                {
                    logEvent( "AccountProfile", "log:load-failed" );
                    showError( result, "AccountProfile" );
                }
            }//handleResult
        } );
    }
    
    
    /**
     * Picks an ordered id list by plan size and keeps only the ids that isTypeAllowed accepts.
     * Home offers neither 6 nor 7, MegaPlus adds 7, and every other plan offers all seven. For
     * example, on Home with restrictedTypes {3}, the result is {3} if that type is accessible.
     */
    private void initAvailableTypes()
    {
        int[] allowedTypes = null;
        switch ( currentSettings().planSize )
        {
            case Home:
            {
                allowedTypes = new int[]{ 2, 4, 5, 3, 1 };
                break;
            }
            case MegaPlus:
            {
                allowedTypes = new int[]{ 2, 7, 4, 5, 3, 1 };
                break;
            }
            default:
            {
                allowedTypes = new int[]{ 2, 4, 5, 6, 7, 3, 1 };
                break;
            }
        }
        
        // The accepted ids are collected in order first, then copied into the int array the
        // adapter reads.
        ArrayList logins = new ArrayList();
        
        for ( int id : allowedTypes )
        {
            if ( isTypeAllowed( id ) )
            {
                logins.add( id );
            }
        }
        
        // When no id passes the filter, availableTypes becomes empty and the type list shows no
        // rows.
        if ( sizeOf( logins ) > 0 )
        {
            availableTypes = new int[ sizeOf( logins ) ];
            for ( int i=0; i<logins.size(); i++ )
            {
                availableTypes[ i ] = (Integer) logins.get( i );
            }
        }
        else
        {
            availableTypes = new int[ 0 ];
        }
    }
    
    
    /**
     * Handle the back button press. Closes the type list when it
     * is open, otherwise finishes, reporting an update when data
     * has changed.
     */
    private void handleBack()
    {
        // When the list is open, cancelEdit may itself finish the screen, for a new form with no
        // type chosen.
        if ( typeListLayout.getVisibility() == View.VISIBLE )
        {
            // the type list is open, close it...
            cancelEdit();
        }
        else
        {
            if ( dirty )
            {
                finishWithResult( ActivityStatus.updated );
            }
            else
            {
                finishWithResult( ActivityStatus.none );
            }
        }
    }
    
    
    /**
     * Display the account type list.
     */
    private void showTypeList()
    {
        // hide the keyboard...
        hideCurrentKeyboard();
        
        // Callers control when this opens. The type button blocks it when the type is forced or
        // not yet chosen.
        this.typeListLayout.setVisibility( View.VISIBLE );
        logEvent( "AccountProfile", "action:show-account-type" );
    }
    
    
    /**
     * Open the unit picker by showing the unit lookup form.
     */
    private void openUnitPicker()
    {
        // Only an existing account's stored unit is preselected, so a unit picked earlier for a
        // new account is not. For type 6 the picker is limited to units.
        Intent i = new Intent( this, ACUnits.class );
        final ACUnits.SavedState param = new ACUnits.SavedState();
        if ( account != null && account.unit != null )
        {
            // the last selection...
            param.selectedId = account.unit.currencyId;
        }
        if ( accountType == 6 )
        {
            // only units can be picked for this account type...
            param.filterMode = ACUnits.FilterMode.Unit;
        }
        
        launchForResult( i, param, new ParamResultListener()
        {
            @Override
            public void onResult( ActivityResult result, Intent data, 
                    ActivityHolder holder )
            {
                // Only an OK result that carries a CurrencyInfo replaces the unit. Any other
                // result leaves it unchanged.
                if ( result.getResultCode() == RESULT_OK )
                {
                    ApiResponse rsp = ActivityHolder.dataOf( holder );
                    if ( rsp instanceof CurrencyInfo )
                    {
                        unit = (CurrencyInfo) rsp;
                        runOnUiThread( new Runnable()
                        {
                            public void run()
                            {
                                updateCurrencyLabel();
                            }//run()
                            
                        });
                    }
                }
            }//onResult
        } );
    }
    
    
    /**
     * Pick a contact from the contact list.
     */
    private void pickContact()
    {
        // A null result, meaning no contact came back, is ignored. The contact's full name fills
        // the name field only when the field is empty, so a name the user typed is kept.
        ACContacts.pickContact( this, 
                currentSettings(), 
                "note-select-contact", 
                new Callback()
        {

            @Override
            public void onResult( Object result )
            {
                handleResult( (Contact2) result );
            }
            
            protected void handleResult( final Contact2 result )
            {
                if ( result != null )
                {
                    selectedContact = result;
                    if ( !isEmpty( selectedContact.getFullName() ) )
                    {
                        // set the name of the account with the name of
                        // the contact, if name input field is empty...
                        String name = nameField.getText() + "";
                        if ( isEmpty( name ) )
                        {
                            nameField.setText( selectedContact.getFullName() );
                        }
                    }
                    updateContactSection();
                }
            }
        } );
        Analytics.logEventWithParams( 
            "NoteForm", 
            "action:select-targetuser" );
    }
    
    
    /**
     * Refreshes the unit, the type icon and the contact section.
     */
    private void refreshAll()
    {
        // Run after the account type changes. The unit may need reloading for type 6, and the
        // contact section depends on the type.
        loadUnit();
        updateTypeIcon();
        updateContactSection();
    }
    
    
    /**
     * Share the current edited account with other users.
     */
    private void shareAccount()
    {
        if ( this.account == null )
        {
            return;
        }
        
        // Opens the share flow for the loaded account and does nothing when none is loaded. On
        // success the account is reloaded so populateShares lists the new recipient, and dirty
        // makes back report an update. A null result is ignored.
        ACContacts.shareProfile( this, currentSettings(), account, new Callback()
        {
            @Override
            public void onResult( Object result )
            {
                handleResult( (ApiResponse) result );
            }//onResult
            
            
            protected void handleResult( final ApiResponse result )
            {
                if ( result != null )
                {
                    if ( result.isSuccess() )
                    {
                        dirty = true;
                        loadAccount();
                    }
                    else
                    {
                        showError( result, "share-account" );
                    }
                }
            }//handleResult()
        } );
    }



    @Override
    protected void onCreate( Bundle state )
    {
        super.onCreate( state );
        setContentView( LayoutIds.activityAccountProfile );
        setupToolbar();
        
        applyStatusBarColor( colorStatusBar );

        attachProgressBar( 
            (ProgressBar) findViewById( ResourceIds.progressBar ), 
            false 
        );
        
        String initialName = "";
        // The parameter can carry a full Account (edit it), a bare id (load it later), a message
        // (newSource), a tag (initial name) and ProfileArgs.
        currentParam = readParam();
        if ( currentParam != null )
        {
            if ( currentParam.data != null && currentParam.data instanceof Account )
            {
                // account supplied...
                account = (Account) currentParam.data;
                accountId = account.id;
            }
            
            // The parameter's id is used only when no Account with a positive id was supplied.
            if ( accountId <= 0 )
            {
                // only account id supplied...
                if ( currentParam.id > 0 )
                {
                    accountId = currentParam.id;
                }
            }
            
            this.newSource = currentParam.message;
            
            ProfileArgs pArgs = ActivityHolder.asProfileArgs( currentParam );
            if ( pArgs != null )
            {
                this.restrictedTypes = pArgs.allowedTypes;
                // For example, allowedTypes {4} presets type 4, so the type list is skipped below.
                if ( lengthOf( restrictedTypes ) == 1 )
                {
                    // account type must be from the given list...
                    accountType = restrictedTypes[ 0 ];
                }
                
                this.selectedContact = pArgs.contact;
                this.forceTypeSelect = pArgs.forceTypeSelect;
            }
            
            if ( !isEmpty( currentParam.tag ) )
            {
                initialName = currentParam.tag;
            }
        }
        
        titleLabel = (TextView) findViewById( ResourceIds.titleText );
        saveButton = (Button) findViewById( ResourceIds.saveButton );
        typeIcon = (ImageView) findViewById( ResourceIds.toolbarIcon );
        typeListView = (ListView) findViewById( ResourceIds.typeList );
        // The adapter is attached here, and initAvailableTypes fills availableTypes further down,
        // before the list is first drawn.
        accountTypeAdapter = new AccountTypeAdapter();
        typeListView.setAdapter( accountTypeAdapter );
        nameField = (EditText) findViewById( ResourceIds.nameInput );
        noteLabel = (TextView) findViewById( ResourceIds.noteLabel );
        noteField = (EditText) findViewById( ResourceIds.noteInput );
        unitButton = (Button) findViewById( ResourceIds.unitButton );
        unitNameLabel = (TextView) findViewById( ResourceIds.unitName );
        currencyCodeLabel = (TextView) findViewById( ResourceIds.currencyCode );
        dateLabel = (TextView) findViewById( ResourceIds.creationDate );
        excludeLayout = (LinearLayout) findViewById( ResourceIds.excludeLayout );
        reverseLayout = (LinearLayout) findViewById( ResourceIds.reverseLayout );
        shareLayout = (LinearLayout) findViewById( ResourceIds.shareLayout );
        divider = findViewById( ResourceIds.divider );
        typeButton = (Button) findViewById( ResourceIds.typeButton );
        detailsLayout = (LinearLayout) findViewById( ResourceIds.detailsLayout );
        typeSection = (LinearLayout) findViewById( ResourceIds.typeSection );
        deleteButton = (Button) findViewById( ResourceIds.deleteButton );
        archiveButton = (Button) findViewById( ResourceIds.archiveButton );
        unshareButton = (Button) findViewById( ResourceIds.unshareButton );
        sharedWithLabel = (TextView) findViewById( ResourceIds.sharedWithLabel );
        sharedByLabel = (TextView) findViewById( ResourceIds.sharedByLabel );
        shareButton = (Button) findViewById( ResourceIds.shareButton );
        reverseSwitch = (SwitchCompat) findViewById( ResourceIds.reverseSwitch );
        excludeSwitch = (SwitchCompat) findViewById( ResourceIds.excludeSwitch );
        typeListLayout = (RelativeLayout) findViewById( ResourceIds.typeListLayout );
        hintLabel = (TextView) findViewById( ResourceIds.hintLabel );
        closeTypeListButton = (Button) findViewById( ResourceIds.closeTypeListButton );
        
        // The type overlay starts hidden, and the new-account branch below opens it when no type
        // is known yet.
        typeListLayout.setVisibility( View.GONE );
        excludeLayout.setVisibility( View.GONE );
        initAvailableTypes();
        noteLabel.setVisibility( View.GONE );
        
        nameField.setText( initialName );
        // All three watcher methods are empty, so typing has no side effects.
        nameField.addTextChangedListener( new TextWatcher()
        {

            @Override
            public void onTextChanged( CharSequence arg0, int arg1, int arg2, int arg3 )
            {

            }


            @Override
            public void beforeTextChanged( CharSequence arg0, int arg1, int arg2, int arg3 )
            {

            }


            @Override
            public void afterTextChanged( Editable arg0 )
            {                
            }//afterTextChanged
        });
        
        
        closeTypeListButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                cancelEdit();
            }//onClick
        } );
        
        typeButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The list cannot be reopened while the type is forced, or while no type is
                // chosen, which is when the overlay is already showing.
                if ( !forceTypeSelect && accountType > -1 )
                {
                    showTypeList();
                }
            }//onClick
        } );
        
        unitButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                openUnitPicker();
                logEvent( "AccountProfile", "action:show-account-unit" );
            }
        });
        
        saveButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                saveAccount();
            }

        });
        
        // Save stays hidden until a type is picked, a preset type applies, or a loaded privilege 1
        // account that is not archived shows it again.
        saveButton.setVisibility( View.GONE );
        
        initTypeList();
        
        View addProp = findViewById( ResourceIds.addPropSection );
        View addMore = findViewById( ResourceIds.addMoreSection );
        
        // In edit mode the type and unit are locked and the details stay hidden until
        // loadAccount's showAccount reveals them.
        if ( accountId > 0 )
        {
            setTitle( strEditAccount );
            
            detailsLayout.setVisibility( View.GONE );
            typeButton.setEnabled( false );
            typeButton.setTextColor( colorOf( colorMainBgTexts ) );
            unitButton.setEnabled( false );
            
            addProp.setVisibility( View.GONE );
            addMore.setVisibility( View.GONE );
            unitNameLabel.setTextColor( colorOf( colorMainBgTexts ) );
            currencyCodeLabel.setTextColor( colorOf( colorMainBgTexts ) );
            loadAccount();
        }
        else
        {
            setTitle( strNewAccount );

            // A preselected contact with no type defaults to type 2, one of the two types that can
            // be paired with a contact.
            if ( selectedContact != null && accountType == -1 )
            {
                accountType = 2;
            }

            // The list is skipped only when a type is known and there is at most one restriction.
            // For example, restrictions {4, 5} still show the list even if a contact preset type
            // 2.
            if ( accountType != -1 && lengthOf( restrictedTypes ) <= 1 )
            {
                refreshAll();
                saveButton.setVisibility( View.VISIBLE );
                // Forced type 4 or 5 hides the type section and sets its own title and icon. Type
                // 5 and other forced types also disable the type button, and type 4 relies on the
                // forceTypeSelect check in the button's handler.
                if ( forceTypeSelect )
                {
                    // The account type is predefined by the caller...
                    switch ( accountType )
                    {
                        case 4:
                        {
                            typeSection.setVisibility( View.GONE );
                            setTitle( strNewCardAccount );
                            setToolbarIcon( imgAccountCredit );
                            break;
                        }
                        case 5:
                        {
                            typeSection.setVisibility( View.GONE );
                            setTitle( strNewSpacerAccount );
                            setToolbarIcon( imgAccountSpacer );
                            typeButton.setEnabled( false );
                            break;
                        }
                        default:
                            typeButton.setEnabled( false );
                    }//switch
                }
                focusWithKeyboard( nameField );
            }
            else
            {
                showTypeList();
            }
            
            // Runs for every new form, setting the default currency, the title and the icon,
            // whether or not the list is showing.
            showAccount();
        }
        
        // In edit mode the account is usually still loading here, so both contact sections hide
        // until loadAccount calls this again.
        updateContactSection();

        // Back is routed through handleBack, which closes the type list first or finishes with
        // updated or none.
        getOnBackPressedDispatcher().addCallback( this, new OnBackPressedCallback( true )
        {
            @Override
            public void handleOnBackPressed()
            {
                handleBack();
            }
        } );
        
        logScreenName( "AccountProfile" );
    }//onCreate
    
    
    /**
     * A tapped row maps its position through availableTypes, closes the overlay, shows save and
     * refreshes the dependent sections.
     */
    private void initTypeList()
    {
        // list initialization is handled through its adapter...
        ( (ListView) findViewById( ResourceIds.typeList ) ).setOnItemClickListener( 
                new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView<?> arg0,
                                     View arg1,
                                     int position,
                                     long arg3 )
            {
                typeListLayout.setVisibility( View.GONE );
                saveButton.setVisibility( View.VISIBLE );
                accountType = availableTypes[ position ];
                refreshAll();
                
                // request focus
                focusWithKeyboard( nameField );
            }
        });
    }
    
    
    /**
     * Sends the switch's state as it stands after the click. On failure the switch is flipped
     * back, and on success dirty makes back report an update.
     */
    private void toggleReverse()
    {
        if ( busy ) return;
        
        busy = true;
        getStorage().reverseAccount( accountId, 
                reverseSwitch.isChecked(),
                new Callback()
        {
            @Override
            public void onResult(Object result)
            {
                handleResult( (ApiResponse) result );
            }
            
            protected void handleResult( final ApiResponse rsp )
            {
                busy = false;
                runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if ( rsp != null && rsp.isSuccess() )
                        {
                            appState().getPeriod().resetFlags();
                            dirty = true;
                        }
                        else
                        {
                            reverseSwitch.setChecked( !reverseSwitch.isChecked() );
                            showError( rsp, "AccountProfile" );
                        }
                    }//run()
                });
            }//handleResult
        });
    }
    
    
    /**
     * Will save the selected account with the information supplied UI form.
     */
    private void saveAccount()
    {
        // Does nothing while progress shows or when the trimmed name is empty. A loaded account is
        // updated. Otherwise a new one is created, first saving a raw contact when needed. For
        // example, a type 2 account with contact id 12 is created linked to 12, and a contact that
        // has only info is saved first. If that save fails, the account is still created without a
        // contact.
        if ( !isProgressShowing() )
        {
            String name = ( "" + nameField.getText() ).trim();
            if ( isEmpty( name ) ) return;
            
            int unitId = -1;
            if ( unit != null )
            {
                unitId = unit.currencyId;
            }
            
            setProgressVisible( true );

            if ( account != null )
            {
                // Sends accountType too. In edit mode the type button is disabled, so this is the
                // type loaded with the account.
                getStorage().updateAccount( 
                        account.id, 
                        name, 
                        ("" + noteField.getText() ), 
                        unitId,
                        accountType,
                        new Callback()
                {

                    @Override
                    public void onResult( Object result )
                    {
                        handleResult( (Account) result );
                    }
                    
                    protected void handleResult( final Account rsp )
                    {
                        setProgressVisible( false );
                        if ( rsp.isSuccess() )
                        {
                            runOnUiThread( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    finishWithResult( ActivityStatus.updated );
                                }
                            } );
                        }
                        else
                        {
                            logEvent( "AccountProfile", "log:update-failed" );
                            showError( rsp, "AccountProfile" );
                        }
                    }
                } );
                logEvent( "AccountProfile", "action:update" );
            }
            else
            {
                // check if we have to save the associated contact and
                // then save the account data...
                
                boolean possibleNewContact = (
                        accountType == 2 ||
                        accountType == 7
                );
                
                int _contactId = -1;
                
                boolean contactRequired = false;
                if ( possibleNewContact )
                {
                    if ( selectedContact != null )
                    {
                        if ( selectedContact.contactId > 0 )
                        {
                            // we just have to retrieve the contact id to be set
                            // with the account on creation.
                            _contactId = selectedContact.contactId;
                        }
                        else if ( selectedContact.info != null )
                        {
                            contactRequired = true;
                        }
                    }
                }
                
                // The contact save is asynchronous, so createAccount runs from its callback with
                // the unit id captured in a final local.
                if ( contactRequired )
                {
                    final int fUnitId = unitId;
                    ContactManager.saveRawContact( appState().getBookId(), selectedContact.info, 
                            new Callback()
                    {
                        @Override
                        public void onResult( Object result )
                        {
                            handleResult( (Contact2) result );
                        }

                        protected void handleResult( Contact2 contact )
                        {
                            if ( contact.isSuccess() )
                            {
                                createAccount( name, fUnitId, contact.contactId );
                            }
                            else
                            {
                                createAccount( name, fUnitId, -1 );
                                logEvent( "AccountProfile", "log:new-contact-failed" );                            
                            }
                        }//handleResult
                    } );
                }
                else
                {
                    createAccount( name, unitId, _contactId );
                }
            }
        }//if
    }//saveAccount()
}
