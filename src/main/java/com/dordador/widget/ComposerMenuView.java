/*
 * Builds a bottom-left radial menu: a main button sits over three item buttons that fan out to
 * fixed offsets when opened and slide back when closed. A main button tap calls openComposer or
 * closeComposer, which start one animation per button. Each item's end listener turns its animated
 * offset into real layout margins and clears the animation, and the last one to finish clears
 * transitioning. Tapping an item shrinks the other two, grows and fades the chosen one, reports it
 * to the click listener, then 300 ms later resets every button to the closed state. The flags
 * composerOpened, transitioning and itemAnimating are shared by all these listeners and decide
 * which taps are taken.
 */
package com.dordador.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dordador.imagetalk.R;

public class ComposerMenuView extends FrameLayout {
    public ComposerMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public ComposerMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ComposerMenuView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Indexed 0 to 2 as statusButton, cameraButton, cameraButton2, the same order as the
     * selectedIndex values set by the item click handlers.
     */
    ImageView[] menuButtons = new ImageView[3];
    private ImageView menuButton, statusButton, cameraButton, cameraButton2;
    /**
     * Starts at -1; an item tap sets it to that item's index, so each item animation's end
     * listener can tell whether its view is the chosen one.
     */
    int selectedIndex = -1;
    private Animation menuCloseAnim, menuOpenAnim, statusOpenAnim,
            statusCloseAnim, cameraOpenAnim, cameraCloseAnim, cameraOpenAnim2,
            cameraCloseAnim2;

    private OnMenuItemClickListener menuItemClickListener;

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    private OnComposerOpenListener composerOpenListener;
    private OnComposerCloseListener composerCloseListener;
    /**
     * Flips at the start of a transition, not its end: openComposer sets it true, and
     * closeComposer or the delayed item reset sets it false.
     */
    boolean composerOpened = false;
    /**
     * Set by a main button tap. Cleared when the longest open animation (cameraOpenAnim2) or the
     * longest close animation (statusCloseAnim) ends, or by the item reset.
     */
    boolean transitioning = false;
    /**
     * True from an item tap until the chosen item's animation ends or the delayed reset runs;
     * while set it blocks main button taps, further item taps and closeComposer.
     */
    boolean itemAnimating = false;

    public interface OnMenuItemClickListener {
        public boolean onMenuItemClick(View v);
    }

    public interface OnComposerOpenListener {
        public void onComposerOpen();
    }

    public interface OnComposerCloseListener {
        public void onComposerClose();
    }

    private void initViews() {
        // One shared params object stacks all four buttons in the bottom-left corner with no
        // margins; menuButton is added last, so it draws on top of the three items.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
                        | Gravity.LEFT);
        Context context = getContext();

        statusButton = new ImageView(context);
        statusButton.setImageResource(R.drawable.btn_composer_status_drawable);
        statusButton.setId(R.id.main_composer_menu_btn_post_status);
        addView(statusButton, params);
        menuButtons[0] = statusButton;
        cameraButton = new ImageView(context);
        cameraButton.setImageResource(R.drawable.btn_composer_camera_drawable);
        cameraButton.setId(R.id.main_composer_menu_btn_take_photo);
        addView(cameraButton, params);
        menuButtons[1] = cameraButton;
        cameraButton2 = new ImageView(context);
        cameraButton2.setImageResource(R.drawable.btn_composer_checkin_drawable);
        cameraButton2.setId(R.id.main_composer_menu_btn_check_in);
        addView(cameraButton2, params);
        menuButtons[2] = cameraButton2;
        menuButton = new ImageView(context);
        menuButton.setImageResource(R.drawable.btn_composer_menu);
        addView(menuButton, params);

