package com.norvirio.intruder.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.a.d;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;
import android.widget.TextView;

import com.a.a.b.c_2;
import com.a.a.b.d_2;
import com.a.a.b.e_2;
import com.norvirio.intruder.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.senab.photoview.PhotoView;

public class ImageDetailActivity extends d {

    private Context context;

    private TextView nameView,dateView;
    private PhotoView photoView;
    protected d_2 imageLoader = d_2.a();
    protected c_2 displayOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_detail);

        context = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_ab_back);
        a(toolbar);

        photoView = (PhotoView) findViewById(R.id.iv_photo);
        nameView = (TextView) findViewById(R.id.txtNameApp);
        dateView = (TextView) findViewById(R.id.txtDate);

        imageLoader.a(e_2.a(context));

        displayOptions = new c_2.a()
                .a(R.drawable.empty_photo)
                .b(R.drawable.empty_photo)
                .c(R.drawable.empty_photo)
                .a(true).b(true).d(true)
                .a(Bitmap.Config.RGB_565)
                .a();

        String imagePath = getIntent().getStringExtra("extra_image");
        if (imagePath != null) {
            File image = new File(imagePath);
            imageLoader.a("file:///" + image.getAbsolutePath(), photoView, displayOptions, null);
            nameView.setText(image.getName());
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
