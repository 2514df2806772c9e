package androidx.databinding;

/**
 * Stand-in for the data-binding runtime's DataBindingComponent (stubs/, see the README): only
 * named by the app's generated mapper.
 */
public interface DataBindingComponent {
}
