/*
 * Holds one process-wide session object reached through getInstance, plus static state for the
 * sign-in token and a reminder flag kept in preferences. The instance carries the current user,
 * the open book's controller and note cache, and lazily fetched server data: units, exchange
 * rates, help topics and share settings. Each fetch method answers from its cached field when one
 * is set, and otherwise asks the store asynchronously, caching only successful results before
 * passing every result to the caller's callback. setPeriod replaces the controller and note cache
 * together, so a book switch clears both.
 */
package app.util;

import I0.DefterApi;
import app.model.ApiResponse;
import app.model.CurrencyUnits;
import app.model.ExchangeRates;
import app.model.HelpList;
import app.model.ShareLimit;
import app.model.User;
import app.model.Workspace;

import java.util.Date;
import java.util.List;

public class AppSession {
    private User user = null;
    private static AppSession instance;
    private static String token;
    /**
     * Static, so it is shared without an instance; recomputed by refreshReminderState and cleared
     * by dismissReminder.
     */
    public static boolean needsReminder;
    /**
     * Gate for fetchSettings: while true the next call asks the store; a successful fetch sets it
     * false, so later calls answer with an empty ApiResponse until something sets it true again.
     */
    public boolean canSync = true;
    public boolean autoSave = true;
    private BookController period = new BookController();
    public ShareLimit settings = new ShareLimit();

    private static boolean isReminderDue() {
        // Due until the "drfl" preference holds exactly "1"; any other value, including null,
        // counts as due.
        return !"1".equals(AppUtils.getPrefString("drfl"));
    }

    public static void refreshReminderState() {
        // All three must hold: not dismissed, a non-empty token and an entry count above 0.
        // getInstance here creates the session if none exists yet.
        needsReminder = isReminderDue() && !AppUtils.isEmpty(AppSession.getToken()) && AppSession.getInstance().getEntryCount() > 0;
    }

    public static void dismissReminder() {
        needsReminder = false;
        // Persisting "1" keeps later refreshReminderState calls false as well, since isReminderDue
        // reads this preference.
        AppUtils.putPref("drfl", "1");
    }

    private NoteCache categories = new NoteCache();
    public CurrencyUnits remoteAccount = null;

    public ExchangeRates remoteProfile = null;
    public HelpList remoteStatus = null;
    public int pendingCount = 0;


