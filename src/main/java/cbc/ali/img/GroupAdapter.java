/*
 * GroupAdapter binds a list of album folders (ImageBean) to rows. Each row shows the folder's top
 * image, loaded through an ImageLoader, and a "name(count)" caption. The list is kept by
 * reference, so a caller changes the rows by editing that list and then calling
 * notifyDataSetChanged.
 */
package cbc.ali.img;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import club.zaltenor.gbdate.R;

import java.util.List;

public class GroupAdapter extends BaseAdapter {

	private List<ImageBean> list;
	protected LayoutInflater mInflater;
	private ImageLoader mImageLoader;

	public GroupAdapter(Context context, List<ImageBean> list) {
		this.list = list;
		mInflater = LayoutInflater.from(context);
		mImageLoader = ImageLoader.getInstance(2, ImageLoader.Type.LIFO);
	}

	/**
	 * This calls exit on the ImageLoader instance this adapter got in its constructor.
	 */
	public void clearImageLoadCache() {
		mImageLoader.exit();
	}

	@Override
	public int getCount() {

		return list.size();
	}

	@Override
	public Object getItem(int position) {

		return list.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ImageBean mImageBean = list.get(position);
		final String path = mImageBean.getTopImagePath();
		final ViewHolder mHolder;
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.wm_list_album, parent,
					false);
			mHolder.mImageView = (ImageView) convertView.findViewById(R.id.albumView);
			mHolder.mTextViewTitle = (TextView) convertView.findViewById(R.id.textView);
			mHolder.mAlbumR = (ImageView) convertView.findViewById(R.id.album_r);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		// A placeholder image is shown first so a recycled row does not show another folder's
		// image until the load finishes.
		mHolder.mImageView.setImageResource(R.drawable.pictures_no);
		mImageLoader.loadImage(position, path, mHolder.mImageView);
		// Example: folderName "Camera" with 12 images gives the caption "Camera(12)". A null
		// folder name shows as "null(12)".
		mHolder.mTextViewTitle.setText(mImageBean.getFolderName() + "(" + Integer.toString(mImageBean.getImageCounts())
				+ ")");

		return convertView;
	}
	
	public static class ViewHolder {
		public ImageView mImageView;
		public TextView mTextViewTitle;
		public ImageView mAlbumR;
	}

}
