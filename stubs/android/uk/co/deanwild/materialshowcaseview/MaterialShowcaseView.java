// Replacement for the showcase-tips library (uk.co.deanwild.materialshowcaseview), which isn't served
// here: a tip drawn over the whole screen, dimming everything but its target view, with the tip's text
// and a dismiss word. Only the members the app calls.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    private static final String PREFS = "material_showcaseview_prefs";

    private final Activity activity;
    private final Paint dim = new Paint();
    private final Rect hole = new Rect();
    private final TextView contentView;
    private final TextView dismissView;
    private View target;
    private int shapePadding;
    private long delay;
    private boolean dismissOnTouch;
    private String singleUseId;
    private Runnable onDismissed;

    MaterialShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        dim.setColor(Color.argb(200, 0, 0, 0));
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(48, 48, 48, 48);
        contentView = new TextView(activity);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(18);
        dismissView = new TextView(activity);
        dismissView.setTextColor(Color.WHITE);
        dismissView.setTextSize(18);
        dismissView.setPadding(0, 32, 0, 0);
        dismissView.setOnClickListener(v -> dismiss());
        box.addView(contentView);
        box.addView(dismissView);
        addView(box, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
    }

    void setOnDismissed(Runnable onDismissed) {
        this.onDismissed = onDismissed;
    }

    /** Shows the tip after its delay; a single-use tip that was shown before is not shown again. */
    public boolean show() {
        if (singleUseId != null && activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(singleUseId, false)) {
            return false;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (activity.isFinishing()) return;
            ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }, delay);
        return true;
    }

    public void dismiss() {
        if (singleUseId != null) {
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(singleUseId, true).apply();
        }
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        if (onDismissed != null) onDismissed.run();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dismissOnTouch && event.getAction() == MotionEvent.ACTION_UP) dismiss();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] here = new int[2];
        getLocationOnScreen(here);
        hole.setEmpty();
        if (target != null) {
            int[] at = new int[2];
            target.getLocationOnScreen(at);
            hole.set(at[0] - here[0] - shapePadding, at[1] - here[1] - shapePadding,
                    at[0] - here[0] + target.getWidth() + shapePadding, at[1] - here[1] + target.getHeight() + shapePadding);
        }
        int width = getWidth();
        int height = getHeight();
        if (hole.isEmpty()) {
            canvas.drawRect(0, 0, width, height, dim);
            return;
        }
        canvas.drawRect(0, 0, width, hole.top, dim);
        canvas.drawRect(0, hole.bottom, width, height, dim);
        canvas.drawRect(0, hole.top, hole.left, hole.bottom, dim);
        canvas.drawRect(hole.right, hole.top, width, hole.bottom, dim);
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentView.setText(text);
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.dismissView.setText(text);
            return this;
        }

        /** The target is shown as it is, a rectangle: the only shape this replacement draws. */
        public Builder withRectangleShape() {
            // Here the call changes nothing, since this view always cuts a rectangle around the
            // target; in the showcase-tips library the shape is a circle by default, and this call
            // switches it to a rectangle.
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setShapePadding(int padding) {
            view.shapePadding = padding;
            return this;
        }

        public Builder setDelay(int delay) {
            view.delay = delay;
            return this;
        }

        public Builder singleUse(String id) {
            view.singleUseId = id;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }

        public MaterialShowcaseView show() {
            view.show();
            return view;
        }
    }
}
