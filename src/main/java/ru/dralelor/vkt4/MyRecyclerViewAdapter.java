/*
 * Fills a grid of ImageViews with captcha image parts downloaded over HTTP. Each row's image comes
 * from a URL built from its position and is fetched by a LoadImage AsyncTask that sends the stored
 * session id as a cookie; the String array only sets how many rows exist and what getItem returns.
 * Row taps go to an optional ItemClickListener along with the adapter position.
 */
package ru.dralelor.vkt4;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

    /**
     * Its length is the row count; passing null to the constructor makes getItemCount throw.
     */
    public String[] mData = new String[0];
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    /**
     * Sent as the PHPSESSID cookie with every image download.
     */
    private String PHPSESSION;


    // data is passed into the constructor
    public MyRecyclerViewAdapter(Context context, String[] data, String session) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.PHPSESSION = session;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.recyclerview_item, parent, false);
        return new ViewHolder(view);
    }

    // loads the captcha image part for each position
    @Override
    public void onBindViewHolder(MyRecyclerViewAdapter.ViewHolder holder, final int position) {

                // The tile URL depends only on position, never on mData's contents. Every bind
                // starts a new download and cancels the row's earlier one.
                if (holder.loadImage != null) holder.loadImage.cancel(true);
                // The task holds only a weak reference to the ImageView, so a pending download
                // does not keep the view alive.
                holder.loadImage = new LoadImage(holder.myImageView);
                // The query value is the row position, so position 3 requests "img=3".
                holder.loadImage.execute("https://captcha-service.example/get_image.php?img=" + position);

    }




    // total number of rows
    @Override
    public int getItemCount() {
        return mData.length;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView myImageView;
        /**
         * Kept on the holder so that a later bind of the same row can cancel this download.
         */
        private LoadImage loadImage;

        public ViewHolder(View itemView) {
            super(itemView);
            myImageView = itemView.findViewById(R.id.capcha_part);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row is being
            // removed; the listener receives that value unchanged.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // convenience method for getting data at click position
    public String getItem(int id) {
        // There is no bounds check; an id outside 0 to mData.length - 1 throws
        // ArrayIndexOutOfBoundsException.
        return mData[id];
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // receives item click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private class LoadImage extends AsyncTask<String, Void, Bitmap> {

        private final WeakReference<ImageView> imageViewReference;

        public LoadImage(final ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            try {

                // Any failure during the download becomes a null bitmap, which onPostExecute
                // ignores.
                return downloadBitmap(params[0]);

            } catch (Exception e) {

                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // A cancelled task's bitmap is dropped so that an old download cannot overwrite the
            // tile of a row that has since been rebound.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    // A null bitmap leaves whatever image the view already shows.
                    if (bitmap != null) {


                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }

        private Bitmap downloadBitmap(String url) {

            HttpURLConnection urlConnection = null;
            try {

                URL uri = new URL(url);
                urlConnection = (HttpURLConnection) uri.openConnection();
                // Sends the session id together with a fixed second cookie, "a=1".
                String cookie = "PHPSESSID="+ PHPSESSION +"; a=1";
                urlConnection.setRequestProperty("Cookie",cookie);


                // getInputStream sends the request with the default GET method.
                InputStream inputStream = urlConnection.getInputStream();
                if (inputStream != null) {
                    // decodeStream reads the whole stream before returning, so the disconnect in
                    // finally runs only after decoding; it returns null if the data cannot be
                    // decoded as an image.
                    return BitmapFactory.decodeStream(inputStream);
                }
            } catch (Exception e) {

                urlConnection.disconnect();

            } finally {

                if (urlConnection != null) {

                    urlConnection.disconnect();
                }
            }
            // Reached only after an exception or when no input stream is returned.
            return null;
        }
    }


}
