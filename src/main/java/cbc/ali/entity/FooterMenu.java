/*
 * FooterMenu is a plain holder for one footer menu entry: two int icon values, a tab index and
 * four strings (menuUrl, name, title, url). It has only getters and setters and does no checks, so
 * unset strings read back as null and unset ints as 0.
 */
package cbc.ali.entity;

public class FooterMenu {
	private int iconSel;
	private int iconUnsel;
	private String menuUrl;
	private String name;
	private int tabIndex;
	private String title;
	private String url;
	public int getIconSel() {
		return iconSel;
	}
	public int getIconUnsel() {
		return iconUnsel;
	}
	public String getMenuUrl() {
		return menuUrl;
	}
	public String getName() {
		return name;
	}
	public int getTabIndex() {
		return tabIndex;
	}
	public String getTitle() {
		return title;
	}
	public String getUrl() {
		return url;
	}
	public void setIconSel(int iconSel) {
		this.iconSel = iconSel;
	}
	public void setIconUnsel(int iconUnsel) {
		this.iconUnsel = iconUnsel;
	}
	public void setMenuUrl(String menuUrl) {
		this.menuUrl = menuUrl;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setTabIndex(int tabIndex) {
		this.tabIndex = tabIndex;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
