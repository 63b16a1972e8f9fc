/*
 * Shows one Bitmap from the adapter's dataset in an image view. Its remove button deletes that
 * bitmap from the dataset and refreshes the whole list.
 */
package ae.pelnomex.maringan;

import ae.pelnomex.AmtExtensions.AmtSolutions.AMTRecyclerViewHolder;
import ae.pelnomex.AmtExtensions.AmtSolutions.AmtRecyclerViewAdapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class ItemImageRecyclerViewHolder extends AMTRecyclerViewHolder {
    ImageView imageView;
    Button btnRemove;

    public ItemImageRecyclerViewHolder(View itemView, AmtRecyclerViewAdapter adapter) {
        super(itemView, adapter);
        imageView = (ImageView) itemView.findViewById(R.id.imageView);
        btnRemove = (Button) itemView.findViewById(R.id.btnRemove);
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the bound object with List.remove(Object); the refresh is posted to the
                // UI thread.
                adapter.dataset.remove(currentItem);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }


    private void rotateImage(int degree) {

        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Replaces the bound bitmap with a rotated, filtered copy; a 90° turn swaps the sides, so
        // 400x300 becomes 300x400. Reassigning currentItem leaves the dataset entry as it was.
        currentItem = Bitmap.createBitmap((Bitmap) currentItem, 0, 0, ((Bitmap) currentItem).getWidth(), ((Bitmap) currentItem).getHeight(), matrix, true);

        imageView.setImageBitmap((Bitmap) currentItem);
    }

    @Override
    protected void onBinding() {
        imageView.setImageBitmap((Bitmap) currentItem);
    }
}
