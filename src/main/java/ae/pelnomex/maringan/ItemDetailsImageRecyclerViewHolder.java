/*
 * Binds one picture row: onBinding reads ICP_PHOTO from the current JSON item, AmtExt decodes that
 * text into a bitmap, and the bitmap goes into the single ImageView.
 */
package ae.pelnomex.maringan;

import ae.pelnomex.AmtExtensions.AmtSolutions.AMTRecyclerViewHolder;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtExt;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtRecyclerViewAdapter;

import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;

/**
 * One picture of an item's details: a {ICP_PHOTO} row whose base64 text is decoded and shown.
 */
public class ItemDetailsImageRecyclerViewHolder extends AMTRecyclerViewHolder {
    ImageView imageView;

    public ItemDetailsImageRecyclerViewHolder(View itemView, AmtRecyclerViewAdapter adapter) {
        super(itemView, adapter);
        // Looked up once per holder, so rebinding a reused row does no view search.
        imageView = (ImageView) itemView.findViewById(R.id.imageView);
    }

    @Override
    protected void onBinding() {
        imageView.setImageBitmap(AmtExt.getBitmapFromString(AmtExt.getString((JSONObject) currentItem, "ICP_PHOTO")));
    }
}
