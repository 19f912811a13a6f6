package cn.elveza.frame;

/**
 * Tab 3 of the main screen.
 */
public class FourthFragment extends TyBaseFragment {
	public FourthFragment() {
		pageIndex = 3;
	}
}
