/*
 * Shows up to three picked media thumbnails in a RecyclerView, plus a trailing add cell while
 * fewer than three are picked. The shared state is uriList: addUris appends to it, the delete icon
 * removes from it and refreshes, and getFileStructs converts it into FileStruct objects through
 * FeedBackUtils. Binding a media cell starts an AsyncTask that decodes an image bitmap or a video
 * thumbnail in the background. On completion, the task wires the thumbnail and the play icon to
 * the item click listener. Tapping the add cell reports how many slots remain.
 */
package com.talletia.slfeedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mars.xlog.Log;
import com.talletia.slfeedback.model.FileStruct;
import com.talletia.slfeedback.utils.FeedBackUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaTakeAdapter extends RecyclerView.Adapter {
    public final static String TAG = "TakeMediaAdapter";
    public final static int TYPE_ADD = 1;
    public final static int TYPE_MEDIA = 2;

    /**
     * Source of truth for the cells: each media position i shows uriList.get(i). It is public and
     * also returned by getUris, so any outside change needs a notify call to reach the screen.
     */
    public List<Uri> uriList = null;
    public Context context;

    public interface OnMediaAddedClickListener {
        void onMediaAddedClick(int maxCount);
    }

    public interface OnItemClickListener {
        void onItemClick(boolean isImg, Uri uri);
    }

    public OnMediaAddedClickListener addClickListener;
    public OnItemClickListener itemClickListener;
    public Fragment mFragment;
    /**
     * Rebuilt from uriList on each getFileStructs call and otherwise not kept in step with it.
     */
    public List<FileStruct> mFiles=null;

    public MediaTakeAdapter(Context context,OnMediaAddedClickListener listenerAdd,OnItemClickListener listenerItem) {
        super();

        this.context = context;
        this.addClickListener = listenerAdd;
        this.itemClickListener = listenerItem;

        uriList =  new ArrayList<Uri>();
        mFiles = new ArrayList<FileStruct>();
    }

    public void clearUI() {
        uriList.clear();
        mFiles.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends without a size check or a change notification, so the caller limits the count (the
     * add cell asks for at most three minus the current size) and refreshes the list afterwards.
     */
    public void addUris(Uri uri){
        uriList.add(uri);    
    }
    
    public List<Uri> getUris(){
        return uriList;
    }
    
     /**
      * Clears and refills mFiles on each call; Uris for which getFileStruct returns null are
      * dropped, so the result can be shorter than uriList and its indices need not line up with
      * the cells.
      */
     public List<FileStruct> getFileStructs() {
        mFiles.clear();
        for (Uri mUri : uriList) {
            Log.d(TAG, "mh : mUriList" + uriList.toString() + "uri :" + mUri);

             FileStruct file = FeedBackUtils.getFileStruct(context, mUri);
             if (file !=null) {
                 mFiles.add(file);
             }
        }
        return mFiles;
    }

    public boolean hasFiles(){
        return null != uriList && 0 != uriList.size();
    }

    @Override
    public int getItemCount() {
        // One extra cell for the add button below the limit: 0 Uris give 1 cell, 2 give 3, and 3
        // give 3 with no add cell.
        return uriList.size() < 3 ? uriList.size() + 1 : uriList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The add cell exists only below three and is always last, so media positions run from 0
        // to size minus 1 and index uriList directly.
        return (uriList.size() < 3 && position == getItemCount() - 1) ? TYPE_ADD : TYPE_MEDIA;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        switch (viewType) {
            case TYPE_ADD:
                AddMediaViewHolder addHolder = (AddMediaViewHolder) holder;
                addHolder.addLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the remaining capacity, e.g. with one Uri held the listener
                        // receives 2.
                        addClickListener.onMediaAddedClick(3 - uriList.size());
                    }
                });
                break;
            case TYPE_MEDIA:
                MediaViewHolder viewHolder = (MediaViewHolder) holder;
                viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position at click time instead of the bound position, because
                        // later removals shift the indices. The full refresh keeps the add cell
                        // and the positions in step. A second tap before the relayout has no
                        // position.
                        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }
                        uriList.remove(holder.getAdapterPosition());
                        notifyDataSetChanged();
                    }
                });
                // Each bind starts a fresh load for the Uri at this position, and the holder is
                // captured so the result is drawn into this cell's views.
                new ImageLoadTask(viewHolder).execute(uriList.get(position));
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_ADD:
                return new AddMediaViewHolder(LayoutInflater.from(context).inflate(R.layout.media_add_item, parent, false));
            case TYPE_MEDIA:
                return new MediaViewHolder(LayoutInflater.from(context).inflate(R.layout.mdiea_item, parent, false));
        }
        return null;
    }

    public class AddMediaViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout addLayout;

        public AddMediaViewHolder(@NonNull View itemView) {
            super(itemView);
            addLayout = itemView.findViewById(R.id.media_add);
        }
    }

    public class MediaViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbView;
        public ImageView playView;
        public ImageView deleteView;

        public MediaViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.media_thumb);
            playView = itemView.findViewById(R.id.video_play);
            deleteView = itemView.findViewById(R.id.media_delete);
        }
    }


    /**
     * The background step sets uri and isImage, and onPostExecute reads them after AsyncTask has
     * finished that step, on the main thread. Each instance is executed once per bind.
     */
    public class ImageLoadTask extends AsyncTask<Uri, Void, Bitmap> {
        public MediaViewHolder holder;
        public boolean isImage;
        public Uri uri;

        public ImageLoadTask(MediaViewHolder holder){
            this.holder = holder;
        }

        @Override
        public Bitmap doInBackground(Uri... uris) {
            Bitmap bitmap = null;
            try {
                Log.d(TAG,"uris="+uris);
                Log.d(TAG,"uris="+uris.length);
                Log.d(TAG,"uris="+uris[0]);
                // Only the first argument is used; the bind passes exactly one Uri.
                uri = uris[0];
                String path = FeedBackUtils.getMediaFilePath(context,uri);
                Log.d(TAG,"doInBackground: "+path);

                // The type is judged from the resolved path: images are decoded at full size
                // through MediaStore, and anything else is treated as a video and given a
                // thumbnail.
                isImage = FeedBackUtils.isImage(path);
                if (isImage) {
                    bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                }
                else{
                    bitmap = FeedBackUtils.getVideoThumbnail(path,context);
                }
            } catch (IOException ex) {
                ex.printStackTrace();

            }

            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            // The play icon is shown only for videos.
            holder.playView.setVisibility(isImage ? View.GONE : View.VISIBLE);
            holder.thumbView.setImageBitmap(bitmap);
            // The play icon and the thumbnail report the same isImage and uri pair, so the
            // listener can choose a viewer or a player. These listeners are attached only once
            // loading completes.
            holder.playView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(isImage, uri);
                }
            });
            holder.thumbView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(isImage, uri);
                }
            });
        }

    }
}
