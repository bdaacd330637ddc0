// Stand-in for the support library's Fragment, which ARouter's processor and router name: the app
// uses androidx, so this is androidx's Fragment under the old name.
package android.support.v4.app;

public class Fragment extends androidx.fragment.app.Fragment {
}
