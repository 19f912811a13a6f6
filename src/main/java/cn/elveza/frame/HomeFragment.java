package cn.elveza.frame;

/**
 * Tab 0 of the main screen.
 */
public class HomeFragment extends TyBaseFragment {
	public HomeFragment() {
		pageIndex = 0;
	}
}
