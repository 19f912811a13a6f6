package cn.elveza.frame;

/**
 * Tab 1 of the main screen.
 */
public class SecondFragment extends TyBaseFragment {
	public SecondFragment() {
		pageIndex = 1;
	}
}
