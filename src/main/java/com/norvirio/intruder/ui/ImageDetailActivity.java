/*
 * Full-screen viewer for one saved capture. The file path arrives in the "extra_image" extra sent
 * by MainActivity. Universal Image Loader loads the image into a zoomable PhotoView, and the file
 * name and last-modified time fill the two text views.
 */
package com.norvirio.intruder.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.norvirio.intruder.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.senab.photoview.PhotoView;

public class ImageDetailActivity extends AppCompatActivity {

    private Context context;

    private TextView nameView,dateView;
    private PhotoView photoView;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    protected DisplayImageOptions displayOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the layout is laid out without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_detail);

        context = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_ab_back);
        setSupportActionBar(toolbar);

        photoView = (PhotoView) findViewById(R.id.iv_photo);
        nameView = (TextView) findViewById(R.id.txtNameApp);
        dateView = (TextView) findViewById(R.id.txtDate);

        imageLoader.init(ImageLoaderConfiguration.createDefault(context));

        // The same placeholder shows while loading, for an empty URI and on failure. RGB_565 uses
        // two bytes per pixel instead of four, which halves bitmap memory but drops alpha.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.empty_photo)
                .showImageForEmptyUri(R.drawable.empty_photo)
                .showImageOnFail(R.drawable.empty_photo)
                .resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        String imagePath = getIntent().getStringExtra("extra_image");
        // Without the extra, nothing is loaded and the views keep their layout defaults.
        if (imagePath != null) {
            File image = new File(imagePath);
            imageLoader.displayImage("file:///" + image.getAbsolutePath(), photoView, displayOptions, null);
            nameView.setText(image.getName());
            // Day/month/year with 24-hour time, formatted in the device's default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            String date = dateFormat.format(new Date(image.lastModified()));
            dateView.setText(date);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