        Display display = ((WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        float density = displaymetrics.density;
        // Offsets are in pixels: 120 dp times screen density gives the fan radius, and slope is
        // its 45-degree share on each axis. At density 2.0, radius is 240 and slope is round(240 /
        // 1.414) = 170, so the diagonal item also lands about 240 px from the corner.
        int radius = (int) (120 * density);
        int slope = (int) Math.round(radius / Math.sqrt(2));

        // Open offsets are (x, y) from the corner: up by radius, diagonally up-right by slope, and
        // right by radius. Durations grow 150, 210, 270 ms so the items arrive one after another,
        // and cameraOpenAnim2 ends last.
        statusOpenAnim = createOpenAnimation(0, -radius, 150, statusButton);
        // Close offsets are the negatives of the open ones, because each item's margins already
        // hold its open position. Durations run the other way, so statusCloseAnim (100 ms offset
        // plus 270 ms) ends last; that is why its end listener clears transitioning.
        statusCloseAnim = createCloseAnimation(0, radius, 270, statusButton);
        cameraOpenAnim = createOpenAnimation(slope, -slope, 210, cameraButton);
        cameraCloseAnim = createCloseAnimation(-slope, slope, 210, cameraButton);
        cameraOpenAnim2 = createOpenAnimation(radius, 0, 270, cameraButton2);
        cameraCloseAnim2 = createCloseAnimation(-radius, 0, 150, cameraButton2);
        // The main button turns -135 degrees on opening and a full 360 on closing, each over 100
        // ms.
        menuOpenAnim = createMenuRotation(-135);
        menuCloseAnim = createMenuRotation(360);

        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps until the last open or close animation clears transitioning in its
                // end listener, and while an item tap animation is running.
                if (transitioning || itemAnimating)
                    return;
                // Set before the animations start, so a second tap while they run is dropped.
                transitioning = true;
                if (composerOpened) {
                    closeComposer();
                } else {
                    openComposer();
                }
            }
        });

        statusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemAnimating)
                    return;

                // Set first, so that taps on any item during the 150 ms animation are dropped.
                itemAnimating = true;
                // Each item handler runs the same sequence on all three items and differs only in
                // this index: the tapped item scales to 1.5x while fading, and the other two
                // shrink to nothing while fading.
                selectedIndex = 0;
                if (selectedIndex != -1) {
                    for (int i = 0; i < 3; i++) {
                        // Both animations are built for every item, but only one is started; the
                        // unused one never runs, so its end listener never fires.
                        Animation selectedItemAnimation = createItemAnimation(
                                1.5f, 1.5f, menuButtons[i], i);
                        Animation buddyItemAnimation = createItemAnimation(0f,
                                0f, menuButtons[i], i);

                        if (i == selectedIndex) {
                            menuButtons[i].startAnimation(selectedItemAnimation);
                        } else {
                            menuButtons[i].startAnimation(buddyItemAnimation);
                        }
                    }
                }
            }
        });
        cameraButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemAnimating)
                    return;

                itemAnimating = true;
                // Same sequence as the status handler, with this item at index 1.
                selectedIndex = 1;
                if (selectedIndex != -1) {
                    for (int i = 0; i < 3; i++) {
                        Animation selectedItemAnimation = createItemAnimation(
                                1.5f, 1.5f, menuButtons[i], i);
                        Animation buddyItemAnimation = createItemAnimation(0f,
                                0f, menuButtons[i], i);

                        if (i == selectedIndex) {
                            menuButtons[i].startAnimation(selectedItemAnimation);
                        } else {
                            menuButtons[i].startAnimation(buddyItemAnimation);
                        }
                    }
                }
            }
        });
        cameraButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemAnimating)
                    return;

                itemAnimating = true;
                // Same sequence as the status handler, with this item at index 2.
                selectedIndex = 2;
                if (selectedIndex != -1) {
                    for (int i = 0; i < 3; i++) {
                        Animation selectedItemAnimation = createItemAnimation(
                                1.5f, 1.5f, menuButtons[i], i);
                        Animation buddyItemAnimation = createItemAnimation(0f,
                                0f, menuButtons[i], i);

                        if (i == selectedIndex) {
                            menuButtons[i].startAnimation(selectedItemAnimation);
                        } else {
                            menuButtons[i].startAnimation(buddyItemAnimation);
                        }
                    }
                }
            }
        });

    }

    /**
     * Builds an item's close animation. The item first spins once in place for 100 ms; then, after
     * a 100 ms start offset, it slides by (xValue, yValue) back to the corner over time ms.
     * AnimationSet(false) keeps each child's own interpolator and duration.
     */
    private Animation createCloseAnimation(int xValue, int yValue, long time,
            final View view) {

        AnimationSet animSet = new AnimationSet(false);

        // Translate
        Animation translate = new TranslateAnimation(0, xValue, 0, yValue);
        translate.setStartOffset(100);
        translate.setDuration(time);
        translate.setInterpolator(new AccelerateDecelerateInterpolator());
        // Fill-after holds the slid-back position until the end listener moves the view there
        // through its layout params.
        translate.setFillAfter(true);
        translate.setFillEnabled(true);

        // Rotate
        Animation rotate = new RotateAnimation(0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotate.setDuration(100);
        rotate.setFillEnabled(true);
        rotate.setFillAfter(true);

        animSet.addAnimation(translate);
        animSet.addAnimation(rotate);
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // view verschieben
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
                                | Gravity.LEFT);
                // Zero margins put the view back in the corner, where the translation left it, so
                // clearing the animation does not make it jump. It is then made unclickable while
                // it lies under the main button.
                lp.setMargins(0, 0, 0, 0);
                view.setLayoutParams(lp);
                view.setClickable(false);
                view.clearAnimation();

                // The animation passed in is the set itself, so this matches only the status
                // item's set, which is the last of the three close animations to end.
                if (animation == statusCloseAnim) {
                    transitioning = false;
                    invalidate();
                }
            }
        });

        return animSet;
    }

    /**
     * Builds an item's open animation: the item slides by (xValue, yValue) while turning from 360
     * back to 0 degrees over the same time ms. The overshoot interpolator, with tension 1.25,
     * carries it past the target and back.
     */
    private Animation createOpenAnimation(int xValue, int yValue, long time,
            final View view) {
        AnimationSet animSet = new AnimationSet(false);

        // Translate
        Animation translate = new TranslateAnimation(0, xValue, 0, yValue);
        // Interpolator for bounce effect
        translate.setInterpolator(new OvershootInterpolator(1.25f));
        translate.setDuration(time);
        translate.setFillAfter(true);
        translate.setFillEnabled(true);

        // Rotate
        Animation rotate = new RotateAnimation(360.0f, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotate.setDuration(time);

        animSet.addAnimation(rotate);
        animSet.addAnimation(translate);
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // view verschieben
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
                                | Gravity.LEFT);
                // Left margin xValue and bottom margin -yValue place the view where the
                // translation ended, since y is negative for upward moves. With radius 240, the
                // status item gets bottom margin 240, and the camera item gets left 170 and bottom
                // 170.
                lp.setMargins(xValue, 0, 0, -yValue);
                view.setLayoutParams(lp);
                view.setClickable(true);
                view.clearAnimation();

                // cameraOpenAnim2 runs longest (270 ms), so it is the last open animation to end,
                // and its end lets main button taps through again.
                if (animation == cameraOpenAnim2) {
                    transitioning = false;
                    invalidate();
                }
            }
        });
        return animSet;
    }

    /**
     * Builds the main button's rotation about its centre by the given angle over 100 ms; the same
     * instance is reused on every open or close.
     */
    private Animation createMenuRotation(float angle) {
        Animation rotate = new RotateAnimation(0.0f, angle,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotate.setDuration(100);
        rotate.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animation.setFillAfter(true);
            }
        });
        return rotate;
    }

    /**
     * Builds the tap feedback for one item: it scales about its centre to (scaleX, scaleY) and
     * fades to transparent over 150 ms. The set is created with true, so both children share its
     * accelerate-decelerate interpolator. index is the item's place in menuButtons and is compared
     * with selectedIndex when the animation ends.
     */
    private Animation createItemAnimation(float scaleX, float scaleY, final View view,
            final int index) {
        AnimationSet animSet = new AnimationSet(true);

        // Alpha
        AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
        alpha.setDuration(150);
        alpha.setFillAfter(true);

        // Interpolator
        animSet.setInterpolator(new AccelerateDecelerateInterpolator());

        // Scale
        Animation scale = new ScaleAnimation(1f, scaleX, 1f, scaleY,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        scale.setDuration(150);
        scale.setFillAfter(true);

        animSet.setFillAfter(true);
        animSet.addAnimation(scale);
        animSet.addAnimation(alpha);
        animSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE keeps the faded item hidden until the delayed reset makes it visible again.
                view.setVisibility(View.GONE);

                // nach einer bestimmten Zeit werden diese view wiederhergestell
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Each of the three item animations posts its own reset 300 ms after it
                        // ends, so this runs three times. Each run puts the whole menu into the
                        // closed state: every flag is cleared, and all items return to the corner,
                        // unclickable and visible.
                        transitioning = false;
                        itemAnimating = false;
                        composerOpened = false;

                        // menu button
                        menuButton.clearAnimation();
                        // The image is reset after clearAnimation, which leaves the main button
                        // unrotated, as after a close.
                        menuButton.setImageResource(R.drawable.btn_composer_menu);
                        // schlie√üt das menu.
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                Gravity.BOTTOM | Gravity.LEFT);
                        lp.setMargins(0, 0, 0, 0);

                        // status button
                        statusButton.clearAnimation();
                        statusButton.setLayoutParams(lp);
                        statusButton.setClickable(false);

                        // camera
                        cameraButton.clearAnimation();
                        cameraButton.setLayoutParams(lp);
                        cameraButton.setClickable(false);

                        // camera2
                        cameraButton2.clearAnimation();
                        cameraButton2.setLayoutParams(lp);
                        cameraButton2.setClickable(false);

                        statusButton.setVisibility(View.VISIBLE);
                        cameraButton.setVisibility(View.VISIBLE);
                        cameraButton2.setVisibility(View.VISIBLE);

                        invalidate();
                    }
                }, 300);
                // Only the tapped item's end reports the click. It clears itemAnimating at once,
                // about 300 ms before the reset would.
                if (index == selectedIndex && selectedIndex != -1
                        && menuItemClickListener != null) {
                    itemAnimating = false;
                    menuItemClickListener.onMenuItemClick(view);
                }
            }
        });
        return animSet;
    }

    public boolean hasComposerOpend() {
        // True only when the menu is opened and no open or close animation is running; during the
        // open animation this is false even though composerOpened is already true.
        return composerOpened && !transitioning;
    }

    public void closeComposer() {
        // An item tap animation closes the menu in its own reset; starting the close animations
        // now would replace it before its end listener runs.
        if (itemAnimating) {
            return;
        }
        // composerOpened flips and the close listener fires before the animations start, not when
        // they end.
        composerOpened = false;
        if (composerCloseListener != null) {
            composerCloseListener.onComposerClose();
        }
        // All four animations start together; their different durations and offsets make
        // statusCloseAnim finish last.
        menuButton.startAnimation(menuCloseAnim);
        statusButton.startAnimation(statusCloseAnim);
        cameraButton.startAnimation(cameraCloseAnim);
        cameraButton2.startAnimation(cameraCloseAnim2);
    }

    public void openComposer() {
        // Starts the fan-out with no guard of its own; the main button handler is what blocks it
        // during a transition or an item animation.
        composerOpened = true;
        if (composerOpenListener != null) {
            composerOpenListener.onComposerOpen();
        }
        menuButton.startAnimation(menuOpenAnim);
        statusButton.startAnimation(statusOpenAnim);
        cameraButton.startAnimation(cameraOpenAnim);
        cameraButton2.startAnimation(cameraOpenAnim2);
    }

    public void setOnComposerOpenListener(OnComposerOpenListener listener) {
        composerOpenListener = listener;
    }

    public void setOnComposerCloseListener(OnComposerCloseListener listener) {
        composerCloseListener = listener;
    }
}
