/*
 * Shows either a single bitmap handed over by ACAccount or a swipeable pager of images whose file
 * paths come in the launch intent. For the pager, storage permission is checked first on older
 * systems. When permission has to be requested, showImages runs only after
 * onRequestPermissionsResult reports it granted, and a refusal shows a dialog leading to the app
 * settings. Each pager page is inflated on demand and its image is loaded through the shared
 * ImageLoader.
 */
package com.jalralio.accountbook;

import app.res.ColorIds;
import app.res.DrawableRes;
import app.res.LayoutIds;
import app.res.ResourceIds;
import app.res.StringIds;

import image.ImageLoader;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalralio.accountbook.views.DialogBuilder;
import com.jalralio.accountbook.views.ListDialogView;
import com.jalralio.accountbook.views.VInfo;

import java.util.ArrayList;

public class ACImageGallery extends BaseActivity {

    /**
     * Created in showImages and shared by every page the adapter builds.
     */
    ImageLoader imageLoader = null;
    /**
     * Full-screen view for the single handed-over bitmap. It stays hidden unless formimage is 1.
     */
    VZoomableImageView imageView = null;
    final int permissionRequestCode;

    public ACImageGallery() {
        permissionRequestCode = 0;
    }

    /**
     * Returns true without checking on API level 30 and above, or when WRITE_EXTERNAL_STORAGE is
     * already granted. Otherwise it starts a request with code 0 and returns false, leaving the
     * pager to onRequestPermissionsResult.
     */
    private boolean hasStoragePermission() {
        boolean ret = false;
        if ((android.os.Build.VERSION.SDK_INT >= 30)) {
            return true;
        }

        int permissionResult = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");

        if (permissionResult == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        String[] perms = new String[1];
        perms[0] = "android.permission.WRITE_EXTERNAL_STORAGE";
        ActivityCompat.requestPermissions(this, perms, 0);

        return ret;
    }

    private void showImages() {
        Intent intent = getIntent();
        int defaultPosition = 0;
        // position selects the first page shown and defaults to 0; data holds the image paths.
        int position = intent.getIntExtra("position", defaultPosition);
        ArrayList<String> files = intent.getStringArrayListExtra("data");

        imageLoader = new ImageLoader(this);
        ViewPager mViewPager = (ViewPager) findViewById(ResourceIds.image_pager);
        mViewPager.setAdapter(new ImagePagerAdapter(files));
        mViewPager.setCurrentItem(position);
        logScreenName("ImageGallery");
    }

    private void showFormImage() {
        imageView.setVisibility(View.VISIBLE);
        // The bitmap is read from a static slot on ACAccount, and the slot is then set to null. It
        // is handed over once and not held there after this screen takes it.
        Bitmap bmp = ACAccount.sharedBitmap;
        imageView.setImageBitmap(bmp);
        ACAccount.sharedBitmap = null;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_image_gallery);

        ProgressBar progressView = (ProgressBar) findViewById(ResourceIds.progress_bar);
        attachProgressBar(progressView, false);
        applyStatusBarColor(ColorIds.gallery_status_bar);

        imageView = (VZoomableImageView) findViewById(ResourceIds.form_image);
        imageView.setVisibility(View.GONE);

        Intent intent = getIntent();
        int formimage = intent.getIntExtra("formimage", 0);
        // formimage 1 skips both the permission check and the pager.
        if (formimage == 1) {
            showFormImage();
        } else if (hasStoragePermission()) {
            showImages();
        }

        ((Button) findViewById(ResourceIds.close_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                logEvent("ImageGallery", "action:close");
            }
        });

        logScreenName("ImageGallery");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 0, the one hasStoragePermission sends, is handled; other codes fall
        // through and do nothing.
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission granted
                    showImages();
                } else {
                    // On refusal, a dialog explains the storage permission and offers a button to
                    // the app's settings screen plus a close button.
                    DialogBuilder.create(ACImageGallery.this,
                            resolveString(StringIds.permission_title),
                            resolveFormattedString(StringIds.permission_message,
                                    resolveString(StringIds.storage_permission))).addButton(StringIds.settings,
                            DrawableRes.settings_icon,
                            new ListDialogView.ItemAction() {
                                @Override
                                public void run() {
                                    VInfo.openAppSettings(ACImageGallery.this);
                                    logEvent("ImageGallery", "log:goto-permission-settings");
                                }
                            }).
                            addCloseButton().show();
                }

                return;
            }
        }
    }

    /**
     * Builds one page per path, so page positions match indexes into imagePaths.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        private ArrayList imagePaths;

        public ImagePagerAdapter(ArrayList paths) {
            imagePaths = paths;
        }

        @Override
        public int getCount() {
            return imagePaths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page's root view itself as the key, so an identity
            // comparison is enough.
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewLayout = inflater.inflate(LayoutIds.gallery_page, container, false);
            // This local is the page's own image view and shadows the activity's imageView field.
            final VZoomableImageView imageView = (VZoomableImageView) viewLayout.findViewById(ResourceIds.gallery_image);
            String path = (String) imagePaths.get(position);
            // The path and target view go to the shared ImageLoader along with the value 640.
            imageLoader.load(path, imageView, 640);
            ((ViewPager) container).addView(viewLayout);
            return viewLayout;
        }

        /**
         * The object is the root view that instantiateItem added to the pager, so removing it
         * undoes that page.
         */
        @Override
        public void destroyItem(ViewGroup container, int position,
                              Object object) {
            ((ViewPager) container).removeView((RelativeLayout) object);
        }
    }
}
