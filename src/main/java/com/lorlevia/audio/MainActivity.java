package com.lorlevia.audio;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the bridge, or the web layer
        // cannot reach WebAuth.
        registerPlugin(WebAuthPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Giữ foreground service khi app vào nền lúc đang phát nhạc để audio
        // tiếp tục phát.
        PlaybackService.startIfPlaying(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Đang mở lại app thì không cần dịch vụ nền nữa.
        PlaybackService.stop(this);
    }
}
