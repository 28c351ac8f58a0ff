/*
 * Feeds a ViewPager banner whose pages each come from a JSONObject stored under "json".
 * instantiateItem inflates a page, loads its "image", sizes it from the constructor values and
 * adds it to the pager; tapping the page opens GoodInfo with "goods_id" when that field is
 * non-empty. destroyItem removes the page view, and because getItemPosition returns POSITION_NONE,
 * every notifyDataSetChanged from addObject or emptyList makes the pager rebuild all pages.
 */
package com.cj.app.cg.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.cj.app.cg.GoodInfo;
import com.cj.app.cg.R;
import com.cj.app.cg.util.AnimationUtil;
import com.cj.app.cg.util.AsyncImageLoad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FlashAdapter extends PagerAdapter {
    private Context context;
    private List<Map<String, JSONObject>> list;
    private Map<Integer, View> viewMap;

    private AsyncImageLoad asyncImageLoad;
    JSONObject json;
    private float screen_width; // 列表里图片宽度
    private float image_height; // 列表里图片高度

    public FlashAdapter(Context context, float screen_width, float image_height) {
        this.context = context;
        this.list = new ArrayList<Map<String, JSONObject>>();
        this.viewMap = new HashMap<Integer, View>();

        this.screen_width = screen_width;
        this.image_height = image_height;
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so matching is by identity.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are not kept across emptyList(): every page is made again from the new list.
        return POSITION_NONE;
    }

    public void addObject(JSONObject json) {
        // instantiateItem reads the item back from this same "json" key.
        Map<String, JSONObject> m = new HashMap<String, JSONObject>();
        m.put("json", json);

        list.add(m);

        this.notifyDataSetChanged();
    }

    // 清空列表
    public void emptyList() {
        // Replaced rather than emptied; with POSITION_NONE the pager then drops every page it
        // holds.
        this.list = new ArrayList<Map<String, JSONObject>>();
        this.viewMap = new HashMap<Integer, View>();

        this.notifyDataSetChanged();
    }

    public Object instantiateItem(View container, final int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.image_list, null);
        ImageView img = (ImageView) view.findViewById(R.id.imageList_img);

        Map<String, JSONObject> m = this.list.get(position);
        // final so the click listener below can read this page's data.
        final JSONObject json = m.get("json");

        asyncImageLoad = new AsyncImageLoad(img);
        asyncImageLoad.loadImage(json.optString("image"));

        // Sizes come from the constructor and are truncated to int.
        img.getLayoutParams().width = (int) this.screen_width;
        img.getLayoutParams().height = (int) this.image_height;

        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 进入产品详情
                if (!json.optString("goods_id").equals("")) {
                    Intent intent = new Intent(context, GoodInfo.class);
                    intent.putExtra("goods_id", json.optString("goods_id")); // 产品Id
                    // Sets the push-left in and out animation resources before the activity
                    // starts.
                    AnimationUtil.setLayout(R.anim.push_left_in, R.anim.push_left_out);
                    context.startActivity(intent);
                }
            }
        });

        // Keyed by position; destroyItem does not remove the entry.
        this.viewMap.put(position, view);

        ViewPager vp = (ViewPager) container;
        // The page must be added to the pager before it is returned, or the pager has nothing to
        // show for this key.
        vp.addView(view);

        return view;
    }

    /**
     * Removes the page view that instantiateItem added, using the view returned as its key.
     */
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

}
