/*
 * Shows the FAQ entries kept in the local DataStore as a list of tappable titles, and opens an
 * entry's description in a dialog when it is tapped. onCreate installs the toolbar as the action
 * bar. dataBindControls then reads the stored FAQ list and passes it to addInformationItemsToView,
 * which clears the container and inflates one row per entry. Each row's click listener strips
 * paragraph tags from the entry, converts the text to styled HTML and shows it in a MaterialDialog
 * whose links can be followed.
 */
package com.velsafen.grundfoswhistleblowersystem.FAQ;

import Logics.DataStore;
import Logics.HtmlLogic;

import Services.Common.GetInitials.RO.FAQRO;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.velsafen.grundfoswhistleblowersystem.BaseActivity;
import com.velsafen.grundfoswhistleblowersystem.R;

import java.util.List;

public class InformationListActivity extends BaseActivity {

    private LinearLayout mInformationList;
    private Toolbar mMyToolbar;
    private BaseActivity mActivity;//keep a reference to the baseactivity for when we show a dialog (context reference)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information_list);

        // Must be set before dataBindControls, because the DataStore there is built with mActivity
        // as its context.
        mActivity = this;

        mMyToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(mMyToolbar);

        // Runs after setContentView, so findViewById can find the list container in the inflated
        // layout.
        dataBindControls();
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)
        {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The FAQ list read here is passed on without a null check, so a list must already be stored
     * under DATASTORE_FAQS.
     */
    private void dataBindControls() {
        //load the Control References
        mInformationList = (LinearLayout) findViewById(R.id.information_list);

        //Get FAQs list from the DataStore
        List<FAQRO> faqs = new DataStore<List<FAQRO>>(mActivity).getObject(getString(R.string.DATASTORE_FAQS));

        addInformationItemsToView(faqs);
    }

    private void addInformationItemsToView(List<FAQRO> faqItems)
    {
        mInformationList.removeAllViews();//remove all old information items!
        //create elements for the faq item list
        for (final FAQRO faqItem : faqItems) {
            // Inflated with no parent, so the row is not attached here; addView below attaches it
            // once its text and listener are set.
            View listItem = LayoutInflater.from(this).inflate(R.layout.list_item_information_item, null);
            // The title is converted once per row and captured as final, so the dialog title
            // reuses the same Spanned instead of converting it again.
            final Spanned htmlFAQTitle = HtmlLogic.GetTextAsHtml(faqItem.Title);
            TextView headerTextView = (TextView) listItem.findViewById(R.id.information_list_item_text);
            RelativeLayout root_view = (RelativeLayout) listItem.findViewById(R.id.information_list_item_root_view);
            headerTextView.setText(htmlFAQTitle);
            root_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //clean up extra html just in case
                    faqItem.Description = faqItem.Description.replace("<p>","");
                    faqItem.Description = faqItem.Description.replace("</p>","");
                    //convert html
                    Spanned description = HtmlLogic.GetTextAsHtml(faqItem.Description);
                    //show the description in a new popup
                    MaterialDialog dialog = new MaterialDialog.Builder(mActivity)
                            .title(htmlFAQTitle)
                            .content(description)
                            .positiveText(R.string.faq_entry_dialog_positive_button_text)
                            .build();

                    // getContentView can return null, for example when the dialog has no content
                    // text view, so the movement method is set only when a view exists.
                    TextView contentView = dialog.getContentView();

                    if (contentView != null) {
                        // LinkMovementMethod makes the links in the HTML description respond to
                        // taps.
                        contentView.setMovementMethod(LinkMovementMethod.getInstance());
                    }

                    dialog.show();
                }
            });
            mInformationList.addView(listItem);
        }
    }

    /**
     * Holds a header text and a further text, given together through the constructor.
     */
    private class InformationItem {
        public InformationItem(String headerText, String moreText) {
            HeaderText = headerText;
            MoreText = moreText;
        }
        public String HeaderText;
        public String MoreText;
    }
}
