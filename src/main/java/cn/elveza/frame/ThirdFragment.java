package cn.elveza.frame;

/**
 * Tab 2 of the main screen.
 */
public class ThirdFragment extends TyBaseFragment {
	public ThirdFragment() {
		pageIndex = 2;
	}
}
