/*
 * A LinearLayout placed under a text field that swaps between the system soft keyboard and two
 * in-app panels, an emoji grid and a sticker tab bar, each sized to match the keyboard. On every
 * measure pass it infers whether the soft keyboard is visible by comparing the root view height
 * with the visible window frame, stores the portrait keyboard height in the default
 * SharedPreferences, and fires keyboard shown or hidden transitions. Opening a panel while the
 * keyboard is up stores a PendingAction that adds the panel only once the keyboard is seen to
 * close. Switching back stores one that removes the panels once the keyboard is seen to open.
 * Callers set the activity and call attachTo before opening panels, and call dispose to persist
 * recent emoji data.
 */
package com.welvivia.aroundme.Utils.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Views.EmojiIconImage;
import com.welvivia.aroundme.Views.EmojiIconImageViewHolder;
import com.welvivia.aroundme.Views.Sticker.management.StickerManagementActivity;
import com.welvivia.aroundme.feed.MapsFragment;
import com.welvivia.sticker_view.sticker.StickerFragment;
import com.welvivia.sticker_view.sticker.StickerItem;
import com.welvivia.sticker_view.sticker.StickerManager;
import com.vanniktech.emoji.EmojiImageView;
import com.vanniktech.emoji.listeners.OnEmojiLongClickListener;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.EmojiVariantPopup;
import com.vanniktech.emoji.EmojiView;
import com.vanniktech.emoji.RecentEmojiManager;
import com.vanniktech.emoji.VariantEmojiManager;

