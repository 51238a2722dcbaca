package com.welvivia.aroundme.Views.scribbles.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.welvivia.aroundme.R;

/**
 * Tool bar of the image editor: draw, text and sticker toggles, and undo, clear, crop and save.
 * The draw and text modes exclude each other. A toggle that is on shows in the tool colour, one
 * that is off in white.
 */
public class ImageEditControlsPanel extends LinearLayout implements View.OnClickListener {

    public interface ControlsListener {

        void onDrawingModeChanged(boolean drawingModeOn);

        void onTextModeChanged(boolean textMode);

        void onStickerRequested(boolean show);

        void onUndoRequested();

        void onClearRequested();

        void onCropRequested();

        void onSaveRequested();
    }

    private final ToggleButton drawButton, textButton, stickerButton;
    private ControlsListener listener;
    private int toolColor = Color.RED;

    public ImageEditControlsPanel(Context context) {
        this(context, null);
    }

    public ImageEditControlsPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        inflate(context, R.layout.image_edit_controls_panel, this);
        drawButton = findViewById(R.id.edit_draw_button);
        textButton = findViewById(R.id.edit_text_button);
        stickerButton = findViewById(R.id.edit_sticker_button);
        drawButton.setOnClickListener(this);
        textButton.setOnClickListener(this);
        stickerButton.setOnClickListener(this);
        findViewById(R.id.edit_undo_button).setOnClickListener(this);
        findViewById(R.id.edit_clear_button).setOnClickListener(this);
        findViewById(R.id.edit_crop_button).setOnClickListener(this);
        findViewById(R.id.edit_save_button).setOnClickListener(this);
        updateButtons();
    }

    public void setListener(ControlsListener listener) {
        this.listener = listener;
    }

    public int getToolColor() {
        return toolColor;
    }

    public void setToolColor(int color) {
        toolColor = color;
        updateButtons();
    }

    /**
     * Turns the text and sticker toggles off without telling the listener.
     */
    public void resetSelection() {
        textButton.setChecked(false);
        stickerButton.setChecked(false);
        updateButtons();
    }

    public void setTextSelected(boolean selected) {
        textButton.setChecked(selected);
        if (selected) stickerButton.setChecked(false);
        updateButtons();
    }

    public void setStickerSelected(boolean selected) {
        stickerButton.setChecked(selected);
        if (selected) textButton.setChecked(false);
        updateButtons();
    }

    private void updateButtons() {
        for (CompoundButton button : new CompoundButton[]{drawButton, textButton, stickerButton}) {
            button.setTextColor(button.isChecked() ? toolColor : Color.WHITE);
        }
    }

    /**
     * A toggle has already flipped its own state when this runs.
     */
    @Override
    public void onClick(View v) {
        if (listener == null) return;
        int id = v.getId();
        if (id == R.id.edit_draw_button) {
            if (drawButton.isChecked() && textButton.isChecked()) {
                textButton.setChecked(false);
                listener.onTextModeChanged(false);
            }
            listener.onDrawingModeChanged(drawButton.isChecked());
        } else if (id == R.id.edit_text_button) {
            if (textButton.isChecked() && drawButton.isChecked()) {
                drawButton.setChecked(false);
                listener.onDrawingModeChanged(false);
            }
            listener.onTextModeChanged(textButton.isChecked());
        } else if (id == R.id.edit_sticker_button) {
            if (stickerButton.isChecked()) drawButton.setChecked(false);
            listener.onStickerRequested(stickerButton.isChecked());
        } else if (id == R.id.edit_undo_button) {
            listener.onUndoRequested();
        } else if (id == R.id.edit_clear_button) {
            listener.onClearRequested();
        } else if (id == R.id.edit_crop_button) {
            listener.onCropRequested();
        } else if (id == R.id.edit_save_button) {
            listener.onSaveRequested();
        }
        updateButtons();
    }
}
