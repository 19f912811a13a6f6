package cbc.ali.entity;

/**
 * Unread counts shown as badges: IM messages, team and orders.
 */
public class MsgInfo {
	private int imNums;
	private int teamNums;
	private int orderNums;
	public int getImNums() {
		return imNums;
	}
	public int getTeamNums() {
		return teamNums;
	}
	public int getOrderNums() {
		return orderNums;
	}
	public void setImNums(int imNums) {
		this.imNums = imNums;
	}
	public void setTeamNums(int teamNums) {
		this.teamNums = teamNums;
	}
	public void setOrderNums(int orderNums) {
		this.orderNums = orderNums;
	}
}
