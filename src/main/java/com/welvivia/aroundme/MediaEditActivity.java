/*
 * Image editor that draws scribbles, text and stickers onto a picture and returns the edited
 * result. onCreate loads the image named by the "uri" extra into a ScribbleView and wires up a
 * colour picker and a controls panel. The panel calls the ControlsListener methods, which switch
 * the view's modes and toggle the picker. Cropping and sticker picking run as child activities
 * that return through onActivityResult, using request codes 1 and 10. Saving exports the view to a
 * bitmap, caches it as a JPEG and returns its URI as the activity result.
 */
package com.welvivia.aroundme;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.welvivia.aroundme.OtherClasses.callbacks.BitmapListener;
import com.welvivia.aroundme.Views.scribbles.StickerSelectActivity;
import com.welvivia.aroundme.Views.scribbles.model.EntityPaint;
import com.welvivia.aroundme.Views.scribbles.model.StrokeStyle;
import com.welvivia.aroundme.Views.scribbles.model.TextEntityStyle;
import com.welvivia.aroundme.Views.scribbles.widget.ImageEditControlsPanel;
import com.welvivia.aroundme.Views.scribbles.widget.MotionView;
import com.welvivia.aroundme.Views.scribbles.widget.ScribbleView;
import com.welvivia.aroundme.Views.scribbles.widget.VerticalSlideColorPicker;
import com.welvivia.aroundme.Views.scribbles.widget.entity.ImageEntity;
import com.welvivia.aroundme.Views.scribbles.widget.entity.MotionEntity;
import com.welvivia.aroundme.Views.scribbles.widget.entity.TextEntity;
import com.welvivia.aroundme.data.MediaUtils;
import com.welvivia.aroundme.util.MessageFormatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MediaEditActivity extends AppCompatActivity implements VerticalSlideColorPicker.ColorPickListener,
        ImageEditControlsPanel.ControlsListener {

    private VerticalSlideColorPicker colorPicker;
    public ScribbleView scribbleView;
    ImageEditControlsPanel controlsPanel;

    /**
     * Keeps the controls panel and colour picker in step with the view's selection; the picker is
     * shown only for text entities, because colour changes apply to text and brush, not stickers.
     */
    private final MotionView.MotionViewCallback motionViewCallback = new MotionView.MotionViewCallback() {

        @Override
        public void onEntitySelected( MotionEntity entity )
        {
            // A null entity means the selection was cleared.
            if (entity == null)
            {
                controlsPanel.resetSelection();
                colorPicker.setVisibility(View.GONE);
            }
            else if (entity instanceof TextEntity)
            {
                controlsPanel.setTextSelected(true);
                colorPicker.setVisibility(View.VISIBLE);
            }
            else {
                controlsPanel.setStickerSelected(true);
                colorPicker.setVisibility(View.GONE);
            }
        }

        @Override
        public void onEntityRemoveRequested( MotionEntity entity_ )
        {
            removeSelectedEntity();
        }
    };

    /**
     * Sizes the sticker against the current view dimensions, so it is meant to be called after
     * layout, when the width and height are non-zero.
     */
    private void addSticker( Bitmap bitmap )
    {
        EntityPaint ePaint = new EntityPaint();

        ImageEntity stickerEntity = new ImageEntity(ePaint, bitmap, scribbleView.getWidth(), scribbleView.getHeight());
        scribbleView.addEntity(stickerEntity);
    }

    /**
     * Builds the default text style with a black stroke; addTextEntity then overrides the stroke
     * colour with the panel's tool colour.
     */
    private TextEntityStyle createTextEntity()
    {
        TextEntityStyle eStyle = new TextEntityStyle();
        StrokeStyle stroke = new StrokeStyle();
        stroke.setColor( Color.BLACK );
        stroke.setSize( 0.075f );
        eStyle.setStroke( stroke );

        return eStyle;
    }

    private void removeSelectedEntity()
    {
        TextEntity selectedEntity = scribbleView.getSelectedTextEntity();
        if (selectedEntity != null)
        {
            scribbleView.editTextEntity(selectedEntity);
        }
    }

    @Override
    public void onTextModeChanged( boolean textMode_ )
    {
        // Entering text mode adds a new text entity and turns drawing off, so touches go to the
        // text rather than the brush.
        if (textMode_) {
            addTextEntity();
            scribbleView.setDrawingMode(false);
            colorPicker.setVisibility(View.VISIBLE);
        } else
        {
            scribbleView.exitTextMode();
            colorPicker.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a text entity, places it, opens it for editing and then applies the current tool
     * colour.
     */
    protected void addTextEntity()
    {
        TextEntityStyle eStyle = createTextEntity();

        final TextEntity entity = new TextEntity( eStyle, scribbleView.getWidth(), scribbleView.getHeight() );
        scribbleView.addEntity( entity );

        PointF center = entity.getCenter();
        // Halving y moves the entity up to half its default height, for example from a centre at
        // y=800 to y=400, while x stays the same.
        center.y = center.y * 0.5f;

        entity.moveCenterTo(center);

        scribbleView.invalidate();
        scribbleView.editTextEntity(entity);

        // The colour is applied after the entity is added and edited, and refresh redraws it with
        // the new stroke.
        entity.getScribble().getStroke().setColor( controlsPanel.getToolColor() );
        entity.refresh();

        scribbleView.invalidate();
    }

    @Override
    public void onColorChanged( int color_ )
    {
        // A colour of 0 (fully transparent) is replaced with red, which is also the starting tool
        // colour set in onCreate.
        if (color_ == 0)
            color_ = Color.RED;
        scribbleView.setDrawingBrushColor(color_);
        controlsPanel.setToolColor( color_ );
        TextEntity textEntity_ = scribbleView.getSelectedTextEntity();

        // With no text selected, only the brush and panel colours change.
        if (textEntity_ == null)
        {
            return;
        }

        textEntity_.getScribble().getStroke().setColor( color_ );
        textEntity_.refresh();
        scribbleView.invalidate();
    }

    @Override
    public void onClearRequested()
    {
        scribbleView.clear();
        colorPicker.setVisibility( View.GONE );
    }

    @Override
    public void onStickerRequested( boolean show_ )
    {
        colorPicker.setVisibility( View.GONE );

        // Drawing is turned off before the picker opens; the chosen sticker comes back in
        // onActivityResult with request code 10.
        if( show_ ) {
            scribbleView.setDrawingMode( false );

            Intent intent = new Intent( this, StickerSelectActivity.class );
            startActivityForResult( intent, 10 );
        }
    }

    @Override
    public void onUndoRequested()
    {
        scribbleView.undo();
    }

    @Override
    public void onDrawingModeChanged( boolean drawingModeOn_ )
    {
        scribbleView.setDrawingMode( drawingModeOn_ );
        colorPicker.setVisibility( drawingModeOn_ ? View.VISIBLE : View.GONE );
    }

    /**
     * Current image location as a string, passed to the crop activity; after a successful crop it
     * is replaced with the cropped result, so a later crop starts from that.
     */
    String imageUri;
    @Override
    protected void onActivityResult( int requestCode_, int resultCode_, Intent data_ )
    {
        super.onActivityResult( requestCode_, resultCode_, data_ );
        if (requestCode_ == 1 && resultCode_ == Activity.RESULT_OK) {
            // This local Uri shadows the field, so the field is updated through this.imageUri on
            // the next line.
            Uri imageUri = data_.getData();
            this.imageUri = data_.getData().toString();
            scribbleView.setImage( imageUri);
            scribbleView.invalidate();
        }
        else if( requestCode_ == 10 && resultCode_ == Activity.RESULT_OK && data_ != null ) {
            // The extra is an asset path, so decoding goes through the AssetManager on a pool
            // thread, and the sticker is added back on the UI thread in onPostExecute.
            final String file = data_.getStringExtra( "extra_sticker_file" );

            new AsyncTask<Void, Void, Bitmap>()
            {
                @Override
                protected Bitmap doInBackground( Void ... params )
                {
                    // try-with-resources closes the asset stream even when decoding fails.
                    try( InputStream in = getAssets().open( file ) )
                    {
                        return BitmapFactory.decodeStream( in );
                    }
                    catch( IOException e )
                    {

                    }
                    return null;
                }


                @Override
                protected void onPostExecute( Bitmap bitmap )
                {
                    addSticker( bitmap );
                }
            }.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );


        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState_ )
    {
        super.onCreate( savedInstanceState_ );
        setContentView( R.layout.media_edit_activity );

        Toolbar toolbar = ( Toolbar ) findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        toolbar.findViewById( R.id.up_button )
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick( View v_ ) {
                        // Calls the superclass back handling directly, so leaving through the up
                        // button gives no RESULT_OK and no data.
                        MediaEditActivity.super.onBackPressed();
                    }
                } );

        getSupportActionBar().setDisplayShowHomeEnabled( false );
        getSupportActionBar().setDisplayHomeAsUpEnabled( false );

        // The "uri" extra is required here, because it is parsed and loaded into the view a few
        // lines below.
        imageUri = getIntent().getStringExtra( "uri" );

        colorPicker = ( VerticalSlideColorPicker ) findViewById( R.id.scribble_color_picker );
        colorPicker.setVisibility(	View.GONE );
        colorPicker.setOnColorChangeListener( this );

        controlsPanel = ( ImageEditControlsPanel ) findViewById( R.id.imageEditControlsPanel );
        controlsPanel.setListener(this);
        controlsPanel.setToolColor( Color.RED );

        scribbleView = ( ScribbleView ) findViewById( R.id.scribble_view );
        scribbleView.setImage(Uri.parse( imageUri ));
        scribbleView.setMotionViewCallback( motionViewCallback );
    }

    @Override
    public void onSaveRequested()
    {
        // Export is asynchronous; a null bitmap ends the save without setting a result or
        // finishing.
        scribbleView.exportBitmap(this, new BitmapListener() {

            @Override
            public void onBitmapReady( Bitmap bitmap_ )
            {
                if( bitmap_ == null )
                    return;

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // JPEG at quality 100, matching the "image/jpeg" type given to the cache write
                // below.
                bitmap_.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                byte[] byteArr = bytes.toByteArray();
                InputStream is = new ByteArrayInputStream(byteArr);
                Uri uri = MediaUtils.saveStreamToCache( getApplicationContext(),
                        is, System.currentTimeMillis(), "image/jpeg", MessageFormatter.createMediaFileName(1), 0L );
                // The view is pointed at the cached file before the activity returns that file's
                // URI with RESULT_OK.
                scribbleView.setImage( uri );

                Intent intent = new Intent();
                intent.setData( uri );
                MediaEditActivity.this.setResult( Activity.RESULT_OK, intent );
                MediaEditActivity.this.finish();
            }
        });
    }

    @Override
    public void onCropRequested()
    {
        // The crop result returns with request code 1 and replaces both the displayed image and
        // imageUri.
        Intent intent = new Intent( this, ImageCropActivity.class );
        intent.putExtra( "uri", imageUri );
        startActivityForResult( intent, 1 );
    }
}
