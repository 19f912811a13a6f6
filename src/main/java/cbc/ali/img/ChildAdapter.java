/*
 * ChildAdapter binds a list of image paths to grid cells, each with a thumbnail and a check mark.
 * The selection is read from a caller-owned list of positions. When the limit is above 1, each
 * cell shows a selected or unselected mark; at 1 or below, the mark is hidden, which suits
 * single-image picking. The thumbnails are loaded asynchronously through an ImageLoader.
 */
package cbc.ali.img;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import club.zaltenor.gbdate.R;

import java.util.List;

public class ChildAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<String> mData;
	private List<Integer> mSelectList;
	private ImageLoader mImageLoader;
	private int imgNum = 9;


	/**
	 * selectList holds the selected positions and limit the selection limit, which replaces the
	 * default of 9. Both lists are kept by reference, so caller changes show after
	 * notifyDataSetChanged.
	 */
	public ChildAdapter(Context context, List<String> data,List<Integer> selectList,int limit) {
		mContext = context;
		mData = data;
		mSelectList = selectList;
		imgNum = limit;
		mInflater = LayoutInflater.from(context);
		// The loader is requested with a size of 2 and LIFO order.
		mImageLoader = ImageLoader.getInstance(2, ImageLoader.Type.LIFO);
	}


	public void clearCache() {
		
	}

	@Override
	public int getCount() {

		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder mHolder;
		
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.wm_photo_view, parent,
					false);
			mHolder.mImageView = (ImageView) convertView.findViewById(R.id.photoView);
			mHolder.mCheckBox = (ImageView) convertView.findViewById(R.id.photo_checkbox);
			mHolder.position = position;
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		// The placeholder is set before loading, so that a recycled cell does not keep showing the
		// previous image while the new one loads.
		mHolder.mImageView.setImageResource(R.drawable.pictures_no);
		// The position is reset on every bind, because a recycled holder still holds the position
		// it was first created for.
		mHolder.position = position;
		if(imgNum > 1){
			boolean isHas = false;
			// This is a linear scan of the whole selection list on each bind. Duplicate entries
			// only set the flag again, so they do no harm.
			for(int i : mSelectList){
				if(i == position){
					isHas = true;
				}
			}
			mHolder.mCheckBox.setImageResource(isHas?R.drawable.photo_sel:R.drawable.photo_unsel);
			// The visibility check restores the mark in case this cell was hidden earlier.
			if(mHolder.mCheckBox.getVisibility()!=View.VISIBLE){
				mHolder.mCheckBox.setVisibility(View.VISIBLE);
			}
		}else{
			mHolder.mCheckBox.setVisibility(View.GONE);
		}
		mImageLoader.loadImage(position, mData.get(position), mHolder.mImageView);
		
		return convertView;
	}

	
	public static class ViewHolder {
		public ImageView mImageView;
		public ImageView mCheckBox;
		public int position;
	}


}
