/*
 * Provides an info-panel view plus static helpers for the in-app rating flow, a list of feature
 * tours with per-language videos, the usage-mode coachmark dialog, and intents that open settings,
 * the store, subscriptions and videos. Rating goes from promptRateApp through the canPromptRateApp
 * gate to the review-flow request and then requestInAppReview. When that flow completes, the
 * rate_app preference turns off later prompts. Tours live in a static list that is filled on first
 * use by findTour or getToursForStep. The coachmark's buttons hand off to SimpleModeClickListener
 * and NormalModeClickListener, which persist the chosen mode and report to the caller's callback.
 */
package com.jalralio.accountbook.views;

import com.jalralio.accountbook.BaseActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import I0.DefterApi;
import app.model.Workspace;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.ResourceIds2;
import app.util.Analytics;
import app.util.AppUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class VInfo extends LinearLayout
{
    /**
     * Pairs a video id with the language code that getVideoForLocale matches against.
     */
    public static class TourVideo
    {
        public String videoId;
        public String language;

        public TourVideo(String videoId, String language)
        {
            this.language = language;
            this.videoId = videoId;
        }
    }

    /**
     * steps lists the step numbers under which getToursForStep offers the tour. A featured tour is
     * hidden for the Home plan size.
     */
    public static class Tour
    {
        public String id;
        public String title;
        public int[] steps;
        public int iconRes;
        public boolean featured = false;
        public TourVideo[] videos;

        public Tour(String title, int iconRes, String id, int[] steps, TourVideo[] videos, boolean featured)
        {
            this.id = id;
            this.iconRes = iconRes;
            this.title = title;
            this.steps = steps;
            this.videos = videos;
            this.featured = featured;
        }

        /**
         * An exact match with the current language code returns at once. Otherwise the last "en"
         * video seen is returned, or null when there is neither or no videos at all. For example,
         * with the language "ar", the employee tour (en, tr) yields its en video.
         */
        public TourVideo getVideoForLocale()
        {
            String current = AppUtils.getLanguageCode();

            if (videos == null) return null;

            TourVideo en = null;
            for (TourVideo video : videos)
            {
                // Prefixing with "" turns a null language code into "null", which matches no video
                // instead of throwing.
                if (("" + current).equals(video.language))
                    return video;

                if ("en".equals(video.language))
                    en = video;
            }

            return en;
        }
    }

    private boolean checked = false;
    /**
     * These are static and stay set for the life of the process, so promptRateApp issues the
     * review request only once per process.
     */
    private static ReviewInfo reviewInfo = null;
    private static ReviewManager reviewManager = null;
    /**
     * This raw list holds Tour objects. It is filled once by populateTours and shared by all
     * lookups.
     */
    private static List tours = new ArrayList();


    public final TextView titleView;
    public final TextView messageView;
    public final ImageView iconView;
    public final Button negativeButton;
    public final Button positiveButton;

    public VInfo(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds.vInfo, this, true);

        titleView = (TextView) findViewById(ResourceIds.infoTitle);
        messageView = (TextView) findViewById(ResourceIds.infoMessage);
        iconView = (ImageView) findViewById(ResourceIds.infoIcon);
        positiveButton = (Button) findViewById(ResourceIds.infoPositiveButton);
        negativeButton = (Button) findViewById(ResourceIds.infoNegativeButton);
    }

    /**
     * Every check must pass, in order: online, a valid user, at least 3 accounts, an account age
     * of at least 3 days, and no stored dismissal. For example, a valid user with 5 accounts
     * created 2 days ago gets false.
     */
    public static boolean canPromptRateApp(BaseActivity activity)
    {
        if (!DefterApi.offlineMode && activity != null)
        {
            if (activity.appState().getUser() != null && activity.appState().getUser().isValid())
            {
                // at least 3 entries
                if (AppUtils.sizeOf(activity.currentSettings().accounts) >= 3)
                {
                    // at least 3 days since the start date
                    if (AppUtils.daysSince(activity.appState().getUser().creationDate) >= 3)
                    {
                        // rate prompt was not disabled
                        return !isRateAppDismissed();
                    }
                }
            }
        }
        return false;
    }

    public static void promptRateApp(final BaseActivity activity)
    {
        if (!canPromptRateApp(activity)) return;

        // Only the first call past the gate creates the manager. A failed request leaves
        // reviewInfo null, so no review flow is launched.
        if (reviewInfo == null && reviewManager == null)
        {
            reviewManager = ReviewManagerFactory.create(activity);
            Task request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful())
                {
                    reviewInfo = (ReviewInfo) task.getResult();
                    requestInAppReview(activity);
                }
            });
        }
    }

    /**
     * This runs only while the list is empty, so titles are resolved from the first caller's
     * activity and never refreshed.
     */
    private static void populateTours(BaseActivity activity)
    {
        if (AppUtils.sizeOf(tours) == 0)
        {
            tours.add(new Tour(activity.resolveString(ResourceIds2.quickTourTitle),
                DrawableRes.quickTourIcon, "quicktour", new int[]{1,4,2}, new TourVideo[]{
                    new TourVideo("dpMVgxIRT44","en"),
                    new TourVideo("qYH0mvMbSZA","tr"),
                    new TourVideo("P1E6qp7nMq4","ar")
            }, false));

            tours.add(new Tour(activity.resolveString(ResourceIds2.saleTourTitle),
                DrawableRes.saleTourIcon, "sale", new int[]{1,4,2}, new TourVideo[]{
                    new TourVideo("Zcfap0l_uKQ","en"),
                    new TourVideo("IGtrOOX5TQc","tr"),
                    new TourVideo("mgQVi699Zmw","ar")
            }, true));

            tours.add(new Tour(activity.resolveString(ResourceIds2.employeeTourTitle),
                DrawableRes.employeeTourIcon, "employee", new int[]{7}, new TourVideo[]{
                    new TourVideo("_VGlx7hgKEQ","en"),
                    new TourVideo("m7dCef5aE3k","tr")
            }, false));

            tours.add(new Tour(activity.resolveString(ResourceIds2.stockTourTitle),
                DrawableRes.stockTourIcon, "stock", new int[]{6}, new TourVideo[]{
                    new TourVideo("Q7uP7VRb2Q0","en"),
                    new TourVideo("x-_RVZyR-i4","tr"),
                    new TourVideo("UEpQlNIAuJ4","ar")
            }, false));

            tours.add(new Tour(activity.resolveString(ResourceIds2.creditTourTitle),
                DrawableRes.creditTourIcon, "credit", new int[]{4,5,2}, new TourVideo[]{
                    new TourVideo("k1epf1EuJRg","en"),
                    new TourVideo("vYj_pjJuaug","tr"),
                    new TourVideo("G40m4HKDgOA","ar")
            }, false));

            tours.add(new Tour(activity.resolveString(ResourceIds2.upcomingTourTitle),
                DrawableRes.upcomingTourIcon, "upcoming", new int[]{1,4,2,5}, new TourVideo[]{
                    new TourVideo("ciMjKzKRrmI","en"),
                    new TourVideo("hmKthOOKQQ0","tr"),
                    new TourVideo("CezsT0QQq0A","ar")
            }, false));
        }
    }

    public static Tour findTour(String id, BaseActivity activity)
    {
        // Filling the list first lets this be called before any other tour lookup. A null id
        // matches nothing and returns null.
        VInfo.populateTours(activity);

        for (Object o : tours)
        {
            Tour tour = (Tour)o;
            if (("" + tour.id).equals(id))
                return tour;
        }
        return null;
    }

    public static List getToursForStep(int step, BaseActivity activity)
    {
        VInfo.populateTours(activity);

        List result = new ArrayList();

        for (Object o : VInfo.tours)
        {
            Tour tour = (Tour)o;

            // Of the tours built here, only the sale tour is featured, so the Home plan size never
            // sees it.
            if (tour.featured && activity.currentSettings().planSize == Workspace.PlanSize.Home)
                continue;

            // The break adds a tour at most once, even if a step number repeated in its steps. For
            // example, step 4 on a non-Home plan gives the quicktour, sale, credit and upcoming
            // tours.
            for (int i : tour.steps)
                if (i == step)
                {
                    result.add(tour);
                    break;
                }
        }
        return result;
    }

    /**
     * A negative stored value means prompts are off. A missing or non-numeric preference lands in
     * the catch and counts as not dismissed.
     */
    private static boolean isRateAppDismissed()
    {
        try
        {
            return Integer.parseInt(AppUtils.getPrefString("rate_app")) < 0;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Builds a dialog whose title carries the app name. The rate button logs the given source and
     * then opens the store page.
     */
    public static void showRatePrompt(final BaseActivity activity, final String source)
    {
        DialogBuilder.create(activity, activity.resolveFormattedString(ResourceIds2.rateAppTitle,
            activity.resolveString(ResourceIds2.appName)),
            activity.resolveString(ResourceIds2.rateAppMessage)).addButton(ResourceIds2.rateAppButton, DrawableRes.rateAppIcon,
            new ListDialogView.ItemAction()
            {
                @Override
                public void run()
                {
                    Analytics.logEventWithParams("Util", "action-rate-app:ok", "log-rate-app-ok-source:" + source);
                    VInfo.openPlayStore(activity);
                }
            }).addCloseButton().show();
    }

    private static void requestInAppReview(Activity activity)
    {
        if (reviewInfo != null)
        {
            // The complete listener fires on success and failure alike, so prompts are disabled
            // once the flow ends either way.
            Task flow = reviewManager.launchReviewFlow(activity, reviewInfo);
            flow.addOnCompleteListener(task -> {
                disableRatePrompt();
                Analytics.logEventWithParams("Util", "action-rate-app:requested");
            });
        }
    }

    public static void disableRatePrompt()
    {
        // "-3" parses as negative, which makes isRateAppDismissed return true from now on.
        AppUtils.putPref("rate_app", "-3");
    }

    public static void openAppSettings(Activity activity)
    {
        // Opens the system details screen for this app's package, where permissions can be
        // changed.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    public static void openPlayStore(Activity activity)
    {
        Uri uri = Uri.parse("market://details?id=com.example.accountbook");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // If no app handles the market scheme, startActivity throws and the web store page opens
        // instead.
        try
        {
            activity.startActivity(intent);
        }
        catch (Exception ex)
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.accountbook")));
        }
    }

    public static void openSubscriptions(Activity activity, String sku)
    {
        // the given sku is not passed on
        sku = null;

        // Because sku is null by this point, the address always carries only the package
        // parameter.
        String sUrl =
            "https://play.google.com/store/account/subscriptions?package=com.example.accountbook" + (AppUtils.isEmpty(sku) ? "" : "&sku=" + sku);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl)));
    }

    public static void showCoachmark(BaseActivity activity, Workspace ws, boolean goToTour, DefterApi.Callback callback)
    {
        // A null or finishing activity cannot host the dialog, so the method returns without
        // invoking the callback.
        if (activity == null || activity.isFinishing()) return;

        final Dialog dialog = AppUtils.createDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(LayoutIds.coachmarkDialog, null, false);
        Button defaultButton = (Button) root.findViewById(ResourceIds.coachmarkSimpleButton);
        Button normalButton = (Button) root.findViewById(ResourceIds.coachmarkNormalButton);

        // This records the compact state at open time. Both listeners keep it so their callbacks
        // can log only a real change.
        boolean tryDefault = ws != null && ws.isCompact();

        defaultButton.setOnClickListener(new SimpleModeClickListener(ws, activity, tryDefault, dialog, callback));
        normalButton.setOnClickListener(new NormalModeClickListener(ws, activity, tryDefault, dialog, callback));

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface paramDialogInterface)
            {
                if (callback != null)
                    callback.onResult(false);
            }
        });

        // Only with goToTour can the user cancel the dialog, and a cancel reports false like the
        // normal-mode button.
        dialog.setCancelable(goToTour);
        dialog.setContentView(root);
        dialog.setTitle("");
        dialog.show();
    }

    public static void openYoutube(Context context, String videoId)
    {
        // This tries the video app's URI scheme first and falls back to the web page when no app
        // handles it.
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));

        try
        {
            context.startActivity(appIntent);
        }
        catch (Exception ex)
        {
            context.startActivity(webIntent);
        }
    }
}