    public static AppSession getInstance() {
        // Created on the first call; every later call returns the same object.
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    // Cached copy of the stored token; cleared by setToken so the next read reloads it.
    public static String getToken() {
        if (token == null) {
            token = AppUtils.getPrefString("token");
        }
        return token;
    }

    public static boolean isSignedOut() {
        // Reads the field directly, so it never creates the session; having no session counts as
        // signed out.
        return instance == null || instance.getUser() == null;
    }

    public static void setToken(String token) {
        // Only the cache is cleared here; the new value is read back from preferences by the next
        // getToken.
        AppSession.token = null;
        AppUtils.putPref("token", token);
    }

    public void fetchUnits(final DefterApi.Callback callback) {
        // A cached value reaches the callback synchronously, before this method returns.
        if (remoteAccount != null) {
            callback.onResult(remoteAccount);
            return;
        }

        AppUtils.getStore().getAccountUnits(new DefterApi.Callback() {
            @Override
            public void onResult(Object result) {
                handleAccount((CurrencyUnits) result);
            }

            public void handleAccount(CurrencyUnits result) {
                // The result is cached only when isSuccess() is true. Otherwise the callback
                // still gets it, but the next call asks again.
                if (result.isSuccess()) {
                    remoteAccount = result;
                }

                callback.onResult(result);
            }
        });
    }


    public Workspace findCategory(int categoryId) {
        // Own shares are searched before shared ones, so if both contain the id the own share
        // wins; null when neither does.
        if (AppUtils.sizeOf(settings.ownShares) > 0) {
            for (Workspace workspace : (List<Workspace>) settings.ownShares) {
                if (workspace.id == categoryId) {
                    return workspace;
                }
            }
        }

        if (AppUtils.sizeOf(settings.sharedShares) > 0) {
            for (Workspace workspace : (List<Workspace>) settings.sharedShares) {
                if (workspace.id == categoryId) {
                    return workspace;
                }
            }
        }

        return null;
    }


    public BookController getPeriod() {
        return period;
    }

    public int getEntryCount() {
        // Reports the controller's last book id as set by setPeriod; refreshReminderState treats a
        // value above 0 as having entries.
        return period.getLastBookId();
    }

    public void fetchProfile(final DefterApi.Callback callback) {
        String currency = "";
        // With no open book or no currency, an empty currency is used both for the request and for
        // the cache check.
        if (period != null && period.book != null && period.book.getCurrency() != null) {
            currency = period.book.getCurrency().symbolGlobal;
        }

        // The cache is tied to the base currency: rates cached for EUR are reused while the book
        // uses EUR, but switching the book to USD sends a new request for today's date.
        if (remoteProfile != null && ("" + currency).equals(remoteProfile.baseCurrency)) {
            callback.onResult(remoteProfile);
            return;
        }

        AppUtils.getStore().getExchangeList(currency, new Date(), new DefterApi.Callback() {
            @Override
            public void onResult(Object result) {
                handleProfile((ExchangeRates) result);
            }

            public void handleProfile(ExchangeRates result) {
                if (result.isSuccess()) {
                    remoteProfile = result;
                }

                callback.onResult(result);
            }
        });
    }

    public void fetchHelpList(final DefterApi.Callback callback) {
        if (remoteStatus != null) {
            callback.onResult(remoteStatus);
            return;
        }

        // Requires an open book; the Home plan maps to "p" and any other plan to "c". The cache
        // check above does not look at the plan.
        String planSize = getPeriod().book.planSize == Workspace.PlanSize.Home ? "p" : "c";
        AppUtils.getStore().getHelpTopics(planSize, new DefterApi.Callback() {
            @Override
            public void onResult(Object result) {
                handleStatus((HelpList) result);
            }

            public void handleStatus(HelpList result) {
                if (result.isSuccess()) {
                    remoteStatus = result;
                }

                callback.onResult(result);
            }
        });
    }


    public NoteCache getCategories() {
        return categories;
    }

    public User getUser() {
        return user;
    }

    public User currentUser() {
        return getUser();
    }

    public User getCurrentUser() {
        return getUser();
    }

    /** Id of the open book. */
    public int getBookId() {
        return getEntryCount();
    }

    public boolean isDefaultUser() {
        // True only for an open book owned by the current user and not shared by someone else;
        // getUser() must be non-null whenever a book is open.
        return period != null && period.book != null && period.book.userId == getUser().userId && (period.book.share == null || period.book.share.sharedBy == null);
    }


    public void fetchSettings(final DefterApi.Callback callback) {
        if (canSync == false) {
            // Once settings are loaded canSync is false, so this branch answers at once with an
            // empty response and leaves settings unchanged.
            callback.onResult(new ApiResponse());
        } else {
            AppUtils.getStore().getBookList(new DefterApi.Callback() {
                @Override
                public void onResult(Object result) {
                    handleLimits((ShareLimit) result);
                }

                public void handleLimits(ShareLimit result) {
                    if (result.isSuccess()) {
                        settings = result;
                        canSync = false;
                    }

                    callback.onResult(result);
                }
            });
        }
    }

    public void setPeriod(int id) {
        // Reselecting the same positive id keeps the controller and its cached notes; an id of 0
        // or below always resets both.
        if (id > 0 && period.getLastBookId() == id) {
            return;
        }

        this.period = new BookController();
        period.setLastBookId(id);
        // The note cache belongs to the open book, so it is replaced together with the controller.
        categories = new NoteCache();
    }

    public void setUser(User user) {
        this.user = user;
        // Null is accepted and clears the user; analytics receives only non-null ids.
        if (this.user != null) {
            Analytics.setUserId(this.user.userId);
        }
    }
}
