/*
 * Shows the user's books in a two-section list and lets them open, configure, share or buy more
 * books. Each resume fetches settings through appState(); on success buildBookItems turns
 * settings.ownShares and settings.sharedShares into bookItems, a flat list of Option rows. The
 * adapter reads bookItems directly for its count and rows, and gives each row one of four view
 * types. Book rows hold only a section number and a position, which getBookAt resolves against the
 * settings lists, so bookItems must be rebuilt whenever those lists change. Button handlers either
 * leave the screen, start other screens, or reload the list after a successful share.
 */
package com.jalralio.accountbook;

import I0.DefterApi;
import androidx.core.graphics.ColorUtils;
import app.model.ApiResponse;
import app.model.Workspace;
import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.MenuIds;
import app.res.ResourceIds;
import app.res.ResourceIds2;
import app.util.AccountSession;
import app.util.AppUtils;
import app.util.Option;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ACBookList extends BaseActivity {
    
    /**
     * Set once in onCreate and used by loadBooks to refresh the list after a fetch.
     */
    private ArrayAdapter bookAdapter = null;
    private ListView listView = null;
    /**
     * Starts empty, so the list shows no rows until the first successful loadBooks replaces it.
     */
    private List bookItems = new ArrayList();
    
    /**
     * Sharing needs a confirmed account, so unconfirmed users are sent to registration instead.
     * The share is not retried after they register.
     */
    private void shareBook( final Workspace book ) {
        if ( book == null ) {
            return;
        }
        
        if ( !AccountSession.isConfirmed() ) {
            showRegister();
            return;
        }
        
        // The callback delivers an untyped result, which is cast to ApiResponse and handled below.
        ACContacts.shareBook( this, book, new DefterApi.Callback() {
            @Override
            public void onResult( Object res ) {
                handle( (ApiResponse) res );
            }
            
            public void handle( ApiResponse res ) {
                if ( res == null ) {
                    return;
                }
                
                if ( res.isSuccess() ) {
                    // A successful share marks the state as able to sync and refetches settings,
                    // so the row's share state and button visibility are updated.
                    appState().canSync = true;
                    loadBooks();
                    return;
                }
                
                // The "share-book" tag identifies which action failed when the error is shown.
                showError( res, "share-book" );
            }
        } );
    }
    
    /**
     * Books with a negative id are placeholders and cannot be opened. For a real book, the period
     * is switched only when it differs from the current book, and the screen closes in both cases.
     */
    private void switchToBook( final Workspace book ) {
        if ( book.id < 0 ) {
            return;
        }
        
        if ( appState().getBookId() != book.id ) {
            appState().setPeriod( book.id );
        }
        
        finish();
    }
    
    /**
     * Starts the profile screen without a "book_id" extra, unlike openBookProfile, which passes
     * the id of an existing book.
     */
    private void openNewBookProfile() {
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent( ACBookList.this, ACBookProfile.class );
                startActivity( i );
            }
        } );
    }
    
    /**
     * Returns at once if the account is already confirmed, so it is harmless to call from several
     * places. The "booklist" purpose and the true flag are passed through to the registration
     * screen as they stand.
     */
    private void showRegister() {
        if ( AccountSession.isConfirmed() ) {
            return;
        }
        
        logEvent( "BookList", "action:show-register" );
        ACRegister.startForPurpose( this, true, "booklist", new DefterApi.Callback() {
            @Override
            public void onResult( Object res ) {
                handle( (ACRegister.RegisterArgs) res );
            }
            
            public void handle( ACRegister.RegisterArgs rA ) {
                // A null result or one without resultOk means registration was abandoned, and
                // nothing else happens.
                if ( rA == null || !rA.resultOk ) {
                    return;
                }
                
                AccountSession.isConfirmed();
            }
        } );
    }
    
    /**
     * Negative ids belong to placeholder rows, which have no profile to open.
     */
    private void openBookProfile( final int bookId ) {
        if ( bookId < 0 ) {
            return;
        }
        
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent( ACBookList.this, ACBookProfile.class );
                i.putExtra( "book_id", bookId );
                startActivity( i );
            }
        } );
    }
    
    /**
     * Turns a row position into its Workspace. Only rows with enabled false are books. Their index
     * chooses the section (0 for own, 1 for shared) and their limit is the position in that
     * section's list. Headers, EMPTY markers and out-of-range positions give null. Negative
     * positions are not checked.
     */
    private Workspace getBookAt( int position ) {
        if ( bookItems == null || position >= bookItems.size() ) {
            return null;
        }
        
        Option opt = (Option) bookItems.get( position );
        if ( !opt.enabled ) {
            if ( opt.index == 0 ) {
                return (Workspace) appState().settings.ownShares.get( opt.limit );
            }
            // The shared section's EMPTY marker points to no book, so it is excluded here.
            if ( opt.index == 1 && !"EMPTY".equals( opt.text ) ) {
                return (Workspace) appState().settings.sharedShares.get( opt.limit );
            }
        }
        
        return null;
    }
    
    /**
     * The progress indicator stays visible until the fetch callback arrives. The rows are then
     * rebuilt on the UI thread, because the callback may run on another thread.
     */
    private void loadBooks() {
        setProgressVisible( true );
        appState().fetchSettings( new DefterApi.Callback() {
            @Override
            public void onResult( Object res ) {
                handle( (ApiResponse) res );
            }
            
            public void handle( final ApiResponse response ) {
                setProgressVisible( false );
                
                runOnUiThread( new Runnable() {
                    public void run() {
                        // On success bookItems is rebuilt. clear() empties only the adapter's own
                        // backing list, which the row count does not use. On failure the previous
                        // rows stay and the list is only redrawn.
                        if ( response != null && response.isSuccess() ) {
                            buildBookItems();
                            bookAdapter.clear();
                            bookAdapter.notifyDataSetChanged();
                            return;
                        }
                        
                        bookAdapter.notifyDataSetChanged();
                    }
                } );
            }
        } );
    }
    
    /**
     * Row count and content come from the activity's bookItems, not from the ArrayList passed to
     * the superclass.
     */
    private class BookListAdapter extends ArrayAdapter {
        
        public BookListAdapter() {
            super( ACBookList.this, LayoutIds.activityBookList, new ArrayList() );
        }
        
        public int getCount() {
            return bookItems.size();
        }
        
        @Override
        public boolean isEnabled( int position ) {
            // Returning false means no row is clickable. All interaction goes through the buttons
            // inside each row.
            return false;
        }
        
        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values getItemViewType can return (0 to 3), so
            // that ListView hands getView only a recycled view of the matching layout.
            return 4;
        }
        
        @Override
        public int getItemViewType( int position ) {
            // Type 0 is a book, 1 a section header (enabled true), 2 the EMPTY marker and 3 the
            // UPGRADE marker. Out-of-range positions fall back to 0.
            int type = 0;
            if ( bookItems != null && position < bookItems.size() ) {
                Option option = (Option) bookItems.get( position );
                if ( option.enabled ) {
                    return 1;
                } else if ( "EMPTY".equals( option.text ) ) {
                    return 2;
                } else if ( "UPGRADE".equals( option.text ) ) {
                    return 3;
                }
            }
            
            return type;
        }
        
        @Override
        public View getView( int position, View v, ViewGroup parent ) {
            int type = getItemViewType( position );
            Option item = (Option) bookItems.get( position );
            // Recycled views keep their old text, visibility and listeners, so each branch sets
            // every field it uses again instead of relying on the inflated defaults.
            if ( type == 0 ) { // book
                if ( v == null ) {
                    v = getLayoutInflater().inflate( LayoutIds.itemBook, parent, false );
                }
                
                TextView tvName = (TextView) v.findViewById( ResourceIds.bookName );
                TextView tvDesc = (TextView) v.findViewById( ResourceIds.bookDescription );
                View btnOpen = (Button) v.findViewById( ResourceIds.openButton );
                View btnSettings = (Button) v.findViewById( ResourceIds.settingsButton );
                TextView tvSubtitle = (TextView) v.findViewById( ResourceIds.bookSubtitle );
                View btnShare = (Button) v.findViewById( ResourceIds.shareButton );
                ImageView imgType = (ImageView) v.findViewById( ResourceIds.bookTypeIcon );
                View badgeBackground = v.findViewById( ResourceIds.badge );
                TextView badgeText = (TextView) v.findViewById( ResourceIds.badgeText );
                
                final Workspace mb = getBookAt( position );
                if ( mb != null ) {
                    if ( tvName != null ) {
                        // A negative id marks a placeholder book. It is drawn at half opacity, and
                        // its open button leads to the purchase flow instead of opening the book.
                        final boolean placeholder = mb.id < 0;
                        tvName.setText( mb.name );
                        
                        v.setAlpha( placeholder ? 0.5f : 1.0f );
                        
                        if ( !AppUtils.isEmpty( mb.description ) ) {
                            tvDesc.setText( mb.description );
                            tvDesc.setVisibility( View.VISIBLE );
                        } else {
                            tvDesc.setText( "" );
                            tvDesc.setVisibility( View.GONE );
                        }
                        
                        final String ownerSummary = mb.getOwnerSummary();
                        if ( !AppUtils.isEmpty( ownerSummary ) ) {
                            tvSubtitle.setText( ownerSummary );
                            tvSubtitle.setVisibility( View.VISIBLE );
                        } else {
                            tvSubtitle.setText( "" );
                            tvSubtitle.setVisibility( View.GONE );
                        }
                        
                        // The listener captures this row's mb and placeholder values, so it is
                        // replaced each time the recycled view is bound.
                        btnOpen.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick( View view ) {
                                if ( placeholder ) {
                                    AppUtils.openProFeature( ACBookList.this, "more_book",
                                            "buy-more-book", "" );
                                    return;
                                }
                                
                                switchToBook( mb );
                                logEvent( "BookList", "action:show" );
                                logEvent( "Feature", "feature:book-show" );
                            }
                        } );
                        
                        // Placeholders get no settings button. The placeholder check inside that
                        // listener therefore matters only if the listener stays on a recycled
                        // view.
                        if ( placeholder ) {
                            btnSettings.setVisibility( View.GONE );
                        } else {
                            btnSettings.setVisibility( View.VISIBLE );
                            btnSettings.setOnClickListener( new View.OnClickListener() {
                                @Override
                                public void onClick( View view ) {
                                    if ( placeholder ) {
                                        AppUtils.openProFeature( ACBookList.this, "more_book",
                                                "buy-more-book", "" );
                                        return;
                                    }
                                    
                                    openBookProfile( mb.id );
                                    logEvent( "BookList", "action:edit" );
                                    logEvent( "Feature", "feature:book-settings" );
                                }
                            } );
                        }
                        
                        // The share button is offered only for real books with no sharedBy owner,
                        // that is, books shared by nobody else. A recycled view loses the button
                        // when the next book does not qualify.
                        if ( !placeholder
                                && ( mb.share == null || mb.share.sharedBy == null ) ) {
                            btnShare.setVisibility( View.VISIBLE );
                            btnShare.setOnClickListener( new View.OnClickListener() {
                                @Override
                                public void onClick( View v ) {
                                    shareBook( mb );
                                    logEvent( "BookList", "action:share" );
                                    logEvent( "Feature", "feature:book-share" );
                                }
                            } );
                        } else {
                            btnShare.setVisibility( View.GONE );
                        }
                        
                        // Icon and tint start at the defaults, and each plan case overrides them.
                        // For example, a Medium plan with a Small account type keeps the default
                        // icon and color, while a Medium account type gets the medium icon in the
                        // highlight color.
                        int icon = DrawableRes.bookDefault;
                        int color = colorOf( ColorIds.iconDefault );
                        switch ( mb.planSize ) {
                            case Mega:
                                icon = DrawableRes.bookMega;
                                color = colorOf( ColorIds.iconMega );
                                break;
                            
                            case Home:
                                switch ( mb.getAccountType() ) {
                                    case Personal:
                                        icon = DrawableRes.bookPersonal;
                                        color = colorOf( ColorIds.iconPersonal );
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            
                            case Medium:
                                switch ( mb.getAccountType() ) {
                                    case Small:
                                        icon = DrawableRes.bookDefault;
                                        color = colorOf( ColorIds.iconDefault );
                                        break;
                                    case Medium:
                                        icon = DrawableRes.bookMedium;
                                        color = colorOf( ColorIds.highlight );
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case MegaPlus:
                                icon = DrawableRes.bookMegaPlus;
                                color = colorOf( ColorIds.iconPersonal );
                                break;
                            default:
                                break;
                        }
                        imgType.setImageResource( icon );
                        imgType.setColorFilter( color );
                        // The background tint is the icon color with an alpha of 25 out of 255,
                        // about ten percent, giving a faint backdrop of the same hue.
                        imgType.setBackgroundTintList( ColorStateList.valueOf( ColorUtils.setAlphaComponent( color, 25 ) ) );
                        
                        // Only home-size books show a badge. Subscription types 101 and 102 show
                        // "M" in the default color, and any other type shows "!" in the warning
                        // color.
                        if ( mb.isHomeSize() ) {
                            badgeBackground.setVisibility( View.VISIBLE );
                            if ( mb.subsType == 101 || mb.subsType == 102 ) {
                                badgeBackground.setBackgroundTintList( AppUtils.getColorStateList( ACBookList.this, ColorIds.iconDefault ) );
                                badgeText.setText( "M" );
                            } else {
                                badgeBackground.setBackgroundTintList( AppUtils.getColorStateList( ACBookList.this, ColorIds.warning ) );
                                badgeText.setText( "!" );
                            }
                        } else {
                            badgeBackground.setVisibility( View.GONE );
                        }
                    } else {
                        getBookAt( position );
                    }
                }
            } else if ( type == 1 ) {
                if ( v == null ) {
                    v = getLayoutInflater().inflate( LayoutIds.itemBookHeader, parent, false );
                }
                
                TextView tvName = (TextView) v.findViewById( ResourceIds.headerTitle );
                TextView tvCount = (TextView) v.findViewById( ResourceIds.headerCount );
                
                // The header's index is its section: 0 for own books, with a usage counter, and 1
                // for shared books, without one.
                switch ( item.index ) {
                    case 0:
                        tvName.setText( resolveString( ResourceIds2.ownBooksHeader ) );
                        tvCount.setVisibility( View.VISIBLE );
                        
                        // The counter text is set only when both limit and used are positive.
                        // Otherwise the visible counter keeps whatever text its view had before.
                        // For example, used 5 with limit 3 shows "5/3 !" in highlight colors, and
                        // used 2 with limit 3 shows "2/3" in the normal count colors.
                        if ( appState().settings.limit > 0 && appState().settings.used > 0 ) {
                            String created = appState().settings.used + "/" + appState().settings.limit;
                            if ( appState().settings.limit < appState().settings.used ) {
                                tvCount.setTextColor( colorOf( ColorIds.onHighlight ) );
                                tvCount.setBackgroundColor( colorOf( ColorIds.highlight ) );
                                
                                created += " !";
                            } else {
                                tvCount.setBackgroundColor( colorOf( ColorIds.countBackground ) );
                                tvCount.setTextColor( colorOf( ColorIds.countText ) );
                            }
                            tvCount.setText( created );
                        }
                        break;
                    case 1:
                        tvName.setText( ResourceIds2.sharedBooksHeader );
                        tvCount.setVisibility( View.GONE );
                        break;
                    default:
                        tvName.setText( "??" );
                        tvCount.setVisibility( View.GONE );
                        break;
                }
            } else if ( type == 2 ) {
                if ( v == null ) {
                    v = getLayoutInflater().inflate( LayoutIds.itemBookEmpty, parent, false );
                }
                
                TextView tv = (TextView) v.findViewById( ResourceIds.emptyText );
                // Only the shared section ever gets an EMPTY row from buildBookItems, so case 0
                // leaves the layout's text untouched.
                switch ( item.index ) {
                    case 0:
                        break;
                    case 1:
                        tv.setText( ResourceIds2.sharedBooksEmpty );
                        break;
                }
            } else if ( type == 3 ) {
                if ( v == null ) {
                    v = getLayoutInflater().inflate( LayoutIds.itemBookUpgrade, parent, false );
                }
                
                View upgrade = v.findViewById( ResourceIds.upgradeHint );
                Button btn = (Button) v.findViewById( ResourceIds.buyMoreButton );
                
                // The upgrade hint is hidden only when the user's subscriptionState is 4. The buy
                // button is shown in every state.
                upgrade.setVisibility( appState().getUser().subscriptionState != 4 ? View.VISIBLE : View.GONE );
                
                btn.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        AppUtils.openProFeature( ACBookList.this, "more_book",
                                "buy-more-book", "" );
                        logEvent( "BookList", "action:buy-more" );
                    }
                } );
            }
            return v;
        }
    }
    
    private void setItemClickListener() {
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView adapterView, View view, int position, long id ) {
                // Taps are ignored while a load is in progress, because bookItems may be replaced
                // when the fetch completes.
                if ( isProgressShowing() ) {
                    return;
                }
                
                getBookAt( position );
            }
        } );
    }
    
    /**
     * Builds a fresh list instead of editing the old one, so positions always match the current
     * settings lists. For example, two own books and no shared books give six rows: own header,
     * book 0, book 1, UPGRADE, shared header, EMPTY. Their view types are 1, 0, 0, 3, 1, 2.
     */
    private void buildBookItems() {
        bookItems = new ArrayList();
        bookItems.add( new Option( true, 0, 0, null ) );
        
        // The UPGRADE row is added only when the user owns at least one book, and it always
        // follows the last own book.
        if ( AppUtils.sizeOf( appState().settings.ownShares ) > 0 ) {
            for ( int i = 0; i < appState().settings.ownShares.size(); i++ ) {
                bookItems.add( new Option( false, 0, i, null ) );
            }
            bookItems.add( new Option( false, 0, -1, "UPGRADE" ) );
        }
        
        bookItems.add( new Option( true, 1, 0, null ) );
        if ( AppUtils.sizeOf( appState().settings.sharedShares ) > 0 ) {
            for ( int i = 0; i < appState().settings.sharedShares.size(); i++ ) {
                bookItems.add( new Option( false, 1, i, null ) );
            }
        } else {
            // The EMPTY marker keeps the shared section from appearing as a bare header.
            bookItems.add( new Option( false, 1, 0, "EMPTY" ) );
        }
    }
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        
        setContentView( LayoutIds.activityBookList );
        setupToolbar();
        setTitle( ResourceIds2.bookListTitle );
        setToolbarIcon( DrawableRes.bookListIcon );
        
        listView = (ListView) findViewById( ResourceIds.bookListView );
        // The adapter is kept both in the field and on the ListView, so loadBooks can refresh the
        // same instance the list draws from.
        final BookListAdapter adapter = new BookListAdapter();
        bookAdapter = adapter;
        listView.setAdapter( adapter );
        // Books are not loaded here. onResume runs next and calls loadBooks.
        appState().canSync = true;
        
        setItemClickListener();
        logScreenName( "BookList" );
    }
    
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( MenuIds.bookList, menu );
        return true;
    }
    
    /**
     * The new-book action is logged and handled here, but every item, that one included, is still
     * passed on to the superclass.
     */
    public boolean onOptionsItemSelected( MenuItem item ) {
        int id = item.getItemId();
        if ( id == ResourceIds.actionNew ) {
            logEvent( "BookList", "action:new" );
            logEvent( "Feature", "feature:book-new" );
            openNewBookProfile();
        }
        return super.onOptionsItemSelected( item );
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Reloading on every resume picks up changes made on the profile, registration or purchase
        // screens this activity starts.
        loadBooks();
    }
}
