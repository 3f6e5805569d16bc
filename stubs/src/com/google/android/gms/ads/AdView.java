// Stand-in for the Google Mobile Ads SDK's banner AdView: a banner-sized placeholder box that
// reports a load to its listener on the main looper; no ad network is contacted.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    /** Error code reported when loadAd is called before the unit id and size are set. */
    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint boxPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean paused;
    private boolean destroyed;
    /** A load result that arrived while paused, delivered on resume. */
    private Runnable heldReport;

    public AdView(Context context) {
        super(context);
        boxPaint.setColor(Color.DKGRAY);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(20 * getResources().getDisplayMetrics().density);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final boolean valid = request != null && adUnitId != null && adSize != null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                report(valid);
            }
        });
    }

    public void resume() {
        paused = false;
        if (heldReport != null) {
            Runnable report = heldReport;
            heldReport = null;
            report.run();
        }
    }

    public void pause() {
        paused = true;
    }

    public void destroy() {
        destroyed = true;
        heldReport = null;
        handler.removeCallbacksAndMessages(null);
    }

    private void report(final boolean loaded) {
        if (destroyed) {
            return;
        }
        if (paused) {
            heldReport = new Runnable() {
                @Override
                public void run() {
                    report(loaded);
                }
            };
            return;
        }
        if (adListener == null) {
            return;
        }
        if (loaded) {
            adListener.onAdLoaded();
        } else {
            adListener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int width = Math.round(adSize.getWidthDp() * density);
        int height = Math.round(adSize.getHeightDp() * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, height, boxPaint);
        float baseline = height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText("Ad", width / 2f, baseline, textPaint);
    }
}
