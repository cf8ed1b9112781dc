// Stand-in for the tooltip library it.sephiroth.android.library.tooltip (1.x API): a plain text box laid over
// the activity's window beside its anchor, with a small arrow; a touch closes it as its close policy says.
package it.sephiroth.android.library.tooltip;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class Tooltip {

    private Tooltip() {
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    /**
     * Only two sides are offered, whereas the library's Gravity also has LEFT, RIGHT and CENTER.
     */
    public enum Gravity { TOP, BOTTOM }

    public interface Callback {
        void onTooltipClose(TooltipView tooltipView, boolean fromUser, boolean containsTouch);

        void onTooltipFailed(TooltipView tooltipView);

        void onTooltipShown(TooltipView tooltipView);

        void onTooltipHidden(TooltipView tooltipView);
    }

    // No animation is played.
    public static final class AnimationBuilder {
        public static final AnimationBuilder DEFAULT = new AnimationBuilder();
    }

    public static final class ClosePolicy {
        private boolean insideClose, insideConsume, outsideClose, outsideConsume;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideClose = close;
            insideConsume = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideClose = close;
            outsideConsume = consume;
            return this;
        }
    }

    public static final class Builder {
        private View anchor;
        private Gravity gravity = Gravity.BOTTOM;
        private ClosePolicy closePolicy = new ClosePolicy();
        private long closeTimeout, activateDelay, showDelay;
        private CharSequence text;
        private int maxWidth, styleId;
        private boolean arrow;
        private Callback callback;

        /**
         * The id is ignored here, whereas the library's Builder keeps it as the tooltip's id.
         */
        public Builder(int id) {
        }

        public Builder anchor(View anchor, Gravity gravity) {
            this.anchor = anchor;
            this.gravity = gravity;
            return this;
        }

        // A timeout of 0 keeps the tooltip until it is closed.
        public Builder closePolicy(ClosePolicy closePolicy, long timeout) {
            this.closePolicy = closePolicy;
            closeTimeout = timeout;
            return this;
        }

        public Builder activateDelay(long delay) {
            activateDelay = delay;
            return this;
        }

        public Builder showDelay(long delay) {
            showDelay = delay;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        // No overlay is drawn.
        public Builder withOverlay(boolean overlay) {
            return this;
        }

        // The style's android: text and background attributes are applied to the text box.
        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animation) {
            return this;
        }

        public Builder withCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    /**
     * Fills the activity's window and holds the text box, moved beside the anchor before each draw. It goes away
     * when closed, removed, or when its anchor leaves the window.
     */
    public static final class TooltipView extends FrameLayout {
        private final Builder builder;
        private final TextView textView;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int arrowSize;
        private long shownAt;
        private int arrowX;

        private final ViewTreeObserver.OnPreDrawListener positioner = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int[] anchorAt = new int[2], selfAt = new int[2];
                builder.anchor.getLocationInWindow(anchorAt);
                getLocationInWindow(selfAt);
                arrowX = anchorAt[0] - selfAt[0] + builder.anchor.getWidth() / 2;
                int x = arrowX - textView.getWidth() / 2;
                // The box is only kept inside this view sideways and stays on the chosen side of
                // the anchor even when it does not fit there, whereas the library can move a
                // tooltip to another gravity that fits.
                x = Math.max(0, Math.min(x, getWidth() - textView.getWidth()));
                int y = anchorAt[1] - selfAt[1];
                y = builder.gravity == Gravity.TOP ? y - textView.getHeight() - arrowSize : y + builder.anchor.getHeight() + arrowSize;
                if (textView.getTranslationX() != x || textView.getTranslationY() != y) {
                    textView.setTranslationX(x);
                    textView.setTranslationY(y);
                    invalidate();
                }
                return true;
            }
        };

        private final View.OnAttachStateChangeListener anchorWatcher = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                remove();
            }
        };

        private final Runnable closeByTimeout = new Runnable() {
            @Override
            public void run() {
                if (builder.callback != null) builder.callback.onTooltipClose(TooltipView.this, false, false);
                remove();
            }
        };

        TooltipView(Context context, Builder builder) {
            super(context);
            this.builder = builder;
            setWillNotDraw(false);
            float density = getResources().getDisplayMetrics().density;
            arrowSize = builder.arrow ? (int) (8 * density) : 0;
            // Only the style's android: attributes reach the box through this TextView, so the box
            // is a plain rectangle, whereas the library reads its own tooltip attributes, such as
            // a corner radius.
            textView = new TextView(context, null, 0, builder.styleId);
            if (textView.getBackground() == null) {
                textView.setBackgroundColor(0xEE333333);
                textView.setTextColor(Color.WHITE);
            }
            int padding = (int) (8 * density);
            textView.setPadding(padding, padding, padding, padding);
            if (builder.maxWidth > 0) textView.setMaxWidth(builder.maxWidth);
            textView.setText(builder.text);
            arrowPaint.setColor(textView.getBackground() instanceof ColorDrawable ? ((ColorDrawable) textView.getBackground()).getColor() : 0xEE333333);
            addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        /**
         * The tooltip appears and goes away at once, whereas the library fades it in and out.
         */
        public void show() {
            if (getParent() != null) return;
            Context context = getContext();
            while (!(context instanceof Activity) && context instanceof ContextWrapper)
                context = ((ContextWrapper) context).getBaseContext();
            if (!(context instanceof Activity) || builder.anchor == null) {
                if (builder.callback != null) builder.callback.onTooltipFailed(this);
                return;
            }
            final ViewGroup window = (ViewGroup) ((Activity) context).getWindow().getDecorView();
            Runnable addToWindow = new Runnable() {
                @Override
                public void run() {
                    if (getParent() != null) return;
                    window.addView(TooltipView.this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    builder.anchor.addOnAttachStateChangeListener(anchorWatcher);
                    shownAt = SystemClock.uptimeMillis();
                    if (builder.closeTimeout > 0) handler.postDelayed(closeByTimeout, builder.closeTimeout);
                    if (builder.callback != null) builder.callback.onTooltipShown(TooltipView.this);
                }
            };
            if (builder.showDelay > 0) handler.postDelayed(addToWindow, builder.showDelay);
            else addToWindow.run();
        }

        public void remove() {
            handler.removeCallbacksAndMessages(null);
            if (builder.anchor != null) builder.anchor.removeOnAttachStateChangeListener(anchorWatcher);
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
                if (builder.callback != null) builder.callback.onTooltipHidden(this);
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            getViewTreeObserver().addOnPreDrawListener(positioner);
        }

        @Override
        protected void onDetachedFromWindow() {
            getViewTreeObserver().removeOnPreDrawListener(positioner);
            super.onDetachedFromWindow();
        }

        // A touch inside the text box or outside it closes and consumes as the close policy says; a touch
        // not consumed goes on to the views below.
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN || SystemClock.uptimeMillis() < shownAt + builder.activateDelay)
                return false;
            Rect box = new Rect();
            textView.getHitRect(box);
            boolean inside = box.contains((int) event.getX(), (int) event.getY());
            if (inside ? builder.closePolicy.insideClose : builder.closePolicy.outsideClose) {
                if (builder.callback != null) builder.callback.onTooltipClose(this, true, inside);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        remove();
                    }
                });
            }
            return inside ? builder.closePolicy.insideConsume : builder.closePolicy.outsideConsume;
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (arrowSize == 0 || textView.getWidth() == 0) return;
            float x = Math.max(textView.getTranslationX() + arrowSize, Math.min(arrowX, textView.getTranslationX() + textView.getWidth() - arrowSize));
            float edge = builder.gravity == Gravity.TOP ? textView.getTranslationY() + textView.getHeight() : textView.getTranslationY();
            float tip = builder.gravity == Gravity.TOP ? edge + arrowSize : edge - arrowSize;
            Path path = new Path();
            path.moveTo(x - arrowSize, edge);
            path.lineTo(x + arrowSize, edge);
            path.lineTo(x, tip);
            path.close();
            canvas.drawPath(path, arrowPaint);
        }
    }
}