import app.sticker.ui.StickerTabBar;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class EmojiLayout extends LinearLayout {

    /**
     * One-shot callback run by the next keyboard shown or hidden transition; assigning a new one
     * replaces any earlier one, and each one sets this back to null after acting.
     */
    PendingAction pendingAction = null;

    /**
     * Fresh wrapper created on every showEmojiDrawer call; hideEmojiDrawer empties and detaches it
     * so the emoji view can be re-parented later.
     */
    MapsFragment.TouchInterceptLayout emojiContainer;
    StickerTabBar stickerDrawer;
    /**
     * Starts at -1, which no rotation constant equals, so the first measure pass always counts as
     * a rotation change and resets the keyboard state.
     */
    private int lastRotation = -1;
    /**
     * True between a detected keyboard show and the next detected hide; it decides whether opening
     * a panel must wait for the keyboard to close.
     */
    private boolean keyboardOpen = false;
    private final Rect windowFrame = new Rect();

    WeakReference<EditText> editText;
    WeakReference<EmojiIconImage> emojiIconImage;

    EmojiDrawerListener drawerListener;
    StickerFragment.StickerPackListener stickerListener;

    EmojiView emojiKeyboard;
    RecentEmojiManager recentEmojis;
    VariantEmojiManager variantEmojis;
    EmojiVariantPopup emojiPopup;

    /**
     * When true, switchToKeyboard closes any open panel at once instead of waiting for the
     * keyboard to appear.
     */
    boolean viewAsInDialog = false;
    /**
     * When true, the status bar height is not subtracted from the usable height in
     * updateKeyboardHeight.
     */
    boolean fullscreen = false;
    WeakReference<AppCompatActivity> activity;

    /**
     * Set as soon as a panel is requested, even while its display is still deferred behind a
     * PendingAction, so a second toggle goes back to the keyboard.
     */
    Boolean emojiDrawerShown = false;
    Boolean stickerDrawerShown = false;


    /**
     * Bottom stable inset subtracted from the root height. It is computed during construction,
     * when the view is usually not yet attached, so it can start at 0; updateKeyboardHeight
     * retries while it is still 0.
     */
    int viewInset = getViewInset();
    /**
     * A drop in visible height at or below this many pixels is not treated as a soft keyboard.
     */
    private int minKeyboardSize = getResources().getDimensionPixelSize(R.dimen.min_keyboard_size);

    private int minCustomKeyboardSize =
            getResources().getDimensionPixelSize(R.dimen.min_custom_keyboard_size);

    private int defaultCustomKeyboardSize =
            getResources().getDimensionPixelSize(R.dimen.default_custom_keyboard_size);

    private int minCustomKeyboardTopMargin =
            getResources().getDimensionPixelSize(R.dimen.min_custom_keyboard_top_margin);

    public EmojiLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Limits x to the range min to max, e.g. clamp(1200, 600, 900) gives 900 and clamp(400, 600,
     * 900) gives 600; if min exceeds max the result is max.
     */
    public static int clamp(int x, int min, int max) {
        return Math.min(Math.max(x, min), max);
    }

    private int getDeviceRotation() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        return wm.getDefaultDisplay().getRotation();
    }

    /**
     * In landscape the panel takes half of the larger of this view's height and the root height,
     * e.g. a root of 1080 pixels gives 540.
     */
    private int getKeyboardLandscapeHeight() {
        return Math.max(getHeight(), getRootView().getHeight()) / 2;
    }

    /**
     * Returns the last measured portrait keyboard height, or the default size if none was saved,
     * kept at least the minimum custom size and low enough to leave the minimum top margin above
     * the panel.
     */
    private int getKeyboardPortraitHeight() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());

        return clamp(
                pref.getInt("keyboard_height_portrait", defaultCustomKeyboardSize),
                minCustomKeyboardSize,
                getRootView().getHeight() - minCustomKeyboardTopMargin);
    }

    /**
     * Reads the bottom stable inset of the window, typically the navigation bar area, which is not
     * part of the keyboard height. Any missing field or denied access on the reflective path
     * leaves the result at 0.
     */
    private int getViewInset() {
        int inset = 0;
        if (Build.VERSION.SDK_INT >= 29) {
            WindowInsets insets = getRootWindowInsets();
            if (insets != null) {
                Rect stableInsets = new Rect(
                        insets.getStableInsetLeft(),
                        insets.getStableInsetTop(),
                        insets.getStableInsetRight(),
                        insets.getStableInsetBottom());
                inset = stableInsets.bottom;
            }

        } else {
            // Older releases only expose the stable insets through the hidden attach info
            try {
                Field attachInfoField = View.class.getDeclaredField("mAttachInfo");
                attachInfoField.setAccessible(true);
                Object attachInfo = attachInfoField.get(this);
                if (attachInfo != null) {
                    Field stableInsetsField = attachInfo.getClass().
                            getDeclaredField("mStableInsets");
                    stableInsetsField.setAccessible(true);
                    Rect insets = (Rect) stableInsetsField.get(attachInfo);
                    inset = insets.bottom;

                }
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            }
        }
        return inset;
    }


    /**
     * Written under the same key that getKeyboardPortraitHeight reads, so a later panel opens at
     * the height of the last keyboard seen.
     */
    private void setKeyboardPortraitHeight(int height) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        pref.edit().putInt("keyboard_height_portrait", height).apply();
    }

    /**
     * Derives the soft keyboard height from how much the visible window frame is shorter than the
     * usable root height and turns crossings of the minimum size into shown or hidden transitions.
     * Landscape is never measured; it only forces a hidden transition if the keyboard was marked
     * open.
     */
    private void updateKeyboardHeight() {
        if (isLandscape()) {
            if (keyboardOpen) {
                onKeyboardHidden();
            }

            return;
        }

        if (viewInset == 0 && Build.VERSION.SDK_INT >= 21) {
            viewInset = getViewInset();
        }

        // The visible frame shrinks by the area the soft keyboard covers, which is what the
        // subtraction below relies on.
        getWindowVisibleDisplayFrame(windowFrame);

        int usableHeight = getRootView().getHeight() - viewInset;
        int statusBarHeight = 0;
        // Looks up the platform status bar dimension by name; a result of 0 means it was not found
        // and no status bar height is subtracted.
        int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarId > 0) statusBarHeight = getResources().getDimensionPixelSize(statusBarId);

        if (!fullscreen) usableHeight -= statusBarHeight;

        // Example: root 2000, inset 100 and status bar 60 give a usable height of 1840; a visible
        // frame 1100 tall then yields a keyboard height of 740.
        int keyboardHeight = usableHeight - (windowFrame.bottom - windowFrame.top);

        if (keyboardHeight > minKeyboardSize) {
            // The new height is saved whenever it differs from the current panel height, so panels
            // track keyboard size changes even while the keyboard stays open.
            if (getKeyboardHeight() != keyboardHeight) {
                setKeyboardPortraitHeight(keyboardHeight);
            }

            // The transition fires only on the first detection, so repeated measure passes with
            // the keyboard up do not repeat it.
            if (!keyboardOpen) {
                onKeyboardShown(keyboardHeight);
            }
        } else if (keyboardOpen) {
            onKeyboardHidden();
        }
    }

    /**
     * A rotation change forces a hidden transition, so portrait and landscape keyboard heights are
     * not mixed and a pending panel can be shown with the new orientation's height.
     */
    private void checkRotation() {
        int currentRotation = getDeviceRotation();
        if (lastRotation != currentRotation) {
            lastRotation = currentRotation;

            onKeyboardHidden();
        }
    }


    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        return super.onApplyWindowInsets(insets);
    }

    /**
     * Adds the emoji grid at the bottom of this layout inside a new touch-intercepting wrapper. If
     * the grid still has a parent from an earlier show, it is detached first, because a view
     * cannot be added to a second parent.
     */
    void showEmojiDrawer(int height, boolean animate) {

        if (emojiKeyboard.getParent() != null) {
            hideEmojiDrawer(true);
        }


        emojiContainer = new MapsFragment.TouchInterceptLayout(getContext(), new MapsFragment.TouchListener() {
            @Override
            public void onTouched() {
                // Stops ancestors from intercepting the gesture so that scrolling inside the emoji
                // grid is not taken over by an enclosing scrolling view.
                emojiKeyboard.getParent().requestDisallowInterceptTouchEvent(true);
            }
        });
        emojiContainer.addView(emojiKeyboard);
        addView(emojiContainer);

        // The layout params are read after adding the view, since the view has params once it is
        // added.
        ViewGroup.LayoutParams params = emojiKeyboard.getLayoutParams();
        params.height = height;
        emojiKeyboard.setLayoutParams(params);

        emojiKeyboard.setVisibility(View.VISIBLE);

    }

    /**
     * Same steps as showEmojiDrawer without a wrapper: any earlier attachment is removed before
     * the tab bar is added and sized.
     */
    void showStickerDrawer(int height, boolean animate) {
        if (stickerDrawer.getParent() != null) {
            hideStickerDrawer(true);
        }

        addView(stickerDrawer);

        ViewGroup.LayoutParams params = stickerDrawer.getLayoutParams();
        params.height = height;
        stickerDrawer.setLayoutParams(params);

        stickerDrawer.setVisibility(View.VISIBLE);

    }

    /**
     * Builds the emoji grid once, reusing existing recent and variant managers. Taps insert into
     * the attached text field, long presses open the variant popup, and the grid's backspace acts
     * as a delete key on that field.
     */
    void initEmojiKeyboard() {
        recentEmojis = (recentEmojis == null) ? new RecentEmojiManager(getContext()) : recentEmojis;
        variantEmojis = (variantEmojis == null) ? new VariantEmojiManager(getContext()) : variantEmojis;

        com.vanniktech.emoji.listeners.OnEmojiClickListener listener = new com.vanniktech.emoji.listeners.OnEmojiClickListener() {
            @Override
            public void onEmojiClick(EmojiImageView emojiImageView, com.vanniktech.emoji.emoji.Emoji emoji) {
                if (emoji != null) {


                     final int start = editText.get().getSelectionStart();
                     final int end = editText.get().getSelectionEnd();
                     // A negative selection start means the field has no cursor, so the emoji is
                     // appended; otherwise it replaces the selected range, e.g. selection 7 to 3
                     // replaces characters 3 to 7, and an empty selection simply inserts.
                     if (start < 0) {
                         editText.get().append(emoji.getUnicode());
                     } else {
                         editText.get().getText().replace(
                                 Math.min(start, end),
                                 Math.max(start, end),
                                 emoji.getUnicode(),
                                 0,
                                 emoji.getUnicode().length());
                     }
                }
                // Records the emoji as recent and as the chosen variant, refreshes the tapped cell
                // to show it and closes the variant popup if it was open.
                recentEmojis.addEmoji(emoji);
                variantEmojis.addVariant(emoji);

                emojiImageView.updateEmoji(emoji);
                emojiPopup.dismiss();
            }
        };

        class VariantPopupListener implements OnEmojiLongClickListener {
            @Override
            public void onEmojiLongClick(EmojiImageView view, com.vanniktech.emoji.emoji.Emoji emoji) {
                emojiPopup.show(view, emoji);
            }
        }

        VariantPopupListener variantListener = new VariantPopupListener();
        emojiPopup = new EmojiVariantPopup(getRootView(), listener);
        EmojiPopup.Builder animProvider = EmojiPopup.Builder.fromRootView(this);
        animProvider.setRecentEmoji(recentEmojis);
        animProvider.setVariantEmoji(variantEmojis);

        emojiKeyboard = new EmojiView(getContext(), listener, variantListener, animProvider);

        emojiKeyboard.setOnEmojiBackspaceClickListener(new com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener() {
            @Override
            public void onEmojiBackspaceClick(View view) {
                // Action 0 is ACTION_DOWN, so the field receives a single press of the delete key.
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
                editText.get().dispatchKeyEvent(event);
            }
        });

        emojiKeyboard.setVisibility(View.GONE);
    }

    /**
     * Needs the activity reference set beforehand, since both the tab bar and the pack-selected
     * action dereference it.
     */
    void initStickerDrawer(){

        final StickerFragment.StickerPackListener listener =
                new StickerFragment.StickerPackListener() {
                    @Override
                    public void onPackSelected() {
                        // Choosing a pack notifies the external listener and then opens the
                        // sticker management screen.
                        if (stickerListener != null) stickerListener.onPackSelected();
                        Intent in = new Intent(activity.get(), StickerManagementActivity.class);
                        activity.get().startActivity(in);
                    }

                    @Override
                    public void onStickerSelected(StickerItem item) {
                        StickerFragment.StickerItemListener stickerItemListener = stickerListener;
                        if (stickerItemListener != null) stickerItemListener.onStickerSelected(item);
                        // After forwarding the chosen sticker, its id is marked as last used so
                        // the sticker manager can track usage.
                        StickerManager.getInstance(getContext()).updateLastUsed(getContext(), item.id);
                    }
                };

        stickerDrawer = new StickerTabBar(getContext(), activity.get().getSupportFragmentManager(), 0, ContextCompat.getColor(getContext(), R.color.grey_700), 0, listener, activity);

        stickerDrawer.setVisibility(View.GONE);
    }

    /**
     * Marks the keyboard open, runs any pending action, then closes whichever panel is still shown
     * so the keyboard and a panel are not both displayed.
     */
    protected void onKeyboardShown(int keyboardHeight) {
        keyboardOpen = true;

        if (pendingAction != null) {
            pendingAction.onKeyboardShown();
        }

        handleBackPress();

    }

    /**
     * Marks the keyboard closed and runs the pending action, which is where a deferred panel gets
     * added.
     */
    protected void onKeyboardHidden() {
        keyboardOpen = false;

        if (pendingAction != null) {
            pendingAction.onKeyboardHidden();
        }
    }

    public void toggleEmojiDrawer() {
        if (emojiDrawerShown)
            switchToKeyboard();

        else
            openEmojiDrawer();


    }

    public void toggleStickerDrawer() {
        if (stickerDrawerShown)
            switchToKeyboard();

        else
            openStickerDrawer();
    }

    /**
     * Creates the emoji grid on first use. If the keyboard is open, showing is deferred until it
     * is detected as hidden; if the sticker panel is open, the panels are swapped in place;
     * otherwise the keyboard is dismissed and the grid shown directly.
     */
    public void openEmojiDrawer() {
        if (emojiKeyboard == null) {
            initEmojiKeyboard();
        }

        if (keyboardOpen) {
            // Wait for the soft keyboard to close before showing the drawer
            pendingAction = new PendingAction() {
                @Override
                public void onKeyboardShown() {
                }

                @Override
                public void onKeyboardHidden() {
                    showEmojiDrawer(getKeyboardHeight(), true);
                    pendingAction = null;
                }
            };

            hideKeyboard(editText.get());
        }
        else if (stickerDrawerShown) {
            hideStickerDrawer(true);
            showEmojiDrawer(getKeyboardHeight(), true);
        } else {
            hideKeyboard(editText.get());
            showEmojiDrawer(getKeyboardHeight(), true);
        }

        if (drawerListener != null) {
            drawerListener.onEmojiDrawerOpened();
        }

        emojiDrawerShown = true;

    }

    /**
     * Mirrors openEmojiDrawer for the sticker tab bar, creating it on first use and swapping it in
     * place of an open emoji panel.
     */
    public void openStickerDrawer() {
        if (stickerDrawer == null) {
            initStickerDrawer();
        }

        if (keyboardOpen) {
            // Wait for the soft keyboard to close before showing the drawer
            pendingAction = new PendingAction() {
                @Override
                public void onKeyboardShown() {
                }

                @Override
                public void onKeyboardHidden() {
                    showStickerDrawer(getKeyboardHeight(), true);
                    pendingAction = null;
                }
            };
            hideKeyboard(editText.get());
        } else if (emojiDrawerShown) {
            hideEmojiDrawer(true);
            showStickerDrawer(getKeyboardHeight(), true);
        } else {
            hideKeyboard(editText.get());
            showStickerDrawer(getKeyboardHeight(), true);
        }

        if (drawerListener != null) {
            drawerListener.onStickerDrawerOpened();
        }

        stickerDrawerShown = true;

    }

    /**
     * Posts the focus request and the input method call onto the field's message queue so they run
     * after the current event has been handled.
     */
    public void showSoftInput2(final EditText target) {
        target.post(new Runnable() {
            @Override
            public void run() {
                target.requestFocus();
                InputMethodManager imm = (InputMethodManager) target.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(target, 0);
            }
        });
    }

    /**
     * Removing all views from the wrapper detaches the emoji grid, which lets showEmojiDrawer put
     * it in a new wrapper later.
     */
    public void hideEmojiDrawer(boolean animate) {
        if (emojiContainer != null) {
            emojiContainer.removeAllViews();
            removeView(emojiContainer);
        }

        if (emojiKeyboard != null)
            emojiKeyboard.setVisibility(GONE);

        emojiDrawerShown = false;
    }

    public void hideStickerDrawer(boolean animate) {

        removeView(stickerDrawer);
        if (stickerDrawer != null)
            stickerDrawer.setVisibility(GONE);

        stickerDrawerShown = false;
    }


    /**
     * Closes at most one open panel per call, emoji before sticker, notifying the listener first
     * of the dismissal and then of which panel closed. Returns false when it closed a panel,
     * meaning the back press was handled, and true when nothing was open so the caller should
     * continue.
     */
    public boolean handleBackPress() {
        if (emojiDrawerShown || stickerDrawerShown) {
            if (drawerListener != null) {
                drawerListener.onDrawersDismissing();
            }
        }

        if (emojiDrawerShown) {
            hideEmojiDrawer(true);

            if (drawerListener != null) {
                drawerListener.onEmojiDrawerHidden();
            }

            emojiDrawerShown = false;
            return false;
        } else if (stickerDrawerShown) {
            hideStickerDrawer(true);

            if (drawerListener != null) {
                drawerListener.onStickerDrawerHidden();
            }

            stickerDrawerShown = false;
            return false;
        } else {
            return true;
        }

    }

    /**
     * Keyboard detection runs on every measure pass, before the children are measured.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        checkRotation();
        updateKeyboardHeight();

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Binds this layout to a text field and to an emoji button or a holder with emoji and sticker
     * buttons, first clearing the listeners it set on any previously attached field. The holder
     * itself receives drawer events when stickers are enabled; otherwise its emoji icon does and
     * the sticker button is hidden.
     */
    public void attachTo(WeakReference<EditText> edittext, WeakReference<? extends View> view, boolean setSticker) {
        if (editText != null) {
            editText.get().setOnClickListener(null);
            editText.get().setOnFocusChangeListener(null);
        }

        editText = edittext;

        if (view.get() instanceof EmojiIconImageViewHolder) {
                WeakReference<EmojiIconImageViewHolder> eivh_temp = new WeakReference<>((EmojiIconImageViewHolder) view.get());
                EmojiIconImageViewHolder eivh = (EmojiIconImageViewHolder) view.get();
                setEmojiDrawerListener(setSticker ? eivh : eivh.getEmojiEmotIcon());

                eivh.getEmojiEmotIcon().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleEmojiDrawer();
                    }
                });

                if (setSticker) {
                    eivh.getStickerEmotIcon().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleStickerDrawer();
                        }
                    });
                } else {
                    eivh.getStickerEmotIcon().setVisibility(GONE);
                }
        }
        else if (view.get() instanceof EmojiIconImage) {
            emojiIconImage = (new WeakReference<>((EmojiIconImage) view.get()));
            setEmojiDrawerListener(emojiIconImage.get());

            emojiIconImage.get().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleEmojiDrawer();
                }
            });
        }

        // Tapping or focusing the field always returns to the soft keyboard.
        editText.get().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToKeyboard();

            }
        });
        editText.get().setOnFocusChangeListener( new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    switchToKeyboard();

                }
            }
        });

    }

    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    // When set, switching to the keyboard also dismisses any open drawer
    public void setViewAsInDialog(boolean viewAsInDialog) {
        this.viewAsInDialog = viewAsInDialog;
    }

    public void setEmojiDrawerListener(EmojiDrawerListener listener) {
        this.drawerListener = listener;
    }

    public void setStickerListener(StickerFragment.StickerPackListener listener) {
        this.stickerListener = listener;
    }

    public void setActivity(WeakReference<AppCompatActivity> ac) {
        this.activity = ac;
    }

    @SuppressWarnings("WeakerAccess")
    public void setFullscreen(boolean fullscreen){
        this.fullscreen = fullscreen;
    }

    /**
     * Requests the soft keyboard and leaves the panels in place until the keyboard is detected, so
     * the area below the field does not go empty while the keyboard animates in.
     */
    void switchToKeyboard() {
        // Drawers are removed once the soft keyboard has actually appeared
        pendingAction = new PendingAction() {
            @Override
            public void onKeyboardShown() {
                hideEmojiDrawer(true);
                hideStickerDrawer(true);

                pendingAction = null;
            }

            @Override
            public void onKeyboardHidden() {
            }
        };

        editText.get().post(new Runnable() {
            @Override
            public void run() {
                editText.get().requestFocus();
                showSoftInput2(editText.get());
            }
        });

        if (EmojiLayout.this.drawerListener != null) {
            EmojiLayout.this.drawerListener.onKeyboardRequested();
        }

        // Must run before the flags are cleared below, since handleBackPress only closes a panel
        // whose flag is still set.
        if (viewAsInDialog)
            handleBackPress();

        // Flags are cleared at once, so a later toggle opens a panel rather than switching to the
        // keyboard again, even before the pending removal has run.
        stickerDrawerShown = emojiDrawerShown = false;

    }

    /**
     * Gives the height used for any panel: half the screen in landscape, or the saved and clamped
     * keyboard height in portrait.
     */
    public int getKeyboardHeight() {
        return isLandscape() ? getKeyboardLandscapeHeight() : getKeyboardPortraitHeight();
    }

    /**
     * Rotations of 90 and 270 degrees from the display's natural orientation count as landscape.
     */
    public boolean isLandscape() {
        int rotation = getDeviceRotation();
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
    }

    /**
     * Saves the recent and variant emoji data for the managers that were created.
     */
    public void dispose() {
        if (recentEmojis != null)
            recentEmojis.persist();

        if (variantEmojis != null)
            variantEmojis.persist();

    }

    public EmojiLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Callbacks for the next keyboard transition; only the method matching the awaited transition
     * does anything.
     */
    private interface PendingAction {
        void onKeyboardShown();
        void onKeyboardHidden();
    }

    /**
     * Receives panel and keyboard transitions so the owner can update its own controls, such as
     * the emoji and sticker buttons.
     */
    public interface EmojiDrawerListener {
        void onEmojiDrawerOpened();

        void onStickerDrawerOpened();

        void onKeyboardRequested();

        void onDrawersDismissing();

        void onEmojiDrawerHidden();

        void onStickerDrawerHidden();
    }



}
