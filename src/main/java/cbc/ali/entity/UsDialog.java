package cbc.ali.entity;

/**
 * Content of a QgConfirmDialog: title, content and up to three buttons. Colours are strings that
 * Color.parseColor accepts; empty ones keep the layout's colours.
 */
public class UsDialog {
	private String title;
	private String content;
	private String contentColor;
	private String btnLeft;
	private String btnRight;
	private String btnThird;
	private String leftColor;
	private String rightColor;
	private String thirdColor;
	public String getTitle() {
		return title;
	}
	public String getContent() {
		return content;
	}
	public String getContentColor() {
		return contentColor;
	}
	public String getBtnLeft() {
		return btnLeft;
	}
	public String getBtnRight() {
		return btnRight;
	}
	public String getBtnThird() {
		return btnThird;
	}
	public String getLeftColor() {
		return leftColor;
	}
	public String getRightColor() {
		return rightColor;
	}
	public String getThirdColor() {
		return thirdColor;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setBtnLeft(String btnLeft) {
		this.btnLeft = btnLeft;
	}
	public void setBtnRight(String btnRight) {
		this.btnRight = btnRight;
	}
}
