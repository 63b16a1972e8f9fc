/*
 * Builds one options-menu row in code inside the LinearLayout it is given. A titled OptionDetails
 * gets a small icon and a text label, plus a spinner for the language and search-location entries.
 * An untitled one becomes a large rounded image showing the customer's stored photo or the entry's
 * icon. Choosing a language changes the locale, saves it in TBL_CUSTOMERS and restarts the app's
 * launch activity. Children are added during construction, so the view passed in must be empty.
 */
package ae.pelnomex.maringan;

import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.AmtExtensions.AmtSolutions.OptionDetails;
import ae.pelnomex.AmtExtensions.RoundedImageView;
import ae.pelnomex.maringan.Activities.MainActivity;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class OptionViewHolder {



    /**
     * Position this row was built for, set by OptionsListAdapter after construction and checked
     * before reuse.
     */
    public int Index;
    public TextView lblTitle;
    public ImageView imgView;
    Spinner spinner;
    private final LinearLayout view;
    private final OptionDetails item;
    private final OptionsListAdapter parent;

    public OptionViewHolder(OptionsListAdapter parent, View convertView, OptionDetails currentItem) {
        this.parent = parent;

        this.view = (LinearLayout) convertView;

        this.item = currentItem;

        // A null or empty title marks the header row, such as the first entry OptionsListAdapter
        // creates.
        if (AmtExt.isNotNullOrEmpty(currentItem.getTitle())) {
            setImage();
            setTitle();
        } else {
            setIcon();
        }
    }

    private void setImage() {
        // A 30dp square icon, converted to pixels through getDp.
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(getDp(30), getDp(30));
        imgParams.setMargins(getDp(10), getDp(5), getDp(5), getDp(5));
        imgParams.gravity = Gravity.CENTER;
        imgView = new ImageView(parent.getContext());
        imgView.setLayoutParams(imgParams);
        imgView.setImageResource(item.getIcon());
        view.addView(imgView);

    }

    private void setIcon() {
        // The header stacks vertically, unlike the titled rows.
        view.setOrientation(LinearLayout.VERTICAL);


        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(getDp(80), getDp(80));
        imgParams.setMargins(getDp(10), getDp(10), getDp(10), getDp(10));
        imgParams.gravity = Gravity.CENTER;
        imgView = new RoundedImageView(parent.getContext());
        imgView.setLayoutParams(imgParams);

        // A stored photo equal to the text "null" counts as none, and the entry's icon is shown
        // instead.
        if (TBL_CUSTOMERS.getCST_PHOTO(parent.getContext()) != null && !TBL_CUSTOMERS.getCST_PHOTO(parent.getContext()).equals("null")) {
            imgView.setImageBitmap(AmtExt.getBitmapFromString(TBL_CUSTOMERS.getCST_PHOTO(parent.getContext())));
        } else {
            imgView.setImageResource(item.getIcon());
        }
        view.addView(imgView);

    }

    private void setTitle() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(getDp(5), getDp(5), getDp(5), getDp(5));
        layoutParams.gravity = Gravity.CENTER;
        lblTitle = new TextView(parent.getContext());
        lblTitle.setLayoutParams(layoutParams);
        lblTitle.setText(item.getTitle());
        lblTitle.setTextColor(Color.BLACK);
        lblTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);


        view.addView(lblTitle);
        // Spinners are chosen by comparing the title with the localized strings, so the title must
        // match that resource text exactly.
        if (item.getTitle().equals(parent.getContext().getString(R.string.option_language)) || item.getTitle().equals(parent.getContext().getString(R.string.search_location))) {
            setSpinner(item.getTitle());
        }
    }

    private void setSpinner(String title) {

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(getDp(5), getDp(0), getDp(5), getDp(0));
        layoutParams.gravity = Gravity.CENTER;
        spinner = new Spinner(parent.getContext());
        spinner.setLayoutParams(layoutParams);
        if (title.equals(parent.getContext().getString(R.string.option_language))) {
            setLangSpinner();
        } else if (title.equals(parent.getContext().getString(R.string.search_location))) {
            setLocationSpinner();
        }
        // For the language spinner, index 1 is "English" in setLangSpinner's list. Any other
        // language keeps the default index 0. The location spinner keeps the selection
        // initializeLocationSpinner gave it.
        Locale current = parent.getContext().getResources().getConfiguration().locale;
        // Preselecting the current language matters because a Spinner reports its first selection
        // when laid out. Under "en", index 1 is selected and checkLanguage(1, 1, "en") finds the
        // locale unchanged, so nothing restarts.
        if (title.equals(parent.getContext().getString(R.string.option_language)) && current.getLanguage().equals("en"))
            spinner.setSelection(1);
        view.addView(spinner);

    }

    private void setLocationSpinner() {
        String arabicName = "";
        String englishName = "";
        arabicName = "كل الولايات";
        englishName = "All States";
        // The Arabic and English names for the all-states entry are handed to
        // MainActivity.initializeLocationSpinner, which sets up the spinner.
        MainActivity.initializeLocationSpinner(parent.getContext(), spinner, arabicName, englishName);

    }

    private void setLangSpinner() {
        List<String> lang = new ArrayList<String>();
        lang.add("عربي");
        lang.add("English");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(parent.getContext(), android.R.layout.simple_spinner_item, lang);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Both calls run on every selection, but only the one whose langPos equals the
                // chosen position can act.
                checkLanguage(position, 0, "ar");
                checkLanguage(position, 1, "en");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Acts only when the chosen position matches langPos and the locale differs. For example,
     * picking position 0 while the locale is "en" switches to "ar" and relaunches. The casts
     * require the adapter's context to be a MainActivity.
     */
    private void checkLanguage(int position, int langPos, final String localeString) {
        Locale current = parent.getContext().getResources().getConfiguration().locale;
        if (position == langPos && !current.getLanguage().equals(localeString)) {
            AmtExt.changeLocale((Activity) parent.getContext(), localeString, false);
            TBL_CUSTOMERS.setLanguage(parent.getContext(), localeString);
            Intent i = ((MainActivity) parent.getContext()).getBaseContext().getPackageManager().getLaunchIntentForPackage(((MainActivity) parent.getContext()).getBaseContext().getPackageName());
            // If the launch activity is already in the task, the activities above it are closed
            // and it comes to the top.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            parent.getContext().startActivity(i);
        }
    }

    private int getDp(int dp) {
        return AmtExt.getDp(parent.getContext(), dp);
    }
}
