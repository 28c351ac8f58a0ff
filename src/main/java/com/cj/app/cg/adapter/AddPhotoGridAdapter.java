/*
 * Backs a photo grid whose rows are file paths kept as strings in one list, plus an entry compared
 * against the marker "PHOTO_GRID_ITEM_ADD" that draws the add button instead of a photo. Callers
 * append with addObject and drop rows with delObject, removeLast or emptyList, and each change
 * calls notifyDataSetChanged so the grid asks getView again. getView decodes each photo at reduced
 * size, rotates it when its EXIF tag says so, and records the row in viewMap so returnView can
 * hand it back by position.
 */
package com.cj.app.cg.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cj.app.cg.R;
import com.cj.app.cg.util.AsyncImageLoad;
import com.cj.app.cg.util.Common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// 产品相册添加 适配
public class AddPhotoGridAdapter extends BaseAdapter {
    private Context context;
    /**
     * Last row view built by getView for each position; a later call for the same position
     * overwrites the entry.
     */
    private Map<Integer, View> viewMap;
    /**
     * Raw list of path strings; getImageByPos and getView read entries back with toString, and
     * getView also casts to String for the EXIF reader.
     */
    private ArrayList list;
    private AsyncImageLoad asyncImageLoad;

    private float image_width; // 列表里图片宽度
    private float image_height; // 列表里图片高度

    public AddPhotoGridAdapter(Context context, float image_width, float image_height) {
        this.context = context;
        this.list = new ArrayList();
        this.viewMap = new HashMap<Integer, View>();
        this.image_width = image_width;
        this.image_height = image_height;
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int position) {
        // Always returns null; code that needs an entry uses getImageByPos or getFilePathList
        // instead.
        return null;
    }

    public String getImageByPos(int position) {
        return this.list.get(position).toString();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void addObject(String path) {
        list.add(path);

        this.notifyDataSetChanged();
    }

    public void delObject(int position) {
        // Removes by index and shifts later rows down by one; an index outside 0..size-1 throws
        // IndexOutOfBoundsException.
        list.remove(position);

        this.notifyDataSetChanged();
    }

    // 删除最后一个选择按钮
    public void removeLast() {
        // The size check leaves an empty list alone instead of removing index -1.
        if (list.size() > 0) {
            list.remove(list.size() - 1);

            this.notifyDataSetChanged();
        }
    }

    // 清空列表，保留最后一项
    public void emptyList() {
        // Removes the head size-1 times so only the final entry stays; e.g. with 4 entries len is
        // 3, and three removals leave the old fourth item. With an empty list len is -1 and the
        // loop does not run.
        for (int i = 0, len = list.size() - 1; i < len; i++) {
            list.remove(0);
        }

        this.notifyDataSetChanged();
    }

    public View returnView(int position) {
        return this.viewMap.get(position);
    }

    public ArrayList getFilePathList() {
        // Hands out the live list itself, so changes made through it are not followed by
        // notifyDataSetChanged.
        return list;
    }

    public View getView(final int position, View convertView, final ViewGroup parent) {
        // The convertView passed in is ignored and a new row is inflated on every call.
        convertView = LayoutInflater.from(context).inflate(R.layout.image_list, null);
        ImageView image = (ImageView) convertView.findViewById(R.id.imageList_img);
        if (list.get(position).toString() == "PHOTO_GRID_ITEM_ADD") {
            image.setImageResource(R.drawable.btn_photo_add);

            image.getLayoutParams().width = (int) this.image_width;
            image.getLayoutParams().height = (int) this.image_height;
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4; //图片宽高都缩小为原来的四分之一
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPurgeable = true;
            options.inInputShareable = true;
            Bitmap bitmap = BitmapFactory.decodeFile(list.get(position).toString(), options);

            ExifInterface exif = null;
            try {
                // Only ORIENTATION_ROTATE_90 is acted on; every other orientation value shows the
                // bitmap as decoded.
                exif = new ExifInterface((String) list.get(position));

                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    bitmap = Common.adjustPhotoRotation(bitmap, 90);
                }
                // Bitmap and size are applied only inside the try, so if reading EXIF throws
                // IOException the row keeps the layout's default image and size.
                image.setImageBitmap(bitmap);

                image.getLayoutParams().width = (int) this.image_width;
                image.getLayoutParams().height = (int) this.image_height;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        // Keyed by position, so returnView gives the most recently built row for that index.
        this.viewMap.put(position, convertView);

        return convertView;
    }
}
