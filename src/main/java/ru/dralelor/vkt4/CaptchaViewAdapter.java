package ru.dralelor.vkt4;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The captcha's image tiles for CaptchaViewFragment's grid, each downloaded with the session passed
 * in. Touching a tile starts its drag; returned_array holds the tile numbers in their current order.
 */
public class CaptchaViewAdapter extends RecyclerView.Adapter<CaptchaViewAdapter.ViewHolder> {

    public interface OnDragStartListener {
        void onDragStarted(RecyclerView.ViewHolder viewHolder);
    }

    private final OnDragStartListener mDragStartListener;
    private final String PHPSESSION;
    private final int[] returned_array = {0, 1, 2, 3};

    public CaptchaViewAdapter(OnDragStartListener dragStartListener, String session) {
        this.mDragStartListener = dragStartListener;
        this.PHPSESSION = session;
    }

    public int[] getReturned_array() {
        return returned_array;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        new LoadImage(holder.myImageView).execute("https://captcha-service.example/get_image.php?img=" + returned_array[position]);
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onDragStarted(holder);
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return returned_array.length;
    }

    // A dragged tile leaves its place and is put in at the target's, the others shifting between.
    public void onItemMove(int fromPosition, int toPosition) {
        int tile = returned_array[fromPosition];
        if (fromPosition < toPosition) {
            System.arraycopy(returned_array, fromPosition + 1, returned_array, fromPosition, toPosition - fromPosition);
        } else {
            System.arraycopy(returned_array, toPosition, returned_array, toPosition + 1, fromPosition - toPosition);
        }
        returned_array[toPosition] = tile;
        notifyItemMoved(fromPosition, toPosition);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView myImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            myImageView = itemView.findViewById(R.id.capcha_part);
        }
    }

    private class LoadImage extends AsyncTask<String, Void, Bitmap> {
        private final ImageView imageView;

        LoadImage(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) new URL(params[0]).openConnection();
                urlConnection.setRequestProperty("Cookie", "PHPSESSID=" + PHPSESSION + "; a=1");
                return BitmapFactory.decodeStream(urlConnection.getInputStream());
            } catch (Exception e) {
                return null;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
