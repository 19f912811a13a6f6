/*
 * ImageBean describes one image folder for the album list: its name, its path, the number of
 * images it holds and the path of the image shown as its cover. It is a plain holder with no
 * checks, and GroupAdapter reads the name, count and cover path from it.
 */
package cbc.ali.img;

public class ImageBean{
	private String folderName;
	private int imageCounts;
	private String topImagePath;
	private String folderPath;
	public String getFolderName() {
		return folderName;
	}
	public String getFolderPath() {
		return folderPath;
	}
	public int getImageCounts() {
		return imageCounts;
	}
	public String getTopImagePath() {
		return topImagePath;
	}
	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}
	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}
	public void setImageCounts(int imageCounts) {
		this.imageCounts = imageCounts;
	}
	public void setTopImagePath(String topImagePath) {
		this.topImagePath = topImagePath;
	}
}
