/*
 * Fills each notification row from a FcmMessageClass, putting localized labels before the title
 * and message text. A picture is shown only when the file name is not the "NA" marker for no
 * attachment. Glide takes it from the app folder on external storage when the file exists there,
 * otherwise from the server's files path.
 */
package com.talrolix.Adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.talrolix.R;
import com.talrolix.classes.Constants;
import com.talrolix.classes.FcmMessageClass;
import com.talrolix.classes.Utils;

import java.io.File;
import java.util.ArrayList;

public class NotificationAdapter extends ArrayAdapter<FcmMessageClass> {
    private int resource;
    private Context context;
    private ArrayList<FcmMessageClass> arrayList;

    public NotificationAdapter(@NonNull Context context, int resource, @NonNull ArrayList<FcmMessageClass> arrayList) {
        super(context, resource, arrayList);
        this.context = context;
        this.resource = resource;
        this.arrayList = arrayList;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
        }

        TextView messageText = convertView.findViewById(R.id.messageText);
        TextView titleText = convertView.findViewById(R.id.titleText);

        // Each line is the resource label, then " : ", then the stored text. For example, message
        // "Hi" becomes "<label> : Hi".
        messageText.setText(context.getResources().getText(R.string.message)+" : "+arrayList.get(position).getMessage());
        titleText.setText(context.getResources().getText(R.string.title)+" : "+arrayList.get(position).getTitle());

        ImageView imageView = convertView.findViewById(R.id.image);

        // "NA" is what FireBaseMessagingService stores when a push or a server entry carries no
        // file.
        if(!(arrayList.get(position).getFileName().equals("NA"))){
            setImage(imageView, position);
            imageView.setVisibility(View.VISIBLE);
        }else{
            // Hiding the image as well as showing it matters because rows are recycled.
            imageView.setVisibility(View.GONE);
        }

        return convertView;
    }


    private void setImage(ImageView imageView, int position){
        File savedPath = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + Utils.packageName + "/");
        File file = new File(savedPath, arrayList.get(position).getFileName());
        // The local copy is loaded at full size with empty options, unlike the media adapters'
        // 400x190 override.
        if(file.exists()) {
            Uri uri = Uri.fromFile(file);


            Glide.with(context)
                    .load(uri)
                    .apply(new RequestOptions()).into(imageView);
        }else{
            Glide.with(context)
                    .load(Constants.BASE_URL+"files/"+arrayList.get(position).getFileName())
                    .into(imageView);
        }
    }
}
