package androidx.databinding;

/**
 * Stand-in for the data-binding runtime's ViewDataBinding (stubs/, see the README): only named
 * by the app's generated mapper, which never returns one.
 */
public abstract class ViewDataBinding {
}
