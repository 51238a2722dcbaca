/*
 * Shows a titled help page chosen by the "content" extra and renders its HTML in a text view. Only
 * the key "reputation" is known; any other or missing key shows a toast and closes the screen. The
 * Up button behaves like Back.
 */
package com.welvivia.aroundme;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

public class ContentInfoActivity extends androidx.appcompat.app.AppCompatActivity {

    TextView descriptionView;
    String title, htmlContent;
    /**
     * HTML for the reputation page; the <br/> tags provide the spacing between blocks once it is
     * rendered.
     */
    String defaultContent = "<p>Reputations are specially granted points to the users based on their quality contributions to the App that helps to improve the overall experience. Your reputation points will be visible to the people who visits your profile.</p>" +
            "<h4><br/>How can users gain or lose Reputation points?</h4>" +
            "<p><br/>There are many ways to earn reputation points as well as to loose it.</p>" +
            "<p><br/><b>You gain reputation when:</b><br/></p>" +
            "<ul><li>You provide valuable ideas or feedback that can improve the overall quality of the App</li><li>You report some account or post for some valid reasons</li></ul>" +
            "<p><br/><b>You lose reputation when:</b><br/></p>" +
            "<ul><li>You report any account or post without valid reasons.</li><li>Your account is blocked by someone.</li><li>Your post gets reported for false contents.</li></ul>";

    /**
     * Sets title and htmlContent for a known key and returns true; for any other key both stay
     * null and it returns false. A null content would throw on equals, so onCreate checks for null
     * before calling this.
     */
    boolean loadContent(String content){
        if(content.equals("reputation")){
            title = getString(R.string.reputation_content_info_title);
            htmlContent = defaultContent;
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_info);
        descriptionView = (TextView)findViewById(R.id.descriptionTextView);


        String content = getIntent().getStringExtra("content");
        if(content==null || !loadContent(content)){
            Toast.makeText(this,"No info found",Toast.LENGTH_SHORT).show();
            finish();
            // The return stops onCreate before the title and text are set from null fields.
            return;
        }
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // FROM_HTML_MODE_COMPACT needs API 24 (N); older versions use the one-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            descriptionView.setText(Html.fromHtml(htmlContent,Html.FROM_HTML_MODE_COMPACT));
        } else {
            descriptionView.setText(Html.fromHtml(htmlContent));
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the Up arrow enabled in onCreate; it is handled as Back and
        // reported as consumed.
        if (id == android.R.id.home)
        {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
