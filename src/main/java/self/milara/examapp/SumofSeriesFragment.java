package self.milara.examapp;

/** The sum-of-series screen: the Fourier screen with its own layout, keyboard, rule, bound fields and defaults. */
public class SumofSeriesFragment extends FourierFragment {
    public SumofSeriesFragment() {
        layoutId = R.layout.fragment_sumofseries;
        keyboardId = R.layout.sumofseries_keyboard;
        rule = "series.sumof";
        aId = R.id.bottom;
        bId = R.id.top;
        aKey = "bottom";
        bKey = "top";
        xDefault = "n";
        aDefault = "1";
        bDefault = "oo";
    }
}
