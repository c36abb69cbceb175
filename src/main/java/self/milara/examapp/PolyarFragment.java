package self.milara.examapp;

/** The polar graph screen: the y = f(x) graph screen with its own layout, keyboard and rule. */
public class PolyarFragment extends XYFragment {
	public PolyarFragment() {
		layoutId = R.layout.fragment_polyar;
		keyboardId = R.layout.polyar_keyboard;
		rule = "funcgraphs.polar";
	}
}
