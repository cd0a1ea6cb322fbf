/* Stand-in for the Android data-binding runtime (android.databinding.*) that the app's generated binding classes use; not the real library. */
package android.databinding;

/** The binding component passed to binding constructors; the stand-in adapters need nothing from it. */
public interface DataBindingComponent {
}
