/*
 * Completion of the video and a back press share one exit in done, so the broadcast always comes
 * before finish, whichever happens first.
 */
package com.tapfortap.sdk;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the video at the "url" extra for MRAIDController.playVideo. When the video ends or back is
 * pressed it tells the controller to clear its video background, and finishes.
 */
public class VideoAdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                done();
            }
        });
        setContentView(videoView);
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        videoView.start();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling, which would finish without sending the broadcast.
        done();
    }

    private void done() {
        // The action is the package name plus ".clearVideoBackground", so only a receiver
        // registered for this app's action name gets it.
        sendBroadcast(new Intent(IdInfo.getPackageName() + ".clearVideoBackground"));
        finish();
    }
}
