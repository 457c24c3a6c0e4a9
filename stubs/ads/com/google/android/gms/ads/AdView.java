// Stand-in for the ads SDK's banner view, which no package registry serves: it loads no ad and
// shows nothing, so the app's lists run without the SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // No ad comes, so the banner takes no room.
    public void loadAd(AdRequest adRequest) {
        setVisibility(GONE);
    }

    public void pause() {
    }

    public void resume() {
    }
}
