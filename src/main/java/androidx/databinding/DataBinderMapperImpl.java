package androidx.databinding;

/**
 * The mapper DataBindingUtil loads by name: it joins the app's mapper (and, through it, the
 * adapters library's).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.jaldavia.app.DataBinderMapperImpl());
    }
}
