/*
 * Shows the same picture or video rows as CEAdapter and adds a vote check box to each. The box
 * state is read from the local vote table through TalroLixDatabase. Toggling the box sends a GET
 * to the server API with +1 or -1 and the item id. Only a reply whose "message" is "success"
 * stores the vote locally. Any failure shows a toast and calls notifyDataSetChanged, so rows are
 * rebound from stored state and the box reverts.
 */
package com.talrolix.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talrolix.R;
import com.talrolix.classes.Constants;
import com.talrolix.classes.DataClass;
import com.talrolix.classes.Utils;
import com.talrolix.databases.TalroLixDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class VoteAdapter extends ArrayAdapter<DataClass> {
    private int resource;
    private Context context;
    private ArrayList<DataClass> arrayList;
    /**
     * Opened once in the constructor and used both to read the check state and to store confirmed
     * votes.
     */
    private TalroLixDatabase talroLixDatabase;
    /**
     * Stays null until the first vote, then one queue is reused for all later votes.
     */
    private RequestQueue requestQueue;

    public VoteAdapter(@NonNull Context context, int resource, @NonNull ArrayList<DataClass> arrayList) {
        super(context, resource, arrayList);
        this.context = context;
        this.resource = resource;
        this.arrayList = arrayList;

        talroLixDatabase = new TalroLixDatabase(context);
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
        }

        final ImageView imageView = convertView.findViewById(R.id.mainImage);

        // As in CEAdapter, type 0 is a picture and any other type a video, with the play button
        // set both ways for recycled rows.
        if(arrayList.get(position).getType()==0){
            setImage(imageView, position);
            convertView.findViewById(R.id.videoPlayButton).setVisibility(View.GONE);
        }else{
            setVideoThumbnail(imageView, position);

            ImageView playImageView = convertView.findViewById(R.id.videoPlayButton);
            playImageView.setVisibility(View.VISIBLE);
        }

        TextView textView = convertView.findViewById(R.id.fileName);
        textView.setText(arrayList.get(position).getTitle());

        final CheckBox voteBox = convertView.findViewById(R.id.voteCheckBox);

        // Detach the listener of a recycled row so restoring the state sends no vote
        voteBox.setOnCheckedChangeListener(null);

        // Only a stored value of 1 shows as checked. Any other value, such as -1 after an unvote,
        // shows unchecked.
        int voteData = talroLixDatabase.getVoteData(arrayList.get(position).getId());
        if(voteData==1){
            voteBox.setChecked(true);
        }else{
            voteBox.setChecked(false);
        }

        voteBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking sends +1 and unchecking sends -1. The box keeps its new state while the
                // request is pending.
                int i = 1;
                if(!isChecked){
                    i = -1;
                }

                // position was captured when the row was bound, so the id is the one of the item
                // this row showed at that time.
                setNewVote(i, arrayList.get(position).getId(), voteBox);
            }
        });
        return convertView;
    }

    private void setNewVote(final int i, final int id, final CheckBox voteBox){
        // For example, unchecking the item with id 7 appends
        // "controllers/ApiController.php?voteCall=-1&id=7" to the base URL.
        String mURL = Constants.BASE_URL+"controllers/ApiController.php?voteCall="+i+"&id="+id;

        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, mURL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    // If the reply has no "message" key, getString throws, and the catch treats it
                    // as a failed vote.
                    String message = response.getString("message");
                    if(message.equals("success")){
                        // The vote value for this id is recorded only after the server has
                        // confirmed it.
                        talroLixDatabase.insertVote(new DataClass(id, i));
                        Toast.makeText(context, context.getResources().getText(R.string.voteSuccess), Toast.LENGTH_SHORT).show();
                    }else{
                        showError(voteBox);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    showError(voteBox);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors take the same path as a reply that is not a success.
                showError(voteBox);
            }
        });

        if(requestQueue == null){
            requestQueue = Volley.newRequestQueue(context);
        }
        requestQueue.add(objectRequest);
    }

    private void setImage(ImageView imageView, int position){
        File savedPath = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Utils.packageName + "/");
        File file = new File(savedPath, arrayList.get(position).getName());
        // Loads the local copy at 400x190 when it exists, otherwise the server's copy, in the same
        // way as CEAdapter.
        if(file.exists()) {
            Uri uri = Uri.fromFile(file);


            Glide.with(context)
                    .load(uri)
                    .apply(new RequestOptions()
                            .override(400, 190)
                            .optionalCenterCrop()).into(imageView);
        }else{
            Glide.with(context)
                    .load(Constants.BASE_URL+"files/"+arrayList.get(position).getName())
                    .into(imageView);
        }
    }

    private void setVideoThumbnail(ImageView imageView, final int position){

        File savedPath = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Utils.packageName + "/");
        File file = new File(savedPath, arrayList.get(position).getName());
        if(file.exists()) {


            String fullName = Environment.getExternalStorageDirectory() + "/Android/data/" + Utils.packageName + "/" + arrayList.get(position).getName();

            // A null thumbnail makes createScaledBitmap throw, which leads into the fallback that
            // fetches the video again.
            Bitmap bitmapThumbnail = ThumbnailUtils.createVideoThumbnail(fullName, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);


            try{
                Bitmap b = Bitmap.createScaledBitmap(bitmapThumbnail, 400, 190, false);
                imageView.setImageBitmap(b);
            }catch (Exception e){
                e.printStackTrace();

                // Thumbnail could not be made from the local file, fetch the video again
                if(isInsideFolder(savedPath, file)) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            Utils.loadVideo(arrayList.get(position).getName(), context);
                        }
                    });
                }
            }
        }
    }

    /**
     * Gives true only when the canonical file path lies below base plus a separator. Paths that
     * escape with ".." and any IOException give false.
     */
    private static boolean isInsideFolder(File base, File file){
        try{
            return file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
        }catch (IOException e){
            return false;
        }
    }

    private void showError(CheckBox voteBox){
        Toast.makeText(context, context.getResources().getText(R.string.voteFailed), Toast.LENGTH_SHORT).show();
        // Shows each row's vote box as stored again, undoing the change that was not recorded
        notifyDataSetChanged();
    }
}
