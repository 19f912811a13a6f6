package cn.elveza.frame;

/**
 * Tab 4 of the main screen.
 */
public class FifthFragment extends TyBaseFragment {
	public FifthFragment() {
		pageIndex = 4;
	}
}
