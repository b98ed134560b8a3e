package androidx.databinding;

/**
 * The app's binding component: it would list the instance binding adapters, and the app has only
 * static ones (com.jaldavia.app.binding.BindingAdapters).
 */
public interface DataBindingComponent {
}
