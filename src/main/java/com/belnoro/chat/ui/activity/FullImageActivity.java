/*
 * Loads the image URL from the serializable "fullImageInfo" extra into a full-screen ImageView
 * through ChatImageLoader and Glide.
 */
package com.belnoro.chat.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.belnoro.chat.R;
import com.belnoro.chat.enity.FullImageInfo;
import com.belnoro.chat.util.ChatImageLoader;
import com.bumptech.glide.Glide;

/** Shows one chat image over the whole screen; a tap closes it. */
public class FullImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity_full_image);
        ImageView imageView = findViewById(R.id.chat_full_image_iv);
        FullImageInfo info = (FullImageInfo) getIntent().getSerializableExtra("fullImageInfo");
        // Without the extra the view stays empty, but a tap still closes the screen.
        if (info != null) {
            ChatImageLoader.loadImage(Glide.with(this), info.getImageUrl()).into(imageView);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called right after finish, so closing plays no enter animation and uses
                // chat_alpha_in as the exit animation.
                overridePendingTransition(0, R.anim.chat_alpha_in);
            }
        });
    }
}
