/*
 * Supplies the options list. create orders entries by login state: a logo header and a version
 * entry come first. A customer id of 0 gets a login entry, while a positive id gets the account
 * entries and, at the end, a logout entry. Location, help desk and terms follow in both cases.
 * getView builds each row with OptionViewHolder and reuses a recycled row only when it was built
 * for the same position.
 */
package ae.pelnomex.maringan;

import ae.pelnomex.AmtExtensions.AmtSolutions.OptionDetails;
import ae.pelnomex.maringan.DataBaseModules.TBL_CUSTOMERS;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class OptionsListAdapter extends ArrayAdapter<OptionDetails> {
    private final List<OptionDetails> dataset;

    /**
     * These fields hold the row and entry from the latest getView call.
     */
    OptionViewHolder currentViewHolder;
    OptionDetails currentItem;
    public static OptionsListAdapter create(Context context) {

        List<OptionDetails> dataset = new ArrayList<>();
        // A null title marks the header that OptionViewHolder draws as a large image.
        dataset.add(new OptionDetails(null, R.mipmap.logo));
        try {
            // If the package lookup fails, the version entry is left out and the other entries
            // keep their order.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            dataset.add(new OptionDetails(context.getString(R.string.version_no) + ": " + pInfo.versionName, R.mipmap.version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // An id of 0 gets the login entry and a positive id gets the account entries; a negative
        // id gets neither, and no logout either.
        if (TBL_CUSTOMERS.getCST_ID(context) == 0)
            dataset.add(new OptionDetails(context.getString(R.string.option_login), R.mipmap.login));
        if (TBL_CUSTOMERS.getCST_ID(context) > 0) {
            dataset.add(new OptionDetails(context.getString(R.string.option_my_space), R.mipmap.my_space));
            dataset.add(new OptionDetails(context.getString(R.string.option_my_adds), R.mipmap.my_adds));
            dataset.add(new OptionDetails(context.getString(R.string.option_my_favorites), R.mipmap.my_favorites));
            dataset.add(new OptionDetails(context.getString(R.string.option_saved_search), R.mipmap.saved_searches));
            dataset.add(new OptionDetails(context.getString(R.string.option_last_searches), R.mipmap.last_search));
        }
        dataset.add(new OptionDetails(context.getString(R.string.search_location), R.mipmap.change_location));
        dataset.add(new OptionDetails(context.getString(R.string.option_help_desk), R.mipmap.help_desk));
        dataset.add(new OptionDetails(context.getString(R.string.option_terms_nad_conditions), R.mipmap.terms_nad_conditions));

        if (TBL_CUSTOMERS.getCST_ID(context) > 0)
            dataset.add(new OptionDetails(context.getString(R.string.option_logout), R.mipmap.logout));


        return new OptionsListAdapter(context, dataset);
    }

    public OptionsListAdapter(@NonNull Context context, List<OptionDetails> dataset) {
        super(context, R.layout.list_item_option, dataset);

        this.dataset = dataset;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        currentItem = getItem(position);


        // A recycled row's tag is always an OptionViewHolder from this adapter. OptionViewHolder
        // adds its children when constructed and cannot be pointed at another entry, so a row
        // built for another position is replaced.
        if (convertView == null || ((OptionViewHolder) convertView.getTag()).Index != position) {
            LayoutInflater.from(getContext());
            // Each row is a new, empty LinearLayout; this getView does not inflate
            // R.layout.list_item_option.
            convertView = new LinearLayout(getContext());
            currentViewHolder = new OptionViewHolder(this, convertView, currentItem);
            // Records the position the row was built for; a row of another position is not reused.
            currentViewHolder.Index = position;
            convertView.setTag(currentViewHolder);
        } else {
            currentViewHolder = (OptionViewHolder) convertView.getTag();
        }

        return convertView;
    }

}
